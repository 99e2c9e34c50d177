package norroren.com.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class EventMarkerHelper {
    private Context context;
    private static EventMarkerHelper instance;
    private WebSocket webSocket;
    private boolean isConnected;
    private boolean isInDefineMode;
    private String confirmationCode;
    boolean isAwaitingConfirmation;
    private EventMarkerHelper(Context context) {
        this.context = context;
    }

    public static EventMarkerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EventMarkerHelper(context);
        }
        return instance;
    }
    private String getDeviceBrowserAddress() {
        String deviceBrowserAddress = null;
        ConfigureHelper configureHelper = ConfigureHelper.getInstance(context);
        if (configureHelper != null) {
            deviceBrowserAddress = (String) configureHelper.getConfiguration("baseConfig.deviceBrowserAddress");
        }
        return deviceBrowserAddress;
    }

    private String getDeviceBrowserPort() {
        String deviceBrowserPort = null;
        ConfigureHelper configureHelper = ConfigureHelper.getInstance(context);
        if (configureHelper != null) {
            deviceBrowserPort = (String) configureHelper.getConfiguration("baseConfig.deviceBrowserPort");
        }
        return deviceBrowserPort;
    }

    private void sendEvent(HashMap<String, Object> eventData) {
        Timber.d("Event Marker: sendEvent: " + eventData);
        try {
            String dataString = new JSONObject(eventData).toString();
            if (webSocket != null) {
                webSocket.sendText(dataString);
            }
        } catch (Exception e) {

        }
    }
    private void handleWebSocketMessage(String message) {
        Map<String, String> parsedMessage = parseMessage(message);
        String command = parsedMessage.get("type");
        if ("status".equals(command)) {
            String status = parsedMessage.get(command);
            Timber.d("Event Marker: handleWebSocketMessage : status : " + status);
            return;
        }
        if ("connect".equals(command)) {
            //send back a confirmation message via dialog
            String confirmationCode = parsedMessage.get("confirmationCode");
            handleConfirmationCode(confirmationCode);
        }
    }

    private void handleConfirmationCode(String confirmationCode) {
        if (isAwaitingConfirmation) {
            return;
        }
        this.confirmationCode =  confirmationCode;
        Timber.d("Event Marker: handleConfirmationCode : " + confirmationCode);
        String message = "Please accept the connection only if the code in your browser matches this code: " + confirmationCode;
        Activity activity = ScreenShotHelper.currentActivity;
        if (activity != null) {
            try {
                activity.runOnUiThread(new ConnectionConfirmationDialog(this, activity, message));
            } catch (Exception e) {
                Timber.d("Event Marker: handleConfirmationCode : Exception " + e.getMessage());
            }

        }
    }
    final void handleAcceptConnection() {
        Timber.d("Event Marker: handleAcceptConnection : " + confirmationCode);
        HashMap<String, String> senderInfo = buildSenderInfo();
        senderInfo.put("type", "accept-connection");
        senderInfo.put("confirmationCode", confirmationCode);
        String messageString = new JSONObject(senderInfo).toString();
        if (webSocket != null) {
            webSocket.sendText(messageString);
            this.isInDefineMode = true;
        }
    }
    final void handleRejectConnection() {
        Timber.d("Event Marker: handleRejectConnection : " + confirmationCode);
        HashMap<String, String> senderInfo = buildSenderInfo();
        senderInfo.put("type", "reject-connection");
        senderInfo.put("confirmationCode", confirmationCode);
        String messageString = new JSONObject(senderInfo).toString();
        if (webSocket != null) {
            webSocket.sendText(messageString);
        }
    }
    private void handleRegisterDevice(WebSocket webSocket) {
        Timber.d("Event Marker: handleRegisterDevice ");
        HashMap<String, String> senderInfo = buildSenderInfo();
        senderInfo.put("type", "register-device");
        String messageString = new JSONObject(senderInfo).toString();
        webSocket.sendText(messageString);
    }

    private Map<String, String> parseMessage(String message) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, String> parsedMessage = new HashMap<>();
        try {
            parsedMessage = objectMapper.readValue(message, new TypeReference<Map<String, String>>() {
            });
        } catch (Exception e) {

        }
        return parsedMessage;
    }

    private HashMap<String, Object> buildDefineEventMessage(HashMap<String, Object> eventData) {
        String viewHierarchy = (String) eventData.get("viewHierarchy");
        String[] viewHierarchyArr = viewHierarchy.split("\u000B");

        List<String> components = new ArrayList<>();
        for (int i = 0; i < viewHierarchyArr.length;i++) {
            components.add(viewHierarchyArr[i]);
        }
        View selectedView = (View) eventData.get("selectedView");
        String eventContent = selectedView.getClass().getSimpleName();
        String actionMethod = eventContent;
        String targetViewClass = null;
        if (components.size() > 3) {
            actionMethod = components.get(components.size() - 1);
            targetViewClass = components.get(components.size() - 2);
        }
        eventContent = (String) eventData.get("eventContent");
        String sourceViewController = (String) eventData.get("sourceViewController");
        if (sourceViewController == null) {
            sourceViewController = "";
        }
        String image = captureViewImage(selectedView);
        String title = "Tap on ";
        if (eventContent != null && !eventContent.isEmpty()) {
            title = title + eventContent;
        } else if (actionMethod != null && !actionMethod.isEmpty()){
            eventContent = actionMethod;
            title = title + eventContent;
        } else if (targetViewClass != null && !targetViewClass.isEmpty()){
            eventContent = targetViewClass;
            title = title +  eventContent;
        }
       eventData.put("eventContent", eventContent);
       HashMap<String, Object> eventPayload = buildEventPayload(eventData);
       HashMap<String, String> senderInfo = buildSenderInfo();

       HashMap<String, Object> changeViewInfoMap = new HashMap<>();
       changeViewInfoMap.put("eventSource", viewHierarchy);
       changeViewInfoMap.put("eventValue", eventContent);
       changeViewInfoMap.put("eventPayload", eventPayload);
       changeViewInfoMap.put("sourceViewController", sourceViewController);
       changeViewInfoMap.put("image", image);
       changeViewInfoMap.put("title", title);
       changeViewInfoMap.put("type", "define-event");
       changeViewInfoMap.put("sender", senderInfo);
       if (confirmationCode != null) {
           changeViewInfoMap.put("confirmationCode", confirmationCode);
       }

       if (actionMethod != null) {
           changeViewInfoMap.put("actionMethod", actionMethod);
       }

        if (targetViewClass != null) {
            changeViewInfoMap.put("targetViewClass", targetViewClass);
        }
       changeViewInfoMap.put("components", components);
       return changeViewInfoMap;
    }

    private HashMap<String, Object> buildEventPayload(HashMap<String, Object> eventData) {
        String sourceViewController = (String) eventData.get("sourceViewController");
        if (sourceViewController == null) {
            sourceViewController = "";
        }
        String eventContent = (String) eventData.get("eventContent");
        String projectId = SessionHelper.getInstance(context).getIdentifier();
        List<String> snapshotProperties = new ArrayList<>();

        HashMap<String, Object> eventPayload = new HashMap<>();
        eventPayload.put("library", "Android");
        eventPayload.put("name", "");
        eventPayload.put("content", eventContent);
        eventPayload.put("category", "Android UIElement");
        eventPayload.put("currentContextPath", sourceViewController);
        eventPayload.put("definitionType", "SINGLE");
        eventPayload.put("eventType", "CLICK");
        eventPayload.put("projectId", projectId);
        eventPayload.put("scope", "GLOBAL");
        eventPayload.put("snapshotProperties", snapshotProperties);
        eventPayload.put("startingPoint", eventContent);
        eventPayload.put("serialized", "");
        eventPayload.put("eventContent", eventContent);
        eventPayload.put("pathCondition", "");
        return eventPayload;
    }

    private HashMap<String, String> buildSenderInfo() {
        String siteId = SessionHelper.getInstance(context).getIdentifier();
        String deviceName = getDeviceName();
        String deviceIP = getDeviceIp();
        String port = getPort();
        HashMap<String, String> senderInfoMap = new HashMap<>();
        senderInfoMap.put("siteId", siteId);
        senderInfoMap.put("deviceName", deviceName);
        senderInfoMap.put("deviceIP", deviceIP);
        senderInfoMap.put("port", port);
        senderInfoMap.put("library", "Android");
        return senderInfoMap;
    }

    private String getDeviceName() {
        return getDeviceModel();
    }

    private String getDeviceIp() {
        return getIpAddress(true);
    }
    private String getPort() {
        return "0";
    }
    private String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return "";
    }
    private String getDeviceModel() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        if (model.startsWith(brand)) {
            return capitalize(model);
        } else {
            return capitalize(brand) + " " + model;
        }
    }

    private String captureViewImage(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        bitmap.recycle();
        String imageString = null;
        try {
            imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Timber.d("error encoding byte array " + e.getMessage());
        }

        return imageString;
    }


    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String createJwtToken() {
        String projectId = SessionHelper.getInstance(context).getIdentifier();
        long nowMillis = System.currentTimeMillis();

        return Jwts.builder()
                .claim("iss", projectId)
                .claim("iat", new Date(nowMillis))
                .signWith(SignatureAlgorithm.HS256, projectId.getBytes())
                .compact();
    }

    public boolean getIsConnected() {
        return isConnected;
    }

    public boolean getIsInDefineMode() {
        return isInDefineMode;
    }

    public void startEventMarker() {
        Timber.d("Starting Event Marker");
        try {
            String projectId = SessionHelper.getInstance(context).getIdentifier();
            String jwtToken = createJwtToken();
            String deviceBrowserAddress = getDeviceBrowserAddress();
            String deviceBrowserPort = getDeviceBrowserPort();
            String address =  "wss://" + deviceBrowserAddress + ":" + deviceBrowserPort + "/" + projectId + "/" + "token=" + jwtToken;
            // the token is left out of the log
            Timber.d("Event Marker: address " + "wss://" + deviceBrowserAddress + ":" + deviceBrowserPort + "/" + projectId);
            WebSocketFactory factory = new WebSocketFactory();
            String[] serverNames = new String[] { "tracker.example", "tracker-io.example" };
            factory.setServerNames(serverNames);
            final WebSocket socket = factory.createSocket(address);

            socket.addListener(new WebSocketAdapter() {

                public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(webSocket, headers);
                    Timber.d("Event Marker: onConnected " + headers);
                    isConnected = true;
                    handleRegisterDevice(socket);
                }

                public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                    super.onConnectError(websocket, exception);
                    String message = exception.getMessage();
                    Timber.d("Event Marker: onConnectError " + message);
                    isConnected = false;
                    isInDefineMode = false;
                }

                public void onDisconnected(WebSocket websocket,
                                           WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    Timber.d("Event Marker: onDisconnected " + closedByServer);
                    isConnected = false;
                    isInDefineMode = false;
                }

                public void onTextMessage(WebSocket webSocket, String text) throws Exception {
                    super.onTextMessage(webSocket, text);
                    Timber.d("Event Marker: onTextMessage " + text);
                    handleWebSocketMessage(text);
                }

                public void onError(WebSocket websocket,
                                    WebSocketException cause) throws Exception {
                    super.onError(websocket, cause);
                }
            });
            this.webSocket = socket.connectAsynchronously();

        } catch (Exception e) {
            Timber.d("Event Marker: Exception " + e.getMessage());
        }
    }

    public void stopEventMarker() {
        if (webSocket != null) {
            webSocket.sendClose();
        }
    }

    public void handleTouchEvent(final HashMap<String, Object> eventData) {
        Timber.d("Event Marker: handleTouchEvent ");
        // The view is drawn on the UI thread: a pressed button's ripple starts an animator, which needs a Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> messageMap = buildDefineEventMessage(eventData);
                    sendEvent(messageMap);
                } catch (Exception e) {
                    Timber.d("Event Marker: handleTouchEvent : Exception " + e.getMessage());
                }
            }
        });
    }
}
