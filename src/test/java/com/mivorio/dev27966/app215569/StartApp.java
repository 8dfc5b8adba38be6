/*
 * Prints a text picture of one launched screen: its title, each row of its list with the current
 * row marked, and the state of its player controls, then draws the window into a PNG. After each
 * step it idles the main looper for one frame, so posted layout and binding work has run before
 * views are read.
 */
package com.mivorio.dev27966.app215569;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: the package's launcher entry (the first,
 * or the one named by -Dscreen=Audio209xx) with its services, then prints what the screen shows and
 * saves a picture of it as target/screen-&lt;name&gt;.png. Its name keeps it out of the normal test run:
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio20965]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * One frame of main looper time, run after launching and after each scroll.
     */
    private static final Duration FRAME = Duration.ofMillis(20);

    @Test
    public void start() throws Exception {
        Activity screen = new AppHost().launch(System.getProperty("screen")).get();
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        String name = screen.getClass().getSimpleName();
        System.out.println("Screen " + name + ": " + screen.getTitle());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A list with no adapter prints zero rows.
        int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
        System.out.println("Rows (" + count + "; > marks the current one):");
        for (int i = 0; i < count; i++) {
            // A RecyclerView binds only rows near the visible area, so each row is scrolled to and
            // laid out before its view holder is looked up.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            View marker = row.findViewById(R.id.row_marker);
            // The marker view, when present and visible, flags the current row with ">".
            System.out.println((marker != null && marker.getVisibility() == View.VISIBLE ? "  > " : "    ") + texts(row));
        }
        // Scrolls back to the top so the picture shows the list from its first row.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The shuffle and repeat modes come from the screen's saved preferences; a key that was
        // never set prints as SEQUENTIAL or OFF.
        SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev27966.app215569.AudioActivity", 0);
        System.out.println("Controls: title \"" + texts(screen.findViewById(R.id.track_title)) + "\", time "
                + texts(screen.findViewById(R.id.time_current)) + " of " + texts(screen.findViewById(R.id.time_total))
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled")
                + ", " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " button shown"
                + ", shuffle " + modes.getString("PLAYLIST_MODE", "SEQUENTIAL")
                + ", repeat " + modes.getString("REPEAT_MODE", "OFF"));

        View window = screen.getWindow().getDecorView();
        // The picture takes the size of the decor view after layout.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/screen-" + name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }

    /** the shown texts in the view and its children, joined with " | " */
    private static String texts(View view) {
        // Invisible and gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, or any subclass such as a Button, gives its own text without looking
        // further.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        // A group joins its children's non-empty texts with " | "; any other kind of view gives
        // "".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    joined.append(joined.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return joined.toString();
    }
}
