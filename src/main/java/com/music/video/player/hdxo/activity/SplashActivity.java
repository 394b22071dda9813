package com.music.video.player.hdxo.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry. It opens MainActivity with the action it was started with, so the widget's
 * "action_expanded_panel" reaches MainActivity and opens the player panel, then closes itself.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // Only the action is passed on, not the extras. A null action reaches MainActivity as a
        // normal launch.
        intent.setAction(getIntent().getAction());
        startActivity(intent);
        // Finished so that back from MainActivity does not return here.
        finish();
    }
}
