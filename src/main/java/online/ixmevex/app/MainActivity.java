/*
 * Turns a notification tap into a JSON payload for the web layer. Both a cold start and a new
 * intent pass through the same dispatch step. That step stores the payload through
 * NotificationActionSessionPlugin, dismisses any incoming-call notification and ringtone, and
 * fires the payload as a window event. The pending payload and attempt count are shared between
 * the dispatch step, the self-reposting retry Runnable and onResume. Together they resend the
 * event every 500 ms until it has fired eight times.
 */
package online.ixmevex.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns notification-tap intents into a "ixmevexPushAction" window event for the web layer, with a
 * stored copy as a fallback.
 */
public class MainActivity extends BridgeActivity {
    private static final String EXTRA_PUSH_TYPE = "ixmevexPushType";
    private static final String EXTRA_CHAT_ID = "chatId";
    private static final String EXTRA_CALL_ID = "callId";
    private static final String EXTRA_CALLER_NAME = "callerName";
    private static final String EXTRA_CALL_TYPE = "callType";
    private static final String EXTRA_CALL_ACTION = "callAction";
    private static final String EXTRA_NOTIFICATION_ID = "notificationId";
    /**
     * Eight sends with 500 ms between them means the last event fires about 3.5 s (7 × 500 ms)
     * after the first.
     */
    private static final int MAX_PUSH_ACTION_DISPATCH_ATTEMPTS = 8;
    private static final int PUSH_ACTION_RETRY_DELAY_MS = 500;

    /**
     * Null when nothing is waiting; it is cleared once the attempt limit is reached.
     */
    private String pendingPushActionPayloadJson = null;
    private int pendingPushActionDispatchAttempts = 0;
    private final Runnable pushActionRetry = this::flushPendingPushActionIfAny;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate, so the plugins are known when the bridge is
        // created there.
        registerPlugin(CallAudioRoutePlugin.class);
        registerPlugin(AndroidAppUpdatePlugin.class);
        registerPlugin(NotificationActionSessionPlugin.class);
        super.onCreate(savedInstanceState);
        PushNotificationChannels.ensureChannels(this);
        // A cold start from a notification tap carries its push extras on the launch intent.
        dispatchPushActionFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, whose extras are then cleared by the
        // dispatch.
        setIntent(intent);
        dispatchPushActionFromIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a payload that found no bridge is sent from here; one already being sent keeps its
        // own 500 ms schedule.
        if (pendingPushActionDispatchAttempts == 0) {
            flushPendingPushActionIfAny();
        }
    }

    /**
     * Does nothing unless the intent has a non-blank push type. Store, dismiss, send and clear run
     * in that order, so the stored fallback exists before the first event fires.
     */
    private void dispatchPushActionFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String type = intent.getStringExtra(EXTRA_PUSH_TYPE);
        if (type == null || type.trim().isEmpty()) {
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            putIfPresent(payload, "chatId", intent.getStringExtra(EXTRA_CHAT_ID));
            putIfPresent(payload, "callId", intent.getStringExtra(EXTRA_CALL_ID));
            putIfPresent(payload, "callerName", intent.getStringExtra(EXTRA_CALLER_NAME));
            putIfPresent(payload, "callType", intent.getStringExtra(EXTRA_CALL_TYPE));
            putIfPresent(payload, "callAction", intent.getStringExtra(EXTRA_CALL_ACTION));
            // hasExtra is needed because getIntExtra's default of 0 would otherwise put a
            // notificationId of 0 into every payload.
            if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                payload.put("notificationId", intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
            }
        } catch (JSONException e) {
            return;
        }

        String payloadJson = payload.toString();
        NotificationActionSessionPlugin.storePendingAction(this, payloadJson);
        dismissIncomingCallPresentation(intent);
        pendingPushActionPayloadJson = payloadJson;
        // Resetting to zero gives a new tap the full eight sends, even if an older payload was
        // partway through its retries.
        pendingPushActionDispatchAttempts = 0;
        flushPendingPushActionIfAny();
        // Removing the extras means a later dispatch from this same Intent object finds no push
        // type and sends nothing.
        clearPushActionExtras(intent);
    }

    private void flushPendingPushActionIfAny() {
        // With no bridge the count stays at 0 and no retry is posted. onResume then picks the
        // payload up.
        if (bridge == null || pendingPushActionPayloadJson == null) {
            return;
        }

        bridge.triggerJSEvent("ixmevexPushAction", "window", pendingPushActionPayloadJson);
        pendingPushActionDispatchAttempts += 1;

        // Traced: the first send makes the count 1 and posts a retry. The eighth send makes it 8,
        // which clears the payload with no further post.
        if (pendingPushActionDispatchAttempts >= MAX_PUSH_ACTION_DISPATCH_ATTEMPTS) {
            pendingPushActionPayloadJson = null;
            pendingPushActionDispatchAttempts = 0;
            return;
        }

        // A new tap restarts the count, so the retry still queued from the previous payload is dropped.
        bridge.getWebView().removeCallbacks(pushActionRetry);
        bridge.getWebView().postDelayed(pushActionRetry, PUSH_ACTION_RETRY_DELAY_MS);
    }

    /**
     * Treats null and whitespace-only strings alike, so blank extras never appear as keys.
     */
    private static void putIfPresent(JSONObject payload, String key, String value) throws JSONException {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        payload.put(key, value);
    }

    private static void clearPushActionExtras(Intent intent) {
        intent.removeExtra(EXTRA_PUSH_TYPE);
        intent.removeExtra(EXTRA_CHAT_ID);
        intent.removeExtra(EXTRA_CALL_ID);
        intent.removeExtra(EXTRA_CALLER_NAME);
        intent.removeExtra(EXTRA_CALL_TYPE);
        intent.removeExtra(EXTRA_CALL_ACTION);
        intent.removeExtra(EXTRA_NOTIFICATION_ID);
    }

    /**
     * Runs only when a call action is present.
     */
    private void dismissIncomingCallPresentation(Intent intent) {
        String action = intent.getStringExtra(EXTRA_CALL_ACTION);
        if (action == null || action.trim().isEmpty()) {
            return;
        }

        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        // Zero is treated as "no id", matching the default used by getIntExtra.
        if (notificationId != 0) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }

        IncomingCallRingtonePlayer.stop();
    }
}
