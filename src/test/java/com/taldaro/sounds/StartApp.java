/*
 * Launches MainActivity once under Robolectric with no assertions. It builds a main, search, share
 * or view intent from system properties and waits for results or a dialog, optionally scrolling
 * for the next page. It then prints the title, subtitle, attached row texts and any showing
 * dialog's texts, and draws the window into a PNG. A wait that times out after 15 seconds does not
 * fail; the run goes on and prints whatever is on screen.
 */
package com.taldaro.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command: MainActivity in Robolectric with the stand-in server running. Input:
 * -Dquery=TEXT (a search), -Dshare=TEXT (text shared to the app), -Dlink=URL (a link opened with
 * the app), -Dscroll=true (scroll to the end of the results), -Dbehind=true (begin behind the
 * licence check, as the tests do). Prints the screen's texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        // Without -Dbehind the app starts from TestSupport.host() rather than from behindCheck().
        if (Boolean.getBoolean("behind")) TestSupport.behindCheck();
        else TestSupport.host();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // When several of query, share and link are given, each later check overwrites the intent,
        // so link wins over share and share over query.
        if (System.getProperty("query") != null)
            intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, System.getProperty("query"));
        if (System.getProperty("share") != null)
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("share"));
        if (System.getProperty("link") != null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        // Either rows or a dialog ends the wait, since a start that fails or shows a notice may
        // never fill the list.
        settle(() -> results.getAdapter().getItemCount() > 0 || ShadowDialog.getLatestDialog() != null);
        if (Boolean.getBoolean("scroll")) {
            // The count before scrolling is kept so the wait ends once any further row has been
            // appended.
            int shown = results.getAdapter().getItemCount();
            results.scrollToPosition(shown - 1);
            results.scrollBy(0, 10000);
            settle(() -> results.getAdapter().getItemCount() > shown);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " | " + activity.getSupportActionBar().getSubtitle());
        print("results", results);
        print("downloads", activity.findViewById(R.id.theirresonategiraffes));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            texts(dialog.getWindow().getDecorView(), new StringBuilder(), true);
        }
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if target/ does not exist; try-with-resources closes the stream
        // either way.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    /**
     * Polls in 50 ms idle steps until the condition holds or 15 s pass, then idles another 500 ms
     * either way; a timeout is not treated as an error.
     */
    private static void settle(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) TestSupport.idle(50);
        TestSupport.idle(500);
    }

    private static void print(String name, RecyclerView list) {
        // The header shows the adapter's total, but the loop prints only rows attached as
        // children, which is fewer once the list is longer than the screen.
        System.out.println("== " + name + " (" + list.getAdapter().getItemCount() + " rows)");
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row, false);
            System.out.println(row.toString().trim());
        }
    }

    /**
     * Walks the view tree depth-first and skips any view that is not VISIBLE, along with its whole
     * subtree. It collects non-empty TextView texts separated by " | " and, when lines is set,
     * also prints each one on its own line.
     */
    private static void texts(View view, StringBuilder out, boolean lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
            if (lines) System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out, lines);
    }
}
