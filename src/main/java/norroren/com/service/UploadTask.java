/*
 * Builds and sends one upload per session from events waiting in the database, then schedules its
 * own next run. Each READY_TO_UPLOAD tracker is marked UPLOADING, turned into a compact JSON event
 * and grouped by session. Each group's times become offsets from its earliest event, and one
 * native device event is added. The group is then wrapped in a protobuf message with a signed JWT
 * and posted with an UploadCallback, which later sets the trackers' final status. The group being
 * processed lives in the uploader's events field.
 */
package norroren.com.service;

import norroren.com.Constant;
import norroren.com.helper.DBHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.helper.SessionHelper;
import norroren.com.model.SessionEventTracker;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.proto.MessageFactory;
import norroren.com.task.HTTPTask;

import com.google.protobuf.ByteString;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds the service so it can reach its configuration helper, handler, application and shared
 * events array.
 */
class UploadTask implements java.lang.Runnable {
    final EventUploader uploader;

    UploadTask(EventUploader uploader) {
        this.uploader = uploader;
    }

 @Override
    public void run() {
        SDKConfigurer sdkConfigurer = SDKConfigurer.getInstance();
        // Returning here skips the repost at the end, so the repeating chain stops until the
        // service is started again.
        if(sdkConfigurer == null || !sdkConfigurer.isConfigured()) return;

        // This is read outside the try block, so an exception from the lookup or its unboxing is
        // not caught below and also skips the repost.
        boolean behaviorEnabled = (boolean) uploader.configureHelper.getConfiguration("behaviorConfig.enabled");

        try {
            Timber.d("Event Upload Start. ");
            GeneralHelper generalHelper = GeneralHelper.getInstance(uploader.getApplication());
            // When either check fails nothing is sent, but the run still falls through to the
            // repost.
            if (generalHelper.shouldUploadData() && behaviorEnabled) {
                List<SessionEventTracker> trackers = DBHelper.getEventsByStatus(Constant.EVENT.STATUS.READY_TO_UPLOAD.name());
                Map<String, JSONArray> trackerMap = new HashMap<>();

                for (SessionEventTracker tracker : trackers) {
                    // Marked and saved before sending, so a later run, which selects only
                    // READY_TO_UPLOAD rows, does not send the same tracker again while this upload
                    // is pending.
                    tracker.status = Constant.EVENT.STATUS.UPLOADING.name();
                    tracker.save();
                    // The first tracker of a session creates its array, and events keep the order
                    // the query returned them in.
                    if (!trackerMap.containsKey(tracker.sessionId)) {
                        trackerMap.put(tracker.sessionId, new JSONArray());
                    }

                    JSONArray array = trackerMap.get(tracker.sessionId);
                    JSONObject object = new JSONObject();

                    object.put("id", tracker.eventIndex);
                    object.put("x", 1);
                    // A negative page view index is sent as 0.
                    object.put("p", tracker.pageViewIndex >= 0 ? tracker.pageViewIndex : 0);
                    // Details that do not parse as a JSON object throw, and the catch below ends
                    // the rest of this run.
                    object.put("d", new JSONObject(tracker.eventDetails));
                    object.put("t", tracker.eventTimestamp);

                    array.put(object);
                }

                for (Map.Entry<String, JSONArray> entry : trackerMap.entrySet()) {
                    String sessionId = entry.getKey();
                    uploader.events = entry.getValue();
                    // A base of 0 is treated as unset and replaced by the current time.
                    long baseEventTimestamp = uploader.earliestEventTimestamp();
                    if (baseEventTimestamp == 0) {
                        baseEventTimestamp = System.currentTimeMillis();
                    }

                    long sumTimestamp = 0;

                    for (int i = 0; i < uploader.events.length(); i++) {
                        JSONObject object = uploader.events.getJSONObject(i);
                        // The sum is taken from absolute times before "t" is rewritten. For 1000
                        // and 1500, averageTimestamp is 1250.
                        sumTimestamp += object.getLong("t");

                        long eventTimestamp = object.getLong("t");
                        // Times become offsets from the base: base 1000 and event 1500 give 500,
                        // and anything before the base is clamped to 0.
                        long newTimestamp = eventTimestamp - baseEventTimestamp;
                        if (newTimestamp < 0) newTimestamp = 0L;
                        Timber.d("base timestamp = " + baseEventTimestamp);
                        Timber.d("event timestamp = " + eventTimestamp);
                        Timber.d("new timestamp = " + newTimestamp);
                        object.put("t", newTimestamp);
                        uploader.events.put(i, object);
                    }
                    // Each session array holds at least one event from the grouping loop, so this
                    // never divides by zero.
                    long averageTimestamp = sumTimestamp / uploader.events.length();
                    // append a native device event
                    SessionEventTracker tracker = EventTrackerHelper.getInstance().trackNativeDeviceEvent(sessionId, averageTimestamp);
                    // The native device event is added after averaging, so it is not part of the
                    // sum. Its offset uses the same base without clamping.
                    JSONObject object = new JSONObject();

                    object.put("id", tracker.eventIndex);
                    object.put("x", 1);
                    object.put("p", 0);
                    object.put("d", new JSONObject(tracker.eventDetails));
                    object.put("t", tracker.eventTimestamp - baseEventTimestamp);

                    uploader.events.put(object);

                    Timber.d("Session Id: " + sessionId + " has " + uploader.events.length() + " events.");
                    Timber.d(uploader.events.toString());

                    SessionHelper sessionHelper = SessionHelper.getInstance(uploader.getApplication());
                    String customerId = sessionHelper.getIdentifier();
                    String secret = sessionHelper.getToken();
                    String userId = sessionHelper.getUserId();

                    // Create JWT token
                    long issuedAt = (Math.round(Math.ceil(System.currentTimeMillis() / 1000.0)) - 120) * 1000;
                    // issuedAt is the current time in whole seconds, rounded up, less 120 seconds, in
                    // the milliseconds that Date reads; the "iat" claim carries it in seconds.
                    String jwt = Jwts.builder()
                            .setSubject("Norroren-Android-sdk")
                            .setIssuedAt(new Date(issuedAt))
                            .setId(UUID.randomUUID().toString())
                            .setIssuer(customerId)
                            .claim("iss", customerId)
                            .claim("iat", issuedAt / 1000)
                            .signWith(
                                    SignatureAlgorithm.HS256,
                                    secret.getBytes()
                            ).compact();

                    Timber.d("JWT created");

                    // The payload is the session's event array as UTF-8 JSON text, and size
                    // records its byte count.
                    ByteString data = ByteString.copyFrom(uploader.events.toString().getBytes("UTF-8"));

                    // ts carries the base, so each event's absolute time is ts plus its "t".
                    MessageFactory.Message.MessagePacket packet = MessageFactory.Message.MessagePacket.newBuilder()
                            .setVid("view-id-1")
                            .setTs(baseEventTimestamp)
                            .setStatus(0)
                            .setData(data)
                            .setSize(data.size())
                            .build();
                    Timber.d("Message Packet: " + packet.toString());

                    MessageFactory.Message.MessageContext context = MessageFactory.Message.MessageContext.newBuilder()
                            .setLn("Android")
                            .setLv(generalHelper.getSDKVersion())
                            .build();
                    Timber.d("Message Context: " + context.toString());

                    // One message per session, holding this single packet with the customer, user
                    // and session identifiers.
                    MessageFactory.Message message = MessageFactory.Message.newBuilder()
                            .setCid(customerId)
                            .setUid(userId)
                            .setSid(sessionId)
                            .setContext(context)
                            .addPacket(packet)
                            .build();

                    Timber.d("Message: " + message.toString());

                    byte[] bytes = message.toByteArray();
                    Timber.d(bytes.toString());

                    Map<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", jwt);
                    headerMap.put("Content-Type", "application/x-protobuf");
                    // Content-Length is the serialized message size in bytes.
                    headerMap.put("Content-Length", bytes.length + "");
                    Timber.d("Message length:" + bytes.length);

                    // The endpoint is read per session, so sessions may post to different URLs.
                    String url = (String) uploader.configureHelper.getSessionConfiguration(sessionId, "baseConfig.eventTrackingUri");

                    // The result arrives in UploadCallback, which gets every session's trackers
                    // and sets only this session's rows. baseEventTimestamp is stored with the
                    // upload record.
                    HTTPTask.getInstance().rawPost(url, RequestBody.create(MediaType.parse("application/x-protobuf;charset=utf-8"), bytes), Headers.of(headerMap), new UploadCallback(this, url, sessionId, jwt, message, baseEventTimestamp, trackers));
                }
            }

            Timber.d("Event Upload Halt ");
        } catch (Exception e) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                e.printStackTrace();
            }
            // Logging only the message keeps the run going, so the repost below still happens.
            Timber.d(e.getMessage());
        }

        // The value is in seconds, so 30 becomes 30000 ms. Exceptions are caught above, so a
        // failing run still posts the next one.
        int delay = (int) uploader.configureHelper.getConfiguration("behaviorConfig.eventUploadInterval");
        // Posting to the service's handler keeps runs on its thread, and EventUploader.onDestroy
        // removes a pending run.
        uploader.handler.postDelayed(this, delay * 1000);
    }
}
