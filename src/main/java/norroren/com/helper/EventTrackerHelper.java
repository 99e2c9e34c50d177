/*
 * Builds analytics events for a recording session and stores each one as a SessionEventTracker row
 * through SugarRecord, mostly with status READY_TO_UPLOAD. Each track method reads the session id
 * from the session's property object and counts the rows already stored for that id to get the new
 * event's index. It then puts an "et" type code and its own fields into a JSONObject, often adds
 * the current activity's class name under source, and saves the row with the JSON string, a
 * timestamp and the current pageViewIndex. One shared instance holds the state that links calls:
 * pageViewIndex, the view start/stop flag and the first-page-view flag, which session, view and
 * page view calls reset or advance. JSON failures are caught inside each method, so an event is
 * either saved with the fields put before the failure or, where the whole body sits in the try,
 * not saved at all.
 */
package norroren.com.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.norroren_interface.Session;
import norroren.com.model.SessionEventTracker;
import norroren.com.module.session.SDKSession;
import norroren.com.module.session.SDKSessionProperty;

import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * EventTrackerHelper does the following :
 * - Creates the events to buffer
 */
public class EventTrackerHelper {

    /**
     * Created lazily by getInstance; all tracking state below belongs to this one object, so every
     * caller shares it.
     */
    private static EventTrackerHelper instance = null;
    /**
     * Stored with each event. -1 means no view is open: session stop and view stop set it to -1,
     * while session start, view start and a page view first lift it to 0. Each native page view
     * then adds 1 after saving, so the first page view is stored with 0 and the second with 1, and
     * events in between carry the number of page views already seen.
     */
    private int pageViewIndex = -1;
    /**
     * Pairs view start and stop. A start runs only while this is true and clears it, and a stop
     * runs only while it is false and sets it back. So a second start before a stop, or a stop
     * with no start, does nothing.
     */
    public boolean needsToSendViewStart = true;
    /**
     * Set once a page view has been handled, and cleared by session start, session stop and view
     * stop. While it is set, later page view, scroll and resize events shift their timestamps by
     * pageViewGapMillis, and frame size events shift by 10 more.
     */
    public boolean didSendFirstPageView = false;
    /**
     * Added to the timestamps of click, swipe and orientation events; at its initial 0 those
     * timestamps pass through unchanged.
     */
    private int timestampOffset = 0;
    /**
     * Delay in milliseconds added to timestamps once a page view has been sent, so a scroll at
     * 1000 is stored at 1500.
     */
    private int pageViewGapMillis = 500;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards, so
     * pageViewIndex and the flags carry across every caller.
     */
    public static EventTrackerHelper getInstance() {
        if (instance == null) {
            instance = new EventTrackerHelper();
        }
        return instance;
    }
    /**
     * Writes the simple class name of ScreenShotHelper.currentActivity into json's "source" object
     * and returns the same json. An existing "source" object is kept and gains a "name" key, which
     * lets click, swipe and pinch events hold "elements" and "name" together. When no current
     * activity is set, json is returned untouched.
     */
    private JSONObject addActivitySourceName(JSONObject json) {
        Activity activity = ScreenShotHelper.currentActivity;
        if (activity != null) {
            String name = activity.getClass().getSimpleName();
            if (name != null) {
                JSONObject sourceJson = null;
                try {
                    // getJSONObject throws when "source" is absent or not an object; the empty
                    // catch lets the next step start a fresh object instead.
                    sourceJson = json.getJSONObject("source");
                }catch (JSONException ex) {}
                if (sourceJson == null) {
                    sourceJson = new JSONObject();
                }
                try {
                    sourceJson.put("name", name);
                    // Put back even when the object came from json; this is what attaches a newly
                    // created object.
                    json.put("source", sourceJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
    /**
     * Turns a caller's map into the JSONObject used as a custom event value or a property payload,
     * and returns an empty object for a null map.
     */
    private JSONObject buildPayloadJson(HashMap<String, Object> payloadHashMap)
    {
        if (payloadHashMap == null)
        {
            return new JSONObject();
        }
        try {
            JSONObject validateJsonObj = new JSONObject();
            // Accepted entries are removed from the caller's map through the iterator, so this
            // call changes the map: afterwards it holds only the entries that were refused or
            // never reached.
            Iterator<Map.Entry<String, Object>> iter = payloadHashMap.entrySet().iterator();
            int index = 0;
            // Stops after 20 accepted entries, and index counts only puts, not skipped entries. A
            // map with 25 acceptable entries yields 20 in the JSON and leaves 5 in the map;
            // HashMap order is not defined, so which 5 remain is not fixed.
            while (iter.hasNext() && index != 20) {
                Map.Entry<String, Object> entry = iter.next();
                Object key = entry.getKey();
                Object valueObject = entry.getValue();
                // Keys must be Strings of at most 1024 characters. A null key fails instanceof and
                // a longer key is passed over; both stay in the map and do not count.
                if (key instanceof String && ((String) key).length() <= 1024)
                {
                    // A null value is skipped here, staying in the map without counting toward the
                    // 20; non-null values go on to be put.
                    if (valueObject == null || (valueObject.toString().toLowerCase().contains("null") && valueObject.toString().toLowerCase().contentEquals("") && valueObject instanceof String && valueObject.toString().length() <= 1024 && valueObject instanceof Integer && valueObject instanceof Double && valueObject instanceof Float && valueObject instanceof Boolean))
                    {
                        continue;
                    }
                    validateJsonObj.put(key.toString(), valueObject);
                    index++;
                    // Removal happens only after a successful put, so an entry whose put throws
                    // stays in the map.
                    iter.remove();
                }
            }
            Timber.d("payload json object %s", validateJsonObj.toString());
            return validateJsonObj;
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
            // Callers get null rather than a partial object when a put fails. trackCustomEvent,
            // trackSessionProperty and trackUserProperty check for it.
            return null;
        }
    }

    /**** EVENT TRACKING METHODS ****/

    public void trackSessionStartEvent(Session session, long timestamp) {
        // Opening a session makes sure a page-view counter exists: -1 becomes 0, while a counter
        // already running from an earlier view is kept.
        if (pageViewIndex == -1) {
            pageViewIndex = 0;
        }
        // Clearing this means the session's first page view is stored at its own timestamp,
        // without the pageViewGapMillis shift.
        didSendFirstPageView = false;
        Timber.d("Track Session Start Event");
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        // Without a property object there is no session id, so nothing is saved, although the
        // counter and flag above have already changed.
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.SESSION_START.name();
            int value = Constant.EVENT.TYPE.SESSION_START.getValue();
            // The number of rows already stored for this session becomes the new event's index, so
            // with 3 stored rows this event gets 3. Every track method repeats the same query.
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            JSONObject dataJson = new JSONObject();
            try
            {
                dataJson.put("et", value);
            }catch (Exception ex)
            {
                // A failure here skips only this print. The event below is still saved, and with
                // "et" missing its data is "{}".
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    ex.printStackTrace();
                }
            }
            // Saved at once with READY_TO_UPLOAD status and the current pageViewIndex.
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }

    /**
     * Ends a session. Both the first-page-view flag and pageViewIndex are reset before the event
     * is built, so the stop event itself is saved with pageViewIndex -1.
     */
    public void trackSessionStopEvent(Session session, long timestamp) {
        didSendFirstPageView = false;
        pageViewIndex = -1;
        Timber.d("Track Session Stop Event");
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.SESSION_END.name();
            int value = Constant.EVENT.TYPE.SESSION_END.getValue();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            JSONObject dataJson = new JSONObject();
            try
            {
                dataJson.put("et", value);
            }catch (Exception ex)
            {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    ex.printStackTrace();
                }
            }
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }

    public void trackViewStartEvent(SDKSession session, long relativeTimestamp)
    {
        // Returns at once unless a view start is pending. Together with the assignment below, this
        // drops repeated starts until a view stop re-arms the flag.
        if (!needsToSendViewStart) {
            return;
        }
        needsToSendViewStart = false;
        // A view start also lifts a -1 counter to 0, so events between a view start and its first
        // page view are stored with 0.
        if (pageViewIndex == -1) {
            pageViewIndex = 0;
        }
        // A negative timestamp is replaced by the current time minus 10 seconds: at a clock
        // reading of 100000 ms, an input of -1 becomes 90000.
        if (relativeTimestamp < 0) {
            relativeTimestamp=System.currentTimeMillis() - (10 * 1000L);
        }
        long timestamp = relativeTimestamp;
        Timber.d("Track View Start Event : " + timestamp);
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.VIEW_START.name();
            int value = Constant.EVENT.TYPE.VIEW_START.getValue();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("et", value);
            } catch (Exception ex) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    ex.printStackTrace();
                }
            }
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }

