/*
 * Subclasses SwitchCompat without changing any behaviour; its single constructor takes the context
 * and attribute set that XML inflation passes.
 */
package com.music.video.player.hdxo.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch (VideoTimerDialog's btn_enable_timer).
 */
public class MySwitch extends SwitchCompat {
    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
