/*
 * Opens the Audio466170 screen through Robolectric's whole start-up inside an AppHost. The host
 * then hands the started services their intents. The test prints the screen title, one line per
 * visible row and the player controls, followed by AudioService's state. It asserts nothing: the
 * printout shows what a first launch leaves on screen.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app in its host, Robolectric, as Android would, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class AppStart {
    private AppHost host;

    @Test
    public void start() throws Exception {
        host = new AppHost();
        // setup() runs the activity up to resumed and visible. The pump after it is needed because
        // services the screen starts do their work only when the host delivers their intents.
        Audio466170 screen = Robolectric.buildActivity(Audio466170.class).setup().get();
        host.pump();
        System.out.println(show(screen) + "\nplayer: " + host.audio.get().getState());
    }

    /** The title, the rows, and the player's controls: track title, times and play or pause. */
    static String show(Audio466170 screen) {
        StringBuilder text = new StringBuilder("== " + screen.getTitle() + " ==");
        RecyclerView rows = screen.findViewById(R.id.recycler);
        for (int n = 0; n < rows.getChildCount(); n++) {
            View row = rows.getChildAt(n);
            TextView title = row.findViewById(R.id.item_title);
            // ">" marks a row whose title carries a left compound drawable. The title is padded to
            // 12 characters so the descriptions line up.
            text.append(String.format("%n%s %-12s %s", title.getCompoundDrawables()[0] != null ? ">" : " ",
                title.getText(), ((TextView) row.findViewById(R.id.item_description)).getText()));
        }
        // A visible pause button means the player is playing, so the label reads "pause" then.
        return text.append(String.format("%n[%s] %s %s/%s", screen.findViewById(R.id.pause).isShown() ? "pause" : "play",
            text(screen, R.id.track_title), text(screen, R.id.time_current), text(screen, R.id.time_total))).toString();
    }

    private static CharSequence text(Audio466170 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    @After
    public void tearDown() {
        host.close();
    }
}
