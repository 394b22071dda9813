/*
 * A manual run, not an assertion test. It indexes the media files of a chosen folder, starts the
 * app from the launcher intent and lets the lists load. It then lays the window out at the
 * configured 360 by 640 dp screen and prints the activity, toolbar titles, tab texts and the texts
 * of visible rows. Finally it draws the screen into a PNG, with native graphics mode giving real
 * pixels. Without media.dir naming a folder, it still starts the app on an empty library.
 */
package com.music.video.player.hdxo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.music.video.player.hdxo.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way the launcher does, on the audio and video files of the folder named by
 * -Dmedia.dir, prints what the screen shows and writes target/start.png:
 * mvn -B -ntp -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmedia.dir=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** No decoder runs under Robolectric, so every file is taken to last three minutes. */
    private static final int DURATION_MS = 180_000;

    @Test
    public void start() throws Exception {
        MediaFixture.install();
        // When media.dir is unset, the default names no directory and indexing is skipped.
        String dir = System.getProperty("media.dir", "");
        if (new File(dir).isDirectory()) {
            int count = MediaFixture.indexFolder(RuntimeEnvironment.getApplication(), new File(dir), DURATION_MS);
            System.out.println("Indexed " + count + " media files of " + dir);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class to build comes from the splash's forwarded intent rather than a fixed name, so
        // the run follows wherever the splash leads.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Fifty rounds of idling with 20 ms sleeps give the background loaders about one second of
        // real time to post their results.
        for (int i = 0; i < 50; i++) { // the lists load on background threads
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = main.getWindow().getDecorView();
        // At xhdpi, twice the dp count, the screen is 720 by 1280 pixels. The decor view is
        // measured exactly to that and laid out by hand, because nothing draws frames here.
        int w = root.getResources().getDisplayMetrics().widthPixels, h = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + main.getClass().getSimpleName());
        for (View v : shown(root, Toolbar.class)) System.out.println("Toolbar: " + ((Toolbar) v).getTitle());
        for (View v : shown(root, TabLayout.class)) {
            TabLayout tabs = (TabLayout) v;
            StringBuilder line = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // The selected tab is printed in brackets, as in "Tabs: [All songs] Albums".
                line.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : "");
            }
            System.out.println(line);
        }
        // Each child of a visible list is one row. Its shown TextViews are joined with " | " in
        // depth-first order.
        for (View list : shown(root, RecyclerView.class)) {
            ViewGroup rows = (ViewGroup) list;
            for (int i = 0; i < rows.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                for (View t : shown(rows.getChildAt(i), TextView.class)) texts.add(((TextView) t).getText().toString());
                System.out.println("Row: " + String.join(" | ", texts));
            }
        }

        // The bitmap covers the whole screen. PNG is lossless, so the quality argument of 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /** The views of the given type under view that are on screen (shown, not scrolled off to the side). */
    private static List<View> shown(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A hidden or zero-width view is skipped together with its subtree. So is a view that
        // starts at or past the right edge or ends at or before the left. At 720 pixels wide, a
        // pager page at x = 720 is left out, and only the current page is reported.
        if (!view.isShown() || view.getWidth() == 0 || at[0] >= view.getResources().getDisplayMetrics().widthPixels
                || at[0] + view.getWidth() <= 0) {
            return found;
        }
        // Matches come out parent before children, in child order, which fixes the printed order.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shown(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
