package com.fenvaren.smsgateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] ALL = {Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    private void open(String... granted) {
        app.grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertServiceStarted() {
        assertEquals(SmsGatewayService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void openingAsksPermissionsAndResultsStartService() {
        SmsGatewayService.sentCount = 0;
        open();
        assertTrue(text(R.id.tvLogs).contains("] App opened. Checking permissions...\n"));
        assertEquals("🟡 CONNECTING...", text(R.id.tvStatusBadge));
        assertEquals("Sent: 0", text(R.id.tvSentCounter));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardPermissionWarning).getVisibility());
        assertNull(app.getNextStartedService());
        activity.onRequestPermissionsResult(100, ALL, new int[] {-1, -1, -1});
        assertTrue(text(R.id.tvLogs).contains("WARNING: SMS permission not granted"));
        assertServiceStarted();
        app.grantPermissions(ALL);
        activity.onRequestPermissionsResult(100, ALL, new int[3]);
        assertEquals(View.GONE, activity.findViewById(R.id.cardPermissionWarning).getVisibility());
        assertEquals("SIM Card: Active (Default)", text(R.id.tvSimInfo));
        assertServiceStarted();
    }

    @Test
    public void allGrantedAtStartListsSimsAndStartsService() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setDisplayName("A").setCarrierName("X").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setDisplayName("B").setCarrierName("Y").buildSubscriptionInfo());
        open(ALL);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("SIM(s): A (X), B (Y)", text(R.id.tvSimInfo));
        assertServiceStarted();
    }

    @Test
    public void resumeWithSendSmsStartsService() {
        open(Manifest.permission.SEND_SMS);
        assertServiceStarted();
    }

    @Test
    public void fixPermissionOpensAppSettings() {
        open();
        activity.findViewById(R.id.btnFixPermission).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.fenvaren.smsgateway", intent.getDataString());
    }

    @Test
    public void broadcastsUpdateLogAndStatus() {
        open();
        activity.sendBroadcast(new Intent("com.fenvaren.smsgateway.LOG_UPDATE").putExtra("log", "Hi"));
        activity.sendBroadcast(new Intent("com.fenvaren.smsgateway.STATUS_UPDATE")
                .putExtra("connected", true).putExtra("sentCount", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.tvLogs).endsWith("] Hi\n"));
        assertEquals("🟢 GATEWAY CONNECTED", text(R.id.tvStatusBadge));
        assertEquals("Sent: 3", text(R.id.tvSentCounter));
    }

    @Test
    public void restartStopsAndStartsService() {
        open();
        activity.findViewById(R.id.btnRestart).performClick();
        assertEquals(SmsGatewayService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertServiceStarted();
    }
}
