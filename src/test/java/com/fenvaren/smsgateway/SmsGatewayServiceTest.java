package com.fenvaren.smsgateway;

import static com.fenvaren.smsgateway.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsGatewayServiceTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private GatewayStub gateway;
    private ServiceController<SmsGatewayService> service;

    private void start(String secret) throws Exception {
        gateway = new GatewayStub(secret);
        gateway.start();
        await(() -> gateway.listening);
        if (service == null) service = Robolectric.buildService(SmsGatewayService.class).create().startCommand(0, 1);
    }

    private void connect() throws Exception {
        start(Config.GATEWAY_SECRET);
        await(() -> broadcast("connected", "true") != null && !gateway.getConnections().isEmpty());
    }

    // The socket's thread adds to this synchronized list while the test reads it
    private Intent broadcast(String extra, String text) {
        List<Intent> intents = app.getBroadcastIntents();
        synchronized (intents) {
            return intents.stream()
                    .filter(i -> String.valueOf(i.getExtras().get(extra)).contains(text)).findFirst().orElse(null);
        }
    }

    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        gateway.stop(1000);
    }

    @Test
    public void connectsInTheForeground() throws Exception {
        connect();
        assertTrue(SmsGatewayService.isConnected);
        assertEquals("com.fenvaren.smsgateway", broadcast("connected", "true").getPackage());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void relaysEachRequestAndAnswers() throws Exception {
        app.grantPermissions(Manifest.permission.SEND_SMS);
        connect();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        SmsGatewayService.sentCount = 0;
        gateway.broadcast("{\"id\":\"7\",\"to\":\"+15550100\",\"message\":\"Hello\"}");
        await(() -> gateway.answers.size() == 1);
        assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Hello", sms.getLastSentTextMessageParams().getText());
        assertEquals("{\"id\":\"7\",\"status\":\"sent\"}", gateway.answers.get(0));
        assertEquals(1, SmsGatewayService.sentCount);

        sms.clearLastSentTextMessageParams();
        gateway.broadcast("{\"id\":\"9\",\"to\":\"\",\"message\":\"Hi\"}");
        await(() -> gateway.answers.size() == 2);
        assertTrue(gateway.answers.get(1).startsWith("{\"id\":\"9\",\"status\":\"failed\",\"error\":"));
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(1, SmsGatewayService.sentCount);
    }

    @Test
    public void refusedSecretIsLoggedAndRetried() throws Exception {
        start("another secret");
        await(() -> broadcast("log", "404") != null);
        assertFalse(SmsGatewayService.isConnected);
        app.clearBroadcastIntents();
        waitSeconds(5);
        await(() -> broadcast("log", "404") != null);
    }

    @Test
    public void reconnectsWhenTheGatewayComesBack() throws Exception {
        TextView badge = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tvStatusBadge);
        connect();
        gateway.stop(1000);
        await(() -> badge.getText().toString().equals("🟡 CONNECTING..."));
        assertFalse(SmsGatewayService.isConnected);
        start(Config.GATEWAY_SECRET);
        waitSeconds(5);
        await(() -> SmsGatewayService.isConnected);
    }

    @Test
    public void destroyClosesAndStopsReconnecting() throws Exception {
        connect();
        service.destroy();
        service = null;
        assertFalse(SmsGatewayService.isConnected);
        await(() -> broadcast("log", "disconnected") != null);
        waitSeconds(10);
        Thread.sleep(2000);
        assertTrue(gateway.getConnections().isEmpty());
    }
}
