/*
 * Marks an Android VpnService builder's network as not metered.
 */
package app.config;

import android.net.VpnService;

public abstract class VpnBuilderUtils {
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
