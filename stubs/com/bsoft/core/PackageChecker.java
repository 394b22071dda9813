// Stands in for com.bsoft.core.PackageChecker of the private ads/utility SDK (no registry serves it): asks the PackageManager whether an app is installed.
package com.bsoft.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    /**
     * True when pkg is installed. On API 30+ the manifest must list pkg under queries.
     */
    public static boolean isInstalled(String pkg, Context context) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
