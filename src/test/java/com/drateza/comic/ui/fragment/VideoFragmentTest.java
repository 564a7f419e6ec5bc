/*
 * Builds DetailActivity for one comic, selects its second tab and finds the VideoFragment among
 * the activity's fragments. Once the search for the comic's name returns its single video, a tap
 * starts YoutubePlayerActivity with the video id. The player, built from that intent, then loads
 * the YouTube embed link with autoplay.
 */
package com.drateza.comic.ui.fragment;

import static com.drateza.comic.ui.fragment.FeatureFragmentTest.nextStarted;
import static com.drateza.comic.ui.fragment.FeatureFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.activity.DetailActivity;
import com.drateza.comic.ui.activity.YoutubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest extends AppTestBase {

    /** The videos tab lists the videos found for the comic's name; a tap plays one. */
    @Test
    public void videosTabFindsVideosAndPlaysOne() {
        Comic comic = new Comic();
        comic.comicId = 3;
        comic.name = "Iron Orchard";
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("Comic", comic))
                .setup().get();
        ((TabLayout) detail.findViewById(R.id.tab)).getTabAt(1).select();
        VideoFragment videos = null;
        // The loop keeps the last VideoFragment it finds among the activity's fragments.
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoFragment) {
                videos = (VideoFragment) fragment;
            }
        }
        // The copy is effectively final, so the lambda below can use it.
        VideoFragment fragment = videos;
        waitFor(() -> count(fragment.recyclerView) > 0);
        assertEquals(1, count(fragment.recyclerView));

        row(fragment.recyclerView, 0).performClick();
        Intent play = nextStarted(YoutubePlayerActivity.class.getName());
        assertEquals("iorchard001", play.getStringExtra("VIDEO_ID"));
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, play).setup().get();
        WebView web = player.findViewById(R.id.web_view);
        // The shadow WebView records the last URL loaded, here the embed link built from the video
        // id.
        assertEquals("https://www.youtube.com/embed/iorchard001?autoplay=1", shadowOf(web).getLastLoadedUrl());
    }
}
