// Stands in for com.bsoft.core.StoreUtils of the private ads/utility SDK (no registry serves it): opens an app's store page.
package com.bsoft.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class StoreUtils {

    /**
     * Opens the store app on the page of pkg; without a store app the page opens on the web.
     */
    public static void openStore(Activity activity, String pkg) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
