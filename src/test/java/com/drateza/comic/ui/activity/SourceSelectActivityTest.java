/*
 * Tests the first-run source picker. It lists sources grouped under language headings and opens a
 * source's site from its link. It ignores taps on headings, and on a pick it saves the choice,
 * starts the main screen and finishes. A second launch then forwards straight to the main screen
 * without extras.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceSelectActivityTest extends AppTestBase {

    /** The first run lists the sources; a pick opens the main screen and later launches go straight there. */
    @Test
    public void pickSourceThenLaterLaunchGoesToMain() {
        SourceSelectActivity activity = Robolectric.buildActivity(SourceSelectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        layout(list);
        // header, 3 language headings, 7 sources
        assertEquals(11, count(list));
        // Position 1 is the first language heading.
        assertEquals("English", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());
        android.view.View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("MangaReader", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The rating allows a 0.05 tolerance for float rounding.
        assertEquals(4.6f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0.05f);

        // the link child opens the site
        row.findViewById(R.id.link).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.mangareader.net", site.getDataString());

        // a heading ignores taps
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a heading starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        row.performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The pick is stored, so later launches skip the list.
        assertTrue(PreferenceManagerWrapper.instance(RuntimeEnvironment.getApplication()).sourceChoosed());

        SourceSelectActivity again = Robolectric.buildActivity(SourceSelectActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The forwarding intent carries no extras.
        assertNull(next.getExtras());
        // The second launch also finishes itself after forwarding.
        assertTrue(again.isFinishing());
    }
}
