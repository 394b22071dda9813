/*
 * Single-method callback that receives an int position; it has the same shape as ClickListener but
 * is a separate type.
 */
package com.music.video.player.hdxo.listener;

public interface ItemClickListener {
    void onItemClick(int pos);
}
