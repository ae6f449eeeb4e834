package com.fenvaren.smsgateway;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows gateway status, SIM details and a log, and starts SmsGatewayService. This class never
 * sends SMS itself.
 */
public class MainActivity extends AppCompatActivity {

    private static final int PERMISSION_REQ_CODE = 100;

    private TextView tvStatusBadge, tvSentCounter, tvSimInfo, tvLogs;
    private Button btnRestart;
    private CardView cardPermissionWarning;
    private Button btnFixPermission;
    private ScrollView scrollLogs;
    private BroadcastReceiver updateReceiver;
    private StringBuilder logBuffer = new StringBuilder();

    // Polls the service state every second to keep the UI fresh
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the service's static fields directly, so the badge stays current even if a status
     * broadcast is missed. It re-posts itself every 1000 ms until removeCallbacks runs in onPause
     * or onDestroy.
     */
    private final Runnable uiPoller = new Runnable() {
        @Override
        public void run() {
            updateUI(SmsGatewayService.isConnected, SmsGatewayService.sentCount);
            uiHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Bind UI
        tvStatusBadge = findViewById(R.id.tvStatusBadge);
        tvSentCounter = findViewById(R.id.tvSentCounter);
        tvSimInfo = findViewById(R.id.tvSimInfo);
        tvLogs = findViewById(R.id.tvLogs);
        scrollLogs = findViewById(R.id.scrollLogs);
        btnRestart = findViewById(R.id.btnRestart);
        cardPermissionWarning = findViewById(R.id.cardPermissionWarning);
        btnFixPermission = findViewById(R.id.btnFixPermission);

        appendLog("App opened. Checking permissions...");

        // Stopping before starting makes the service start fresh, rather than only receiving
        // another start request while it keeps running.
        btnRestart.setOnClickListener(v -> {
            appendLog("User requested gateway restart...");
            stopService(new Intent(this, SmsGatewayService.class));
            startGatewayService();
        });

        // Shortcut to the app's system settings page
        if (btnFixPermission != null) {
            btnFixPermission.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    appendLog("Could not open settings: " + e.getMessage());
                }
            });
        }

        // Permissions check & request
        checkAndRequestPermissions();

        // Register broadcast receiver for UI updates
        setupBroadcastReceiver();
    }

    /**
     * Only SEND_SMS controls the warning card. A missing READ_PHONE_STATE or notification
     * permission leaves it hidden.
     */
    private void updatePermissionCard() {
        boolean hasSend = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
        
        if (cardPermissionWarning != null) {
            cardPermissionWarning.setVisibility(hasSend ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Requests only the permissions still missing; POST_NOTIFICATIONS exists only on API 33+. If
     * none are missing, the service starts here. Otherwise startup waits for
     * onRequestPermissionsResult.
     */
    private void checkAndRequestPermissions() {
        updatePermissionCard();

        List<String> requiredPermissions = new ArrayList<>();
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.SEND_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!requiredPermissions.isEmpty()) {
            appendLog("Requesting " + requiredPermissions.size() + " permission(s)...");
            ActivityCompat.requestPermissions(this, requiredPermissions.toArray(new String[0]), PERMISSION_REQ_CODE);
        } else {
            appendLog("All permissions already granted!");
            displaySimInfo();
            startGatewayService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            boolean allGranted = true;
            // An empty grantResults array, as delivered when the request is interrupted, leaves
            // allGranted true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            updatePermissionCard();

            // Both branches show SIM info and start the service; only the logged message differs.
            if (allGranted) {
                appendLog("Permissions granted by user!");
                displaySimInfo();
                startGatewayService();
            } else {
                appendLog("WARNING: SMS permission not granted or restricted by Android.");
                // The service is started even without all permissions
                displaySimInfo();
                startGatewayService();
            }
        }
    }

    /**
     * Falls back to the default text when READ_PHONE_STATE is denied, the manager is null, or
     * there are no active subscriptions. For example, two subscriptions give "SIM(s): A (X), B
     * (Y)", and a null carrier gives empty parentheses.
     */
    private void displaySimInfo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionManager subManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subManager != null) {
                List<SubscriptionInfo> subscriptions = subManager.getActiveSubscriptionInfoList();
                if (subscriptions != null && !subscriptions.isEmpty()) {
                    StringBuilder sb = new StringBuilder("SIM(s): ");
                    for (int i = 0; i < subscriptions.size(); i++) {
                        SubscriptionInfo sub = subscriptions.get(i);
                        String slot = sub.getDisplayName() != null ? sub.getDisplayName().toString() : "SIM " + (i + 1);
                        String carrier = sub.getCarrierName() != null ? sub.getCarrierName().toString() : "";
                        sb.append(slot).append(" (").append(carrier).append(")");
                        if (i < subscriptions.size() - 1) sb.append(", ");
                    }
                    tvSimInfo.setText(sb.toString());
                    return;
                }
            }
        }
        tvSimInfo.setText("SIM Card: Active (Default)");
    }

    private void startGatewayService() {
        appendLog("Starting SMS Gateway Background Service...");
        Intent serviceIntent = new Intent(this, SmsGatewayService.class);
        // From API 26, a service started this way must call startForeground soon after starting,
        // or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * These action strings must match the ones the service broadcasts. Missing extras default to
     * disconnected and a count of 0.
     */
    private void setupBroadcastReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.fenvaren.smsgateway.LOG_UPDATE".equals(action)) {
                    String logMsg = intent.getStringExtra("log");
                    if (logMsg != null) {
                        appendLog(logMsg);
                    }
                } else if ("com.fenvaren.smsgateway.STATUS_UPDATE".equals(action)) {
                    boolean connected = intent.getBooleanExtra("connected", false);
                    int sent = intent.getIntExtra("sentCount", 0);
                    updateUI(connected, sent);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenvaren.smsgateway.LOG_UPDATE");
        filter.addAction("com.fenvaren.smsgateway.STATUS_UPDATE");
        
        // RECEIVER_NOT_EXPORTED, which exists from API 33, limits delivery to this app's own
        // broadcasts. Older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }
    }

    /**
     * Called from both the poller and the receiver, and both run on the main thread.
     */
    private void updateUI(boolean connected, int sent) {
        if (connected) {
            tvStatusBadge.setText("🟢 GATEWAY CONNECTED");
            tvStatusBadge.setBackgroundColor(Color.parseColor("#14532D"));
            tvStatusBadge.setTextColor(Color.parseColor("#4ADE80"));
        } else {
            tvStatusBadge.setText("🟡 CONNECTING...");
            tvStatusBadge.setBackgroundColor(Color.parseColor("#713F12"));
            tvStatusBadge.setTextColor(Color.parseColor("#FDE047"));
        }
        tvSentCounter.setText("Sent: " + sent);
    }

    /**
     * Each call replaces the TextView text with the whole buffer. The scroll is posted so it runs
     * after the new text is laid out.
     */
    private void appendLog(String msg) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String formatted = "[" + time + "] " + msg + "\n";
        logBuffer.append(formatted);
        tvLogs.setText(logBuffer.toString());
        
        // Auto-scroll to bottom
        scrollLogs.post(() -> scrollLogs.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Runs on every return to the screen, including after granting permission in system settings.
     * A service that is already running just receives another start request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionCard();
        
        // Start the service whenever SMS permission is granted
        boolean hasSend = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
        if (hasSend) {
            displaySimInfo();
            startGatewayService();
        }

        updateUI(SmsGatewayService.isConnected, SmsGatewayService.sentCount);
        // Removing before posting keeps only one poller chain running.
        uiHandler.removeCallbacks(uiPoller);
        uiHandler.post(uiPoller);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(uiPoller);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacks(uiPoller);
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }
}
