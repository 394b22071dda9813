package com.music.video.player.hdxo.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.music.video.player.hdxo.R;

/**
 * The view binding of res/layout/activity_tutorial.xml, written by hand because no binding
 * generator runs in this build. The layout's root is the fragment container container_view.
 */
public final class ActivityTutorialBinding {
    private final FrameLayout rootView;

    private ActivityTutorialBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityTutorialBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's XML layout params are dropped. The cast fails
        // if the layout's root is not a FrameLayout.
        return new ActivityTutorialBinding((FrameLayout) inflater.inflate(R.layout.activity_tutorial, null, false));
    }
}
