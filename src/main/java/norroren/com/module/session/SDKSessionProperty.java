/*
 * Captures a new session's identity at construction and persists it as a SessionProperty row. The
 * constructor stamps the current time and reads token, site identifier, user, platform, country
 * and OS from SessionHelper. It derives the session id from that start time, serialises the
 * current configuration and saves the row with end time 0. The setters update both the in-memory
 * field and the row and save straight away.
 */
package norroren.com.module.session;

import android.content.Context;

import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.SessionHelper;
import norroren.com.model.SessionProperty;

public class SDKSessionProperty {
    private String token;
    private String identifier;
    private String sessionId;
    private String userId;
    private String platform;
    private String country;
    private long sessionStartEPOCH;
    private long sessionEndEPOCH;
    private String osSystem;
    private String configuration;

    private SessionHelper sessionHelper;
    private ConfigureHelper configureHelper;

    /**
     * Package-private, so other classes in this package can reach the saved row directly.
     */
    SessionProperty sessionProperty;

    public SDKSessionProperty(Context context) {
        this.sessionHelper = SessionHelper.getInstance(context);
        this.configureHelper = ConfigureHelper.getInstance(context);
        loadSessionValues();
        sessionProperty = new SessionProperty(getToken(), getIdentifier(),
                getSessionId(), getUserId(), getPlatform(),
                getCountry(), getOsSystem(), getSessionStartEPOCH(), 0L, configuration);
        sessionProperty.save();
    }

    /**
     * sessionStartEPOCH is set first because the session id is derived from it; reordering would
     * pass 0.
     */
    private void loadSessionValues() {
        this.sessionStartEPOCH = System.currentTimeMillis();
        this.token = this.sessionHelper.getToken();
        this.identifier = this.sessionHelper.getIdentifier();
        this.sessionId = this.sessionHelper.getSessionId(getSessionStartEPOCH());
        this.userId = this.sessionHelper.getUserId();
        this.platform = this.sessionHelper.getPlatform();
        this.country = this.sessionHelper.getCountry();
        this.osSystem = this.sessionHelper.getOSSystem();
        this.configuration = this.configureHelper.getConfiguration().toString();
    }

    /**
     * The user id is stored in three places: SessionHelper, this object and the row.
     */
    public void setUserId(String userId) {
        this.sessionHelper.setUserId(userId);
        this.userId = userId;
        this.sessionProperty.userId = userId;
        this.sessionProperty.save();
    }

    /**
     * The configuration and the start and end times are left out of the text.
     */
    @Override
    public String toString() {
        return "Token: " + this.token + " \n" +
                "Identifier: " + this.identifier + "\n" +
                "Session Id: " + this.sessionId + " \n" +
                "User Id: " + this.userId + "\n" +
                "Platform: " + this.platform + " \n" +
                "Country: " + this.country + "\n" +
                "OS System: " + this.osSystem + "\n";
    }

    public String getToken() {
        return this.token;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getCountry() {
        return this.country;
    }

    public String getConfiguration() {
        return this.configuration;
    }

    public String getOsSystem() {
        return this.osSystem;
    }

    public long getSessionStartEPOCH() {
        return this.sessionStartEPOCH;
    }

    /**
     * Changes only the stored start time; the session id derived from the earlier start time is
     * kept.
     */
    public void saveSessionStartEPOCH(long sessionStartEPOCH) {
        this.sessionStartEPOCH = sessionStartEPOCH;
        this.sessionProperty.sessionStartEPOCH = this.sessionStartEPOCH;
        this.sessionProperty.save();
    }

    /**
     * Uses the current time rather than a caller-supplied value, so call it when the session
     * actually ends.
     */
    public void saveSessionEndEPOCH() {
        this.sessionEndEPOCH = System.currentTimeMillis();
        this.sessionProperty.sessionEndEPOCH = this.sessionEndEPOCH;
        this.sessionProperty.save();
    }
}
