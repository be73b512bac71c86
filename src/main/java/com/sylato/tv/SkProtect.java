package com.sylato.tv;

import android.content.Context;
import android.widget.Toast;

/**
 * Closes the app when the device's traffic goes through an HTTP proxy, the way capture proxies
 * intercept it. Android publishes the proxy that is in force as the http.proxyHost property.
 */
public final class SkProtect {

    private static Context context;

    private SkProtect() {}

    public static void init(Context context) {
        SkProtect.context = context.getApplicationContext();
    }

    public static void CharlieProtect() {
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && !proxyHost.isEmpty()) {
            Toast.makeText(context, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_LONG).show();
            System.exit(0);
        }
    }
}
