package online.ixmevex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity so that the bridge exposes "CallAudioRoute" to the web layer;
 * nothing calls a method of it yet.
 */
@CapacitorPlugin(name = "CallAudioRoute")
public class CallAudioRoutePlugin extends Plugin {}
