// Stands in for com.bsoft.core.GiftDialog of the private ads/utility SDK (no registry serves it): the gift dialog only promotes ads, so it shows nothing.
package com.bsoft.core;

import androidx.fragment.app.FragmentManager;

public class GiftDialog {

    /**
     * The SDK's dialog lists advertised apps; with no ad network there is nothing to show.
     */
    public static void show(FragmentManager fragmentManager) {
    }
}
