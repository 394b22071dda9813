// Stands in for com.bsoft.core.AdManager of the private ads/utility SDK (no registry serves it): no ad network, so no native ads.
package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the native ads the lists mix into their rows. Without an ad network the list stays empty,
 * and it is never null because the adapters call isEmpty() on it.
 */
public class AdManager {
    private static AdManager instance;
    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }
}
