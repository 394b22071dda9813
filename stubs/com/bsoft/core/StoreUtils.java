// Stands in for com.bsoft.core.StoreUtils of the private ads/utility SDK (no registry serves it): opens an app's store page.
package com.bsoft.core;

import android.app.Activity;

import com.music.video.player.hdxo.media.AppUtils;

public class StoreUtils {

    /**
     * Opens the store app on the page of pkg, the same way as AppUtils.openAppPage.
     */
    public static void openStore(Activity activity, String pkg) {
        AppUtils.openAppPage(activity, pkg);
    }
}
