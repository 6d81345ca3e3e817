/*
 * Opens every screen listed in ScreenJobsTest.SCREENS through one AppHost, waits until its list
 * shows rows, prints a text picture of it and draws its whole window into a PNG named after the
 * screen class. All screens stay open until tearDown, because AppHost only destroys the screens it
 * started in close(). Native graphics mode makes the Canvas draw real pixels into the bitmap.
 */
package com.valvotia.nellakharismakemarin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): opens each screen as the launcher does, prints what it shows and
 * writes a screenshot to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * JUnit builds a new instance for each test method, so every run gets a fresh host whose
     * constructor registers the asset sounds with the media shadows.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Pauses, stops and destroys all the screens the loop opened, in the order they were
        // started.
        host.close();
    }

    @Test
    public void start() throws IOException {
        for (Class<? extends Activity> screen : ScreenJobsTest.SCREENS) {
            Activity activity = host.start(screen).get();
            // waitFor gives up after ten seconds and returns false without failing the test, so a
            // screen whose list stays empty is still described and captured.
            host.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
            System.out.println(describe(activity));
            View decor = activity.getWindow().getDecorView();
            // setup() has already laid out the decor view, so its size fixes the bitmap size; a
            // zero width or height makes createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory; mkdirs() returns false when the
            // folder already exists, and that result is ignored.
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file name is the screen's simple class name, so each run overwrites the previous
            // picture of the same screen.
            try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** What a screen shows: its title, its rows and its control bar. */
    static String describe(Activity activity) {
        // The first line holds the screen title, for example "== Title".
        StringBuilder text = new StringBuilder("== " + activity.getTitle() + "\n");
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are read, not every item of its
        // adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // " > " marks the row whose now-playing marker is visible; three spaces keep the other
            // titles in line with it.
            text.append(row.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText());
            CharSequence state = ((TextView) row.findViewById(R.id.row_cache_state)).getText();
            // An empty cache state adds nothing, so a row reads "   Title" or "   Title  [state]".
            if (state.length() > 0) text.append("  [").append(state).append("]");
            text.append("\n");
        }
        // The last line shows the control bar: track title, current and total time, then a tag for
        // each of play and pause that is visible.
        text.append("   ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "")
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause]" : "")
                .append("\n");
        return text.toString();
    }
}
