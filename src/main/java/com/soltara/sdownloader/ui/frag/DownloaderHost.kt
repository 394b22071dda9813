package com.soltara.sdownloader.ui.frag

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.facebook.shimmer.ShimmerFrameLayout
import java.io.File

/**
 * The activity that hosts the download screens: it swaps their fragments, opens files and loads
 * the ads they show.
 */
interface DownloaderHost {
    /**
     * Replaces what the container shows. addToBackStack chooses whether Back brings the previous
     * fragment back.
     */
    fun replaceContainerFragment(fragment: Fragment, addToBackStack: Boolean)

    fun showDownloadOptions(addToBackStack: Boolean)

    /**
     * Adds frag on top of what the container already holds, rather than replacing it.
     */
    fun addContainerFragment(frag: Fragment, addToBackStack: Boolean)

    fun openFile(file: File)

    fun showAds(fragment: Fragment, viewAds: FrameLayout, shimmer: ShimmerFrameLayout)
}
