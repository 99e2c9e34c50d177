/*
 * Checks the SDK's public controls as the host app reaches them: each test runs Norroren calls
 * before or after launch, then checks events the backend received, configuration requests, session
 * ids and SDK state. comeBack and sendToBackground move the app between foreground and background;
 * idling past the background limit ends the session, and a new one starts on return. Several tests
 * edit SDKConfigurer's currentConfiguration JSON in place instead of fetching, and the crash tests
 * replace the crash handler's next handler by reflection so the test runner's own handler is never
 * reached.
 */
package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import norroren.com.callback.LifecycleCallback;
import norroren.com.callback.MetadataForCurrentSessionCallback;
import norroren.com.callback.UrlForCurrentSessionReplayCallback;
import norroren.com.callback.UserIdFilterCallback;
import norroren.com.example.HostDevice;
import norroren.com.helper.GeneralHelper;
import norroren.com.example.R;
import norroren.com.model.SessionEventTracker;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.norroren_interface.Session;

import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * The SDK's start, configuration, session life cycle and controls, as the host app reaches them.
 */
public class SessionTest extends HostAppTest {
    /**
     * Throws NullPointerException while no session metadata exists, so it is called only after
     * launch.
     */
    private String sessionId() {
        return (String) Norroren.metadataForCurrentSession().get("sessionId");
    }

    private void comeBack() {
        // The app is put back on top before the activity restarts, and a second of idling lets the
        // SDK see the return.
        HostDevice.showOnTop(activity.getPackageName());
        controller.restart().resume();
        HostDevice.idle(1000);
    }

    @Test
    public void initializeConfiguresAndStartsOnForeground() {
        launch();
        // The first configuration request carries platform android, app version 1.0 and build type
        // release.
        assertTrue(backend.configRequests().get(0).endsWith("mobile/config?platform=android&apv=1.0&bt=release"));
        // Initialization installs the SDK's crash handler as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof norroren.com.callback.CrashHandler);
        assertEquals(sessionId(), received(Constant.EVENT.TYPE.SESSION_START).get(0).get("sid"));
        assertEquals("2.0.1", Norroren.norrorenSDKVersionString());
    }

