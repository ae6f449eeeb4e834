package com.fenvaren.smsgateway;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the WebSocket to the gateway server, sends each SMS the gateway asks for and answers
 * with its status.
 */
public class SmsGatewayService extends Service {

    public static volatile boolean isConnected;
    public static volatile int sentCount;

    private static final String CHANNEL_ID = "gateway";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketClient socket;
    private boolean running;
    private final Runnable reconnect = () -> {
        if (running) connect();
    };

    // Only the first start request connects; onClose schedules each reconnect.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .build());
        running = true;
        if (socket == null) connect();
        return START_STICKY;
    }

    private void connect() {
        socket = new WebSocketClient(URI.create(Config.WEBSOCKET_URL),
                Collections.singletonMap("Authorization", "Bearer " + Config.GATEWAY_SECRET)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                isConnected = true;
                report("Gateway connected");
            }

            @Override
            public void onMessage(String message) {
                send(relay(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                isConnected = false;
                handler.postDelayed(reconnect, 5000);
                report("Gateway disconnected: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                // onClose follows every failure of the connection and reports it
            }
        };
        socket.connect();
    }

    // {"id":"7","to":"+15550100","message":"Hello"} gives {"id":"7","status":"sent"}
    private String relay(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            JSONObject request = new JSONObject(message);
            answer.put("id", request.opt("id"));
            String to = request.optString("to");
            String text = request.optString("message");
            if (to.isEmpty() || text.isEmpty()) {
                throw new IllegalArgumentException("Missing \"to\" or \"message\"");
            }
            // Without SEND_SMS this throws a SecurityException
            SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
            sentCount++;
            answer.put("status", "sent");
            report("SMS sent to " + to);
        } catch (Exception e) {
            answer.put("status", "failed");
            answer.put("error", e.getMessage());
            report("SMS failed: " + e.getMessage());
        }
        return new JSONObject(answer).toString();
    }

    // MainActivity's receiver is not exported: name this package
    private void report(String log) {
        sendBroadcast(new Intent("com.fenvaren.smsgateway.LOG_UPDATE")
                .setPackage(getPackageName()).putExtra("log", log));
        sendBroadcast(new Intent("com.fenvaren.smsgateway.STATUS_UPDATE")
                .setPackage(getPackageName())
                .putExtra("connected", isConnected).putExtra("sentCount", sentCount));
    }

    @Override
    public void onDestroy() {
        running = false;
        if (socket != null) socket.close();
        isConnected = false;
        report("Gateway service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
