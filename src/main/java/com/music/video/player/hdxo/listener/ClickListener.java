/*
 * Callback interface that reports a click as a single int position.
 */
package com.music.video.player.hdxo.listener;

public interface ClickListener {
    void onClick(int pos);
}