    @Test
    public void sessionPausesEndsAfterTheBackgroundLimitAndRenewsWithOverrides() {
        launch();
        String first = sessionId();
        received(Constant.EVENT.TYPE.VIEW_START);
        sendToBackground();
        assertFalse(received(Constant.EVENT.TYPE.VIEW_END).isEmpty());
        comeBack();
        // After one second in the background, comeBack keeps the same session id.
        assertEquals("a quick return resumes the session", first, sessionId());

        // The overrides show in the next session's configuration request, checked below by its
        // apv=9.9&bt=debug ending.
        Norroren.overrideAppVersionConfiguration("9.9");
        Norroren.overrideBuildTypeConfiguration("debug");
        sendToBackground();
        // 21 s in the background, on top of the idle in sendToBackground, ends the first session,
        // whose SESSION_END carries its id.
        HostDevice.idle(21000);
        assertEquals(first, received(Constant.EVENT.TYPE.SESSION_END).get(0).get("sid"));
        comeBack();
        assertNotEquals(first, sessionId());
        assertTrue(HostDevice.idleUntil(() -> backend.configRequests().stream().anyMatch(r -> r.endsWith("apv=9.9&bt=debug")), 10000));
        // The new session's SESSION_START must arrive with its id; sessionId is read again on each
        // check.
        assertTrue(HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.SESSION_START).stream().anyMatch(e -> sessionId().equals(e.get("sid"))), 10000));
    }

    @Test
    public void aReturnWithinASecondResumesTheSession() {
        launch();
        controller.pause().stop();
        HostDevice.showLauncherOnTop();
        // Pause is reached within 2 s of backgrounding; comeBack returns after a second of idling,
        // and the same session goes back to STARTED.
        assertTrue(HostDevice.idleUntil(() -> LifecycleCallback.getInstance().getSession().getState() == Session.SessionState.PAUSED, 2000));
        comeBack();
        assertEquals(Session.SessionState.STARTED, LifecycleCallback.getInstance().getSession().getState());
    }

    @Test
    public void waitingCallbacksGetMetadataAndReplayUrlOnceTheSessionExists() {
        AtomicReference<HashMap<String, Object>> metadata = new AtomicReference<>();
        AtomicReference<String> url = new AtomicReference<>();
        // Both callbacks are registered before any session exists and must be called once launch
        // starts one.
        Norroren.metadataForCurrentSessionWithCompletion(new MetadataForCurrentSessionCallback() {
            @Override
            public void onSuccess(HashMap<String, Object> data) {
                metadata.set(data);
            }
        });
        Norroren.urlForCurrentSessionReplayWithCompletion(new UrlForCurrentSessionReplayCallback() {
            @Override
            public void onSuccess(String data) {
                url.set(data);
            }
        });
        launch();
        assertTrue(HostDevice.idleUntil(() -> url.get() != null && metadata.get() != null, 10000));
        assertEquals("site-0001", metadata.get().get("siteId"));
        assertEquals("enabled", metadata.get().get("recording"));
        assertEquals(sessionId(), metadata.get().get("sessionId"));
        // The replay URL ends in playback?q= followed by the site id and session id joined by a
        // colon.
        assertTrue(url.get().endsWith("playback?q=site-0001:" + sessionId()));
    }

    @Test
    public void pauseStopsRecordingAndStaysStoredUntilResume() {
        launch();
        // Pausing records a custom event keyed Norroren Paused and stores the flag in shared
        // preferences, so it reaches future sessions.
        Norroren.pauseCurrentAndFutureSessions();
        Map<?, ?> paused = details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0));
        assertEquals("Norroren Paused", paused.get("k"));
        assertTrue(Norroren.isPausedForCurrentAndFutureSessions());
        assertTrue(activity.getSharedPreferences("aycprf", 0).getBoolean("aycpsd", false));

        Norroren.resumeCurrentAndFutureSessions();
        // Waits for a second custom event; index 1 is the resume event after the pause event at
        // index 0.
        HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.CUSTOM_EVENT).size() > 1, 10000);
        assertEquals("Norroren Resumed", details(ofType(Constant.EVENT.TYPE.CUSTOM_EVENT).get(1)).get("k"));
        assertFalse(Norroren.isPausedForCurrentAndFutureSessions());

        // Pausing session replay alone for all sessions is tracked per service and does not set
        // the overall pause flag.
        Norroren.pauseService(Constant.NORROREN.SERVICE.SESSION_REPLAY, Constant.NORROREN.SCOPE.ALL_SESSIONS);
        assertEquals(Constant.NORROREN.SCOPE.ALL_SESSIONS, Norroren.isPausedForService(Constant.NORROREN.SERVICE.SESSION_REPLAY));
        assertFalse(Norroren.isPausedForCurrentAndFutureSessions());
        Norroren.resumeService(Constant.NORROREN.SERVICE.SESSION_REPLAY);
        assertEquals(Constant.NORROREN.SCOPE.NONE, Norroren.isPausedForService(Constant.NORROREN.SERVICE.SESSION_REPLAY));
    }

    @Test
    public void disableStopsAndInitializeRunsAgain() {
        launch();
        Norroren.disable();
        // Six seconds let disable finish its work before the checks.
        HostDevice.idle(6000);
        assertFalse(Norroren.isInitialized);
        // Exactly one stored event tracker must carry the disable marker in its details, matched
        // with a LIKE pattern.
        assertTrue(SugarRecord.find(SessionEventTracker.class, "event_details like ?", "%\"rs\":\"dis\"%").size() == 1);
        // Cleared so the click check below counts only what follows re-initialization.
        backend.clear();

        // initialize works again after disable; the new configuration must arrive before the tap
        // is made.
        Norroren.initialize(RuntimeEnvironment.getApplication());
        assertTrue(HostDevice.idleUntil(() -> SDKConfigurer.getInstance().isConfigured(), 10000));
        HostDevice.tap(activity, activity.findViewById(R.id.buy));
        assertFalse(received(Constant.EVENT.TYPE.CLICK).isEmpty());
    }

    @Test
    public void userFilterGatesRecording() {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // The backend replacement must answer false for user-blocked; onFailure stays empty as
        // this check expects an answer.
        Norroren.isUserEnabled("user-blocked", new UserIdFilterCallback() {
            @Override
            public void onSuccess(Boolean isEnabled) {
                answer.set(isEnabled);
            }

            @Override
            public void onFailure(IOException e) {
            }
        });
        assertTrue(HostDevice.idleUntil(() -> answer.get() != null, 10000));
        assertFalse(answer.get());

        launch();
        Norroren.disable();
        HostDevice.idle(6000);
        backend.clear();
        // Re-initializing with the blocked user id makes the SDK ask the user filter; taps
        // afterwards must not be uploaded, and the SDK marks the user disabled.
        Norroren.initialize(RuntimeEnvironment.getApplication(), "user-blocked");
        assertTrue(HostDevice.idleUntil(() -> !backend.userFilterRequests().isEmpty(), 10000));
        HostDevice.idle(2000);
        HostDevice.tap(activity, activity.findViewById(R.id.buy));
        HostDevice.idle(6000);
        assertTrue(Norroren.isDisabledForCurrentUser);
        assertTrue(backend.events().isEmpty());
    }

    /**
     * The SDK's crash handler, handing on to the given reference instead of the test's handler.
     */
    private static Thread.UncaughtExceptionHandler crashHandlerHandingOnTo(AtomicReference<Throwable> handedOn) throws Exception {
        // The default handler must be the SDK's, or the lookup of its private defaultHandler field
        // throws NoSuchFieldException.
        Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
        java.lang.reflect.Field previous = sdkHandler.getClass().getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        // The replacement only stores the throwable, so a test can check it was handed on
        // unchanged.
        previous.set(sdkHandler, (Thread.UncaughtExceptionHandler) (thread, e) -> handedOn.set(e));
        return sdkHandler;
    }

    @Test
    public void crashWithoutASessionIsHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        IllegalStateException crash = new IllegalStateException("before the screen showed");
        // No launch: with no session, the crash must still reach the next handler as the same
        // object.
        crashHandlerHandingOnTo(handedOn).uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn.get());
    }

    @Test
    public void crashIsTrackedAndHandedOn() throws Exception {
        launch();
        received(Constant.EVENT.TYPE.VIEW_START);
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler sdkHandler = crashHandlerHandingOnTo(handedOn);
        // The cause's message and the stack trace, which names this test method, must both appear
        // in the crash event's value.
        IllegalStateException crash = new IllegalStateException("boom", new RuntimeException("root cause"));
        sdkHandler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn.get());
        Map<?, ?> event = details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0));
        assertEquals("App Crash", event.get("k"));
        assertTrue(event.get("v").toString().contains("root cause"));
        assertTrue(event.get("v").toString().contains("crashIsTrackedAndHandedOn"));
        // The crash also ends the current view.
        assertFalse(received(Constant.EVENT.TYPE.VIEW_END).isEmpty());
    }

    @Test
    public void hostLogTreeWritesTheSessionLog() throws Exception {
        // Planted before launch so the session's log file gets written; endProcess uproots it.
        Timber.plant(new FileLoggingTree(RuntimeEnvironment.getApplication()));
        launch();
        // The log file is named after the session id, under Logs.
        File log = new File(activity.getFilesDir(), "Logs/" + sessionId() + ".json");
        assertTrue(HostDevice.idleUntil(() -> log.exists() && log.length() > 0, 10000));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("\"message\""));
    }

    @Test
    public void configurationWithoutTheReplayFlagStillPausesAndGivesMetadata() throws Exception {
        launch();
        received(Constant.EVENT.TYPE.VIEW_START);
        // Removes replayConfig.enabled from the stored configuration in place; recording then
        // reads as disabled while session metadata is still given.
        JSONObject configuration = new JSONObject(SDKConfigurer.getInstance().currentConfiguration);
        configuration.getJSONObject("replayConfig").remove("enabled");
        SDKConfigurer.getInstance().currentConfiguration = configuration.toString();
        assertEquals("disabled", Norroren.metadataForCurrentSession().get("recording"));
        sendToBackground();
        // Backgrounding must still send an internal-properties event whose payload "al" is deb.
        assertTrue("view end marked", HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.SESSION_INTERNAL_PROPERTIES).stream()
                .anyMatch(e -> "deb".equals(((Map<?, ?>) details(e).get("payload")).get("al"))), 10000));
        // back in the foreground, the recorder starts again and records nothing
        comeBack();
        // Recording still reads as disabled after the return.
        assertEquals("disabled", Norroren.metadataForCurrentSession().get("recording"));
    }

    private static void configure(String key, Object value) throws Exception {
        // Edits baseConfig in the stored configuration string directly, without a fetch, so the
        // checks that follow read the change at once.
        JSONObject configuration = new JSONObject(SDKConfigurer.getInstance().currentConfiguration);
        configuration.getJSONObject("baseConfig").put(key, value);
        SDKConfigurer.getInstance().currentConfiguration = configuration.toString();
    }

    @Test
    public void platformVersionAndSamplingGatesDecide() throws Exception {
        launch();
        // The running platform passes before any gate is set.
        assertTrue(GeneralHelper.shouldStartServicesBasedOnAndroidVersion());
        // Blacklist entries match as strings: "35" blocks, the number 35 does not.
        configure("platformVersionBlacklist", new JSONArray("[\"35\"]"));
        assertFalse("blacklisted", GeneralHelper.shouldStartServicesBasedOnAndroidVersion());
        configure("platformVersionBlacklist", new JSONArray("[35]"));
        assertTrue("only quoted versions match", GeneralHelper.shouldStartServicesBasedOnAndroidVersion());
        // A minimum of 36 is above the running platform, so services must not start.
        configure("platformVersionMin", "36");
        assertFalse("below the minimum", GeneralHelper.shouldStartServicesBasedOnAndroidVersion());

        configure("platformVersionMin", "21");
        // With the minimum lowered again, sampling -1 must keep the return after the background
        // limit from starting a new session, though configuration is fetched again.
        configure("sampling", -1);
        String first = sessionId();
        sendToBackground();
        HostDevice.idle(21000);
        comeBack();
        assertEquals("sampled out: no new session", first, sessionId());
        assertTrue(backend.configRequests().size() > 1);
    }

    @Test
    public void userFilterAnswersFailureWhenUnreachable() throws Exception {
        AtomicReference<Boolean> enabled = new AtomicReference<>();
        AtomicReference<IOException> failure = new AtomicReference<>();
        UserIdFilterCallback callback = new UserIdFilterCallback() {
            @Override
            public void onSuccess(Boolean isEnabled) {
                enabled.set(isEnabled);
            }

            @Override
            public void onFailure(IOException e) {
                failure.set(e);
            }
        };
        Norroren.isUserEnabled("user-ok", callback);
        assertTrue(HostDevice.idleUntil(() -> enabled.get() != null, 10000));
        assertTrue(enabled.get());
        // Cleared so the second answer can be told apart from the first.
        enabled.set(null);
        Norroren.isUserEnabled("user-blocked", callback);
        assertTrue("a second check answered on the client's reused thread", HostDevice.idleUntil(() -> enabled.get() != null, 10000));
        assertFalse(enabled.get());

        java.lang.reflect.Field base = SDKConfigurer.class.getDeclaredField("configBaseUrl");
        base.setAccessible(true);
        base.set(SDKConfigurer.getInstance(), "http://127.0.0.1:1/");
        Norroren.isUserEnabled("user-ok", callback);
        assertTrue(HostDevice.idleUntil(() -> failure.get() != null, 10000));
    }
}
