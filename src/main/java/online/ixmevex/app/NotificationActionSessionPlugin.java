/*
 * Keeps the server URL, the auth token and the latest pending push-action JSON in one private
 * SharedPreferences file. The web layer writes and clears these through the plugin methods. Native
 * code uses the static helpers, which need only a Context and no plugin instance. A stored action
 * replaces the previous one, and consumePendingAction removes it when read, so each payload is
 * handed out at most once.
 */
package online.ixmevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationActionSession")
public class NotificationActionSessionPlugin extends Plugin {
    /**
     * The plugin methods and the static helpers share this file name, so both read and write the
     * same store.
     */
    public static final String PREFS_NAME = "ixmevex_notification_action_session";
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_AUTH_TOKEN = "authToken";
    public static final String KEY_PENDING_PUSH_ACTION = "pendingPushAction";

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both values must be non-blank. They are trimmed before storing, and apply writes them
     * asynchronously.
     */
    @PluginMethod
    public void syncSession(PluginCall call) {
        String serverUrl = call.getString(KEY_SERVER_URL);
        String authToken = call.getString(KEY_AUTH_TOKEN);

        if (serverUrl == null || serverUrl.trim().isEmpty() || authToken == null || authToken.trim().isEmpty()) {
            call.reject("serverUrl and authToken are required");
            return;
        }

        getPrefs().edit()
            .putString(KEY_SERVER_URL, serverUrl.trim())
            .putString(KEY_AUTH_TOKEN, authToken.trim())
            .apply();

        call.resolve();
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        // The pending action is cleared together with the session, so it is not handed to a later
        // session.
        getPrefs().edit()
            .remove(KEY_SERVER_URL)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_PENDING_PUSH_ACTION)
            .apply();
        call.resolve();
    }

    /**
     * Reads and then removes the action, so a second call resolves with a null payload. A blank
     * stored string is also reported as null.
     */
    @PluginMethod
    public void consumePendingAction(PluginCall call) {
        SharedPreferences prefs = getPrefs();
        String payload = prefs.getString(KEY_PENDING_PUSH_ACTION, null);
        prefs.edit().remove(KEY_PENDING_PUSH_ACTION).apply();

        JSObject response = new JSObject();
        if (payload == null || payload.trim().isEmpty()) {
            response.put("payload", null);
        } else {
            response.put("payload", payload);
        }
        call.resolve(response);
    }

    /**
     * Keys that were never synced or were cleared are read with a default of null.
     */
    public static JSObject readSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSObject result = new JSObject();
        result.put(KEY_SERVER_URL, prefs.getString(KEY_SERVER_URL, null));
        result.put(KEY_AUTH_TOKEN, prefs.getString(KEY_AUTH_TOKEN, null));
        return result;
    }

    /**
     * Blank input is ignored and leaves any earlier action in place.
     */
    public static void storePendingAction(Context context, String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_PUSH_ACTION, payloadJson)
            .apply();
    }
}