    /**
     * Mirror of trackViewStartEvent. It runs only after a view start, re-arms the start flag, and
     * resets pageViewIndex to -1 and the first-page-view flag before saving, so the stop event
     * carries index -1.
     */
    public void trackViewStopEvent(SDKSession session, long relativeTimestamp)
    {
        if (needsToSendViewStart) {
            return;
        }
        needsToSendViewStart = true;
        pageViewIndex = -1;
        didSendFirstPageView = false;
        // Unlike a view start, a negative timestamp here becomes the current time with no
        // 10-second shift.
        if (relativeTimestamp < 0) {
            relativeTimestamp=System.currentTimeMillis();
        }
        long timestamp = relativeTimestamp;
        Timber.d("Track View Stop Event " + timestamp);
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.VIEW_END.name();
            int value = Constant.EVENT.TYPE.VIEW_END.getValue();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("et", value);
            } catch (Exception ex) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    ex.printStackTrace();
                }
            }
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }
    
    /**
     * The url is stored under url and the title under t.
     */
    public void trackNativePageViewEvent(SDKSession session, String url, String title, long timestamp) {
        // Lifts -1 to 0 so the first page view after a reset is numbered 0.
        if (pageViewIndex == -1) {
            pageViewIndex = 0;
        }
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            Timber.d("Track Page View Event %s index %s", title, String.valueOf(pageViewIndex));
            String type = Constant.EVENT.TYPE.NATIVE_PAGE_VIEW.name();
            int value = Constant.EVENT.TYPE.NATIVE_PAGE_VIEW.getValue();
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("et", value);
                dataJson.put("url", url);
                dataJson.put("t", title);
                // Adds the current activity name under source alongside url and t. A failing put
                // above skips this, and the saved data keeps only the fields put so far.
                dataJson = addActivitySourceName(dataJson);
            } catch (Exception ex) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    ex.printStackTrace();
                }
            }
            // Every page view after the first in a session or view is stored pageViewGapMillis
            // later, so a second page view at 5000 is saved at 5500; the first one only sets the
            // flag.
            if (didSendFirstPageView) {
                timestamp+=pageViewGapMillis;
            }
            didSendFirstPageView = true;
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
        // Runs even when the session has no property object, so the counter advances whether or
        // not an event was saved.
        pageViewIndex++;
    }
    
    /**
     * Takes a session id directly rather than a session. It saves a device description event with
     * status TEMP instead of READY_TO_UPLOAD and returns the saved record to the caller.
     */
    public SessionEventTracker trackNativeDeviceEvent(String sessionId, long timestamp)
    {
        Timber.d("Track Native Device Event");
        String type = Constant.EVENT.TYPE.NATIVE_DEVICE.name();
        int value = Constant.EVENT.TYPE.NATIVE_DEVICE.getValue();
        int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
        JSONObject dataJson = new JSONObject();
        try
        {
            dataJson.put("et", value);
            dataJson.put("dt", "Smartphone");
            dataJson.put("df", android.os.Build.MODEL);
            dataJson.put("dm", android.os.Build.MODEL + " " + android.os.Build.MANUFACTURER);
            dataJson.put("on", "Android");
            // Takes the name of the public Build.VERSION_CODES field found at position SDK_INT in
            // the reflected field array. An index outside the array throws, the catch swallows it,
            // and sw, sh, longitude and latitude are then left out of the data.
            dataJson.put("ov", Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
            // Screen width and height are read in pixels from the system display metrics.
            dataJson.put("sw", Resources.getSystem().getDisplayMetrics().widthPixels);
            dataJson.put("sh", Resources.getSystem().getDisplayMetrics().heightPixels);
            // Both coordinates are fixed strings, not measured values.
            dataJson.put("longitude", "0.0");
            dataJson.put("latitude", "0.0");
        }catch (Exception ex)
        {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name()))
                ex.printStackTrace();
        }
        // Stores the current pageViewIndex without changing it; this method touches none of the
        // shared state.
        SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.TEMP.name(), pageViewIndex);
        eventTracker.save();
        return eventTracker;
    }

    // To reject any event tracking while Norroren Recording is disabled/paused
    public void trackClickEvent(SDKSession session, float x, float y, String textValue, String source, long relativeTimestamp) {
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        // Unlike most track methods, this one accepts a null session and ignores it. textValue
        // must still be non-null, because length() is called on it outside any try.
        if (session == null) { return; }
        Timber.d("Track Click Event : source: " + source);
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.CLICK.name();
            int value = Constant.EVENT.TYPE.CLICK.getValue();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            // Text longer than 60 characters is cut to its first 60, so a 100-character label
            // keeps 60.
            if (textValue.length() > 60)
            {
                textValue = textValue.substring(0, 60);
            }
            JSONObject dataJson = new JSONObject();
            try {
                dataJson.put("et", value);
                JSONObject elementsJson = new JSONObject();
                // The caller's source string goes under source.elements; addActivitySourceName
                // later adds source.name to this same object.
                elementsJson.put("elements", source);
                dataJson.put("source", elementsJson);
                JSONObject pointsJson = new JSONObject();
                // Coordinates are truncated toward zero, so x 12.9 is stored as 12.
                pointsJson.put("x", (int)x);
                pointsJson.put("y", (int)y);
                dataJson.put("ps", pointsJson);
                dataJson.put("v", textValue);
                // A fixed marker of 2; the internal-property events below put 1 under the same
                // key.
                dataJson.put("x", 2);
                dataJson = addActivitySourceName(dataJson);
                Timber.d("Click event: " + dataJson);
            } catch (Exception ex) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name()))
                    ex.printStackTrace();
            }
            // The caller's relative timestamp plus timestampOffset; clicks get no page-view gap.
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, relativeTimestamp + timestampOffset, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }

    /**
     * Reports network type, app version and a one-letter replay video quality for the session.
     * Both helpers are fetched from the session's Context before the property check.
     */
    public void trackSessionInternalPropertiesEvent(SDKSession session, long timestamp) {
        GeneralHelper generalHelper = GeneralHelper.getInstance(session.getContext());
        ConfigureHelper configureHelper = ConfigureHelper.getInstance(session.getContext());
        Timber.d("Track Session Internal Property Event");
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES.name();
            int value = Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES.getValue();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            JSONObject dataJson = new JSONObject();
            try
            {
                String mp4Flag = "L";
                // The configured quality maps to a flag: "medium" gives M, "high" gives H, and any
                // other text, such as "low", keeps L. The value is cast to String, so a null or
                // non-String setting throws before "et" is put; the catch swallows it and the
                // event is saved with data {}.
                String mp4DataQuality = ((String) configureHelper.getSessionConfiguration(sessionId, "replayConfig.videoQuality")).toLowerCase();
                if (mp4DataQuality.contentEquals("medium")) {
                    mp4Flag = "M";
                }else if(mp4DataQuality.contentEquals("high")) {
                    mp4Flag = "H";
                }
                dataJson.put("et", value);
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("Network", generalHelper.getNetworkConnectionType());
                payloadJson.put("App Version", generalHelper.getAppVersion());
                payloadJson.put("Mp4 Quality", mp4Flag);
                dataJson.put("payload", payloadJson);
                dataJson.put("x", 1);
                // The activity name is added only when every put above succeeded, since the catch
                // skips the rest of the block.
                dataJson = addActivitySourceName(dataJson);
            }catch (Exception ex)
            {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name()))
                    ex.printStackTrace();
            }
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }

    /**
     * Copies every entry with a non-null key and value into the payload, with no count or length
     * limit and no activity name. The event is stamped with the current time, not a caller
     * timestamp.
     */
    public void trackSessionInternalPropertiesCustomEvent(SDKSession session, Map<String, ?> payloadHashMap) {
        Timber.d("Track Session Internal Property Custom Event");
        SDKSessionProperty sessionProperty = session.getSessionProperty();
        if (sessionProperty != null) {
            String sessionId = sessionProperty.getSessionId();
            String type = Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES.name();
            int value = Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES.getValue();
            int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
            JSONObject dataJson = new JSONObject();
            try
            {
                dataJson.put("et", value);
                JSONObject payloadJson = new JSONObject();
                Iterator<? extends Map.Entry<String, ?>> iter = payloadHashMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ?> entry = iter.next();
                    String key = entry.getKey();
                    Object entryValue = entry.getValue();
                    if (key != null && entryValue != null) {
                        payloadJson.put(key, entryValue);
                    }
                    // Every visited entry is removed from the caller's map, including those with a
                    // null key or value, so a full pass leaves it empty. A map that refuses
                    // removal throws here, and the catch leaves the event saved without payload or
                    // x.
                    iter.remove();
                }
                dataJson.put("payload", payloadJson);
                dataJson.put("x", 1);
            }catch (Exception ex)
            {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name()))
                {
                    ex.printStackTrace();
                }
            }
            long timestamp = System.currentTimeMillis();
            SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
            eventTracker.save();
        }
    }

    /**
     * Takes a session id directly and records the video's size as given and its length in whole
     * seconds, both as strings.
     */
    public void trackSessionInternalPropertiesForVideoEvent(String sessionId, long timestamp, long dataSize, long videoLength) {
        Timber.d("Track Session Internal Property Video Event");
        String type = Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES.name();
        int value = Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES.getValue();
        int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
        JSONObject dataJson = new JSONObject();
        try
        {
            Timber.d("mp4 size is %s, mp4 length is %s", dataSize, videoLength);
            dataJson.put("et", value);
            JSONObject payloadJson = new JSONObject();
            payloadJson.put("mp4_size", String.valueOf(dataSize));
            // Milliseconds become seconds, rounded up and made positive. 12345 gives 12.345 and
            // then 13; -2500 gives -2.5, ceil -2 and then 2.
            int mp4Length = (int) Math.abs(Math.ceil(videoLength/1000.0f));
            if (mp4Length < 0) {
                mp4Length = 15;
            }
            payloadJson.put("mp4_len", Integer.toString(mp4Length));
            dataJson.put("payload", payloadJson);
            dataJson.put("x", 1);
        }catch (Exception ex)
        {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                ex.printStackTrace();
            }
        }
        SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
        eventTracker.save();
    }

    /**
     * Stores a named custom event whose value is the validated payload serialised to a string
     * under v, not a nested object.
     */
    public void trackCustomEvent(SDKSession session, String eventName, HashMap<String, Object> payloadHashMap) {
        try {
            JSONObject validateJsonObj = buildPayloadJson(payloadHashMap);
            // An empty payload, including one from a null map, still produces an event with v
            // "{}".
            if (validateJsonObj == null) {
                return;
            }
            Timber.d("Track Custom Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.CUSTOM_EVENT.name();
                int value = Constant.EVENT.TYPE.CUSTOM_EVENT.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                // Custom events use the current time and read pageViewIndex as it stands.
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                dataJson.put("k", eventName);
                dataJson.put("v", validateJsonObj.toString());
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    public void trackSessionProperty(SDKSession session, HashMap<String, Object> payloadHashMap) {
        try {
            JSONObject validateJsonObj = buildPayloadJson(payloadHashMap);
            if (validateJsonObj == null) {
                return;
            }
            // Unlike custom events, a property event with nothing valid to send is dropped, for
            // example from a null map or one whose only entries have null values.
            if (validateJsonObj.length() == 0) {
                return;
            }
            Timber.d("Track Session Property Event");
            // Logged after buildPayloadJson removed the accepted entries, so this shows only what
            // was refused or left beyond the 20th entry.
            Timber.d("Validated Payload is " + payloadHashMap.toString());
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.SESSION_PROPERTY.name();
                int value = Constant.EVENT.TYPE.SESSION_PROPERTY.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                // The payload stays a nested JSON object here, unlike the string used for custom
                // events.
                dataJson.put("payload", validateJsonObj);
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    public void trackUserProperty(SDKSession session, HashMap<String, Object> payloadHashMap) {
        try {
            JSONObject validateJsonObj = buildPayloadJson(payloadHashMap);
            if (validateJsonObj == null) {
                return;
            }
            // Same empty-payload rule as session properties: nothing valid means nothing saved.
            if (validateJsonObj.length() == 0) {
                return;
            }
            Timber.d("Track User Property Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.USER_PROPERTY.name();
                int value = Constant.EVENT.TYPE.USER_PROPERTY.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                // The user id comes from SessionHelper for the session's Context, not from the
                // session property object as in trackIdentityEvent.
                dataJson.put("userId", SessionHelper.getInstance(session.getContext()).getUserId());
                dataJson.put("payload", validateJsonObj);
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Dropped while recording is disabled or paused, like clicks, swipes, shakes and pinches.
     * session must be non-null, since it is used outside the JSONException catch.
     */
    public void trackDeviceOrientation(SDKSession session, int angle, long relativeTimestamp) {
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        try {
            Timber.d("Track Device Orientation Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.DEVICE_ORIENTATION.name();
                int value = Constant.EVENT.TYPE.DEVICE_ORIENTATION.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                // The current screen size in pixels is recorded with each orientation event.
                dataJson.put("w", Resources.getSystem().getDisplayMetrics().widthPixels);
                dataJson.put("h", Resources.getSystem().getDisplayMetrics().heightPixels);
                // 270 is folded into 90 before the lookup, so both rotations produce the same
                // direction name; other angles reach fromAngle unchanged.
                if (angle == 270) {
                    angle = 90;
                }
                String orientationDirection = Constant.ORIENTATION.Direction.fromAngle(angle).name();
                Timber.d("Orientation : " + orientationDirection);
                dataJson.put("o", orientationDirection);
                dataJson = addActivitySourceName(dataJson);
                // Like clicks and swipes, orientation events use the caller's timestamp plus
                // timestampOffset and get no page-view gap.
                long timestamp = relativeTimestamp + timestampOffset;
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds a swipe like a click: a truncated point under ps, the caller's element text under
     * source.elements, and the direction's value under d.
     */
    public void trackSwipeEvent(SDKSession session, float x, float y, Constant.SWIPE.Direction swipeType, String source, long relativeTimestamp) {
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        try {
            Timber.d("Track Swipe Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.SWIPE.name();
                int value = Constant.EVENT.TYPE.SWIPE.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                JSONObject pointsJson = new JSONObject();
                pointsJson.put("x", (int)x);
                pointsJson.put("y", (int)y);
                dataJson.put("ps", pointsJson);
                JSONObject elementsJson = new JSONObject();
                elementsJson.put("elements", source);
                dataJson.put("source", elementsJson);
                // swipeType must be non-null; a null direction throws outside the JSONException
                // catch and reaches the caller.
                dataJson.put("d", swipeType.getValue());
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, relativeTimestamp + timestampOffset, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }


    /**
     * Shake events take the current time, not a caller timestamp, and carry no fields beyond et
     * and the activity name.
     */
    public void trackShakeEvent(SDKSession session) {
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        try {
            Timber.d("Track Shake Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.SHAKE.name();
                int value = Constant.EVENT.TYPE.SHAKE.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Pinch events use the current time. The pinch value goes under e, and source.elements is
     * always the empty string, to which the activity name is added.
     */
    public void trackPinchEvent(SDKSession session, int pinch, float x, float y) {
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        try {
            Timber.d("Track Pinch Event " + pinch);
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.PINCH.name();
                int value = Constant.EVENT.TYPE.PINCH.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                JSONObject pointsJson = new JSONObject();
                pointsJson.put("x", (int)x);
                pointsJson.put("y", (int)y);
                dataJson.put("ps", pointsJson);
                JSONObject elementsJson = new JSONObject();
                elementsJson.put("elements", "");
                dataJson.put("source", elementsJson);
                dataJson.put("e", pinch);
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Links the session to a caller-supplied identity, with the user id read from the session
     * property object.
     */
    public void trackIdentityEvent(SDKSession session, String identity) {
        try {
            Timber.d("Track Identity Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.IDENTITY.name();
                int value = Constant.EVENT.TYPE.IDENTITY.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                dataJson.put("userId", sessionProperty.getUserId());
                dataJson.put("identity", identity);
                Timber.d("User Id : " + sessionProperty.getUserId());
                Timber.d(dataJson.toString());
                dataJson = addActivitySourceName(dataJson);
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Records the previous user id under u; unlike identity events, it carries no activity name.
     */
    public void trackMergeSessionEvent(SDKSession session, String oldUserId) {
        try {
            Timber.d("Track Merge Session Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.MERGE_SESSION.name();
                int value = Constant.EVENT.TYPE.MERGE_SESSION.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                dataJson.put("u", oldUserId);
                Timber.d("Old User Id : " + oldUserId);
                Timber.d(dataJson.toString());
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Errors are stored as CRASH events, with the message under v and the current time.
     */
    public void trackError(SDKSession session, String errorMessage) {
        try {
            Timber.d("Track Error Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.CRASH.name();
                int value = Constant.EVENT.TYPE.CRASH.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                long timestamp = System.currentTimeMillis();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                dataJson.put("v", errorMessage);
                Timber.d(dataJson.toString());
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    public void trackScrollEvent(SDKSession session, float scrollX, float scrollY, long relativeTimestamp) {
        // A copy of scrollY, so the clamp below can change it.
        float scrollTop = scrollY;
        // A null session is ignored before any clamping.
        if ( session == null ) { return; }
        // Negative offsets are clamped to 0 and then truncated on storage, so -3.5 becomes 0 and
        // 42.8 becomes 42.
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        try {
            Timber.d("Track Scroll Event");
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.SCROLL_OFFSET.name();
                int value = Constant.EVENT.TYPE.SCROLL_OFFSET.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                JSONObject dataJson = new JSONObject();
                dataJson.put("et", value);
                JSONObject scrollDataJson = new JSONObject();
                scrollDataJson.put("x", (int)scrollX);
                scrollDataJson.put("y", (int)scrollTop);
                dataJson.put("ps", scrollDataJson);
                // Once a page view has been sent, scrolls move pageViewGapMillis later, so a
                // scroll at 8000 is stored at 8500.
                if (didSendFirstPageView) {
                    relativeTimestamp+=pageViewGapMillis;
                }
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, dataJson.toString(), index, relativeTimestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Records a new frame size. Only the new width and height are stored, twice, under avs and sz,
     * together with fixed values m true and v 0.
     */
    public void trackFrameSizeEvent(SDKSession session, float oldw, float oldh, float neww, float newh, long relativeTimestamp) {
        try {
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.FRAME_SIZE.name();
                int value = Constant.EVENT.TYPE.FRAME_SIZE.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                JSONObject eventDataJson = new JSONObject();
                eventDataJson.put("et", value);
                JSONObject avsJson = new JSONObject();
                avsJson.put("w", neww);
                avsJson.put("h", newh);
                eventDataJson.put("avs", avsJson);
                JSONObject szJson = new JSONObject();
                szJson.put("w", neww);
                szJson.put("h", newh);
                eventDataJson.put("sz", szJson);
                eventDataJson.put("m", true);
                eventDataJson.put("v", 0);
                Timber.d("Track Frame Size Event " + eventDataJson.toString());
                // The shift is pageViewGapMillis plus 10. At the default 500, a frame size at 2000
                // is saved at 2510, 10 ms after a resize or page view given the same base time.
                if (didSendFirstPageView) {
                    relativeTimestamp+=pageViewGapMillis + 10;
                }
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, eventDataJson.toString(), index, relativeTimestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reads zoom and position values from the caller's map. w, h, cw and ch must be boxed Floats,
     * and x and y boxed Integers. A missing key or another type throws an unchecked exception,
     * which the JSONException catch does not handle, so it reaches the caller.
     */
    public void trackResizeEvent(SDKSession session, HashMap<String, Object> keyValueMap, long timestamp)  {
        try {
            Timber.d("Track Resize Size Event " + keyValueMap.toString());
            SDKSessionProperty sessionProperty = session.getSessionProperty();
            if (sessionProperty != null) {
                String sessionId = sessionProperty.getSessionId();
                String type = Constant.EVENT.TYPE.RESIZE.name();
                int value = Constant.EVENT.TYPE.RESIZE.getValue();
                int index = SugarRecord.find(SessionEventTracker.class, "SESSION_ID = ?", new String[]{sessionId}, null, null, null).size();
                float w = (float) keyValueMap.get("w");
                float h = (float) keyValueMap.get("h");
                float cw = (float) keyValueMap.get("cw");
                float ch = (float) keyValueMap.get("ch");
                int x = (int) keyValueMap.get("x");
                int y = (int) keyValueMap.get("y");
                // Negative positions are clamped to 0, so x -15 is stored as 0.
                if (x < 0) { x = 0; }
                if (y < 0) { y = 0; }
                JSONObject eventDataJson = new JSONObject();
                eventDataJson.put("et", value);
                JSONObject ziJson = new JSONObject();
                ziJson.put("w", w);
                ziJson.put("h", h);
                ziJson.put("cw", cw);
                ziJson.put("ch", ch);
                eventDataJson.put("zi", ziJson);
                JSONObject pointsJson = new JSONObject();
                pointsJson.put("x", x);
                pointsJson.put("y", y);
                eventDataJson.put("ps", pointsJson);
                // Uses the same page-view gap as scrolls, 500 ms by default.
                if (didSendFirstPageView) {
                    timestamp+=pageViewGapMillis;
                }
                SessionEventTracker eventTracker = new SessionEventTracker(sessionId, type, value, eventDataJson.toString(), index, timestamp, Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), pageViewIndex);
                eventTracker.save();
            }
        } catch (JSONException exception) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                exception.printStackTrace();
            }
        }
    }
}
