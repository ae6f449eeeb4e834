package com.fenvaren.smsgateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The start, a stand-in for the phone: Robolectric is its Android, and the gateway stand-in gets
 * each line (number, space, text) of the file that -Drequests names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // Lets the main looper run until the condition holds, for at most ten seconds
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        GatewayStub gateway = new GatewayStub(Config.GATEWAY_SECRET);
        gateway.start();
        await(() -> gateway.listening);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(screen.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(100, asked, new int[asked.length]);
        Intent started = shadowOf(screen.getApplication()).getNextStartedService();
        Robolectric.buildService(SmsGatewayService.class, started).create().startCommand(0, 1);
        await(() -> SmsGatewayService.isConnected && !gateway.getConnections().isEmpty());

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            String[] request = line.split(" ", 2);
            int answers = gateway.answers.size() + 1;
            gateway.broadcast(new JSONObject().put("id", "" + answers).put("to", request[0])
                    .put("message", request.length > 1 ? request[1] : null).toString());
            await(() -> gateway.answers.size() == answers);
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null) System.out.println("SMS to " + sent.getDestinationAddress() + ": " + sent.getText());
            sms.clearLastSentTextMessageParams();
        }
        for (int id : new int[] {R.id.tvStatusBadge, R.id.tvSentCounter, R.id.tvSimInfo, R.id.tvLogs}) {
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
        gateway.answers.forEach(answer -> System.out.println("Gateway got " + answer));
        gateway.stop(1000);
    }
}
