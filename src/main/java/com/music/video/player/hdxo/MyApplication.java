package com.music.video.player.hdxo;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bsoft.core.NativeAdLoader;
import com.bsoft.core.PackageChecker;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader the screens share, and decides once per start whether ads are shown.
 */
public class MyApplication extends Application {
    /**
     * The paid version; having it installed is the purchase that removes the ads.
     */
    private static final String PRO_PACKAGE = "com.music.video.player.hdxo.pro";

    /**
     * False unless the pro version is installed.
     */
    public static boolean adsDisabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The image loader must be initialised before any screen calls displayImage on it; the
        // album rows use this shared instance.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Read once per process start, so installing or removing the pro version only takes effect
        // after the app restarts.
        adsDisabled = PackageChecker.isInstalled(PRO_PACKAGE, this);
    }

    /**
     * Loads a native ad into container while shimmer shows a placeholder. Without an ad (none
     * loaded, or ads disabled) the shimmer stops and the container is hidden.
     */
    public static void showNativeAd(Fragment fragment, FrameLayout container, ShimmerFrameLayout shimmer) {
        // With ads disabled the loader is never built, so no ad request is made at all.
        if (adsDisabled) {
            shimmer.stopShimmer();
            container.setVisibility(View.GONE);
            return;
        }
        NativeAdLoader nativeAd = new NativeAdLoader.Builder(fragment.requireContext())
                .setAdContainer(container)
                .setLayoutId(R.layout.layout_ad_native)
                .setAdUnitId(fragment.getString(R.string.native_ad_id))
                .build();
        nativeAd.setAdListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdLoaded() {
                // On success the placeholder is replaced by the ad. On failure below, the shimmer
                // only stops and the container is hidden instead.
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailed(int errorCode) {
                shimmer.stopShimmer();
                container.setVisibility(View.GONE);
            }
        });
        // The listener is set before load() so that a quick result is not missed.
        nativeAd.load();
    }
}
