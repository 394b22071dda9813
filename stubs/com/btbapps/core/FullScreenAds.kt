// Stands in for com.btbapps.core.FullScreenAds of the private btbapps SDK (no registry serves it): with no ad network, no full-screen ad is shown.
package com.btbapps.core

import android.app.Activity

object FullScreenAds {
    @JvmStatic
    fun show(activity: Activity) {
    }
}
