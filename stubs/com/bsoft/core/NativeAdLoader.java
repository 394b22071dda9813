// Stands in for com.bsoft.core.NativeAdLoader of the private ads/utility SDK (no registry serves it): no ad network, so every load fails with "no fill".
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;

/**
 * Loads one native ad into a container. With no ad network, load() reports onAdFailed and leaves
 * the container as it is; the Builder's settings (container, ad layout, ad unit) go unused.
 */
public class NativeAdLoader {
    private AdListener adListener;

    private NativeAdLoader() {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        adListener.onAdFailed(AdRequest.ERROR_CODE_NO_FILL);
    }

    public interface AdListener {
        void onAdLoaded();

        void onAdFailed(int errorCode);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setAdContainer(FrameLayout adContainer) {
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }
}
