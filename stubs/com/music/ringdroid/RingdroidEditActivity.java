// Stands in for Ringdroid's ringtone editor (com.music.ringdroid.RingdroidEditActivity, not served by any registry): it only shows the file it was given in extra "file_name".
package com.music.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RingdroidEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView fileName = new TextView(this);
        fileName.setText(getIntent().getStringExtra("file_name"));
        setContentView(fileName);
    }
}
