/*
 * Swallows every back press it receives, leaving the screen unchanged.
 */
package com.music.video.player.hdxo.activity

import androidx.activity.OnBackPressedCallback

class BackCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // ignoring
    }
}
