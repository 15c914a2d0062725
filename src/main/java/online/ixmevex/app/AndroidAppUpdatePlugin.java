package online.ixmevex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity so that the bridge exposes "AndroidAppUpdate" to the web layer;
 * nothing calls a method of it yet.
 */
@CapacitorPlugin(name = "AndroidAppUpdate")
public class AndroidAppUpdatePlugin extends Plugin {}
