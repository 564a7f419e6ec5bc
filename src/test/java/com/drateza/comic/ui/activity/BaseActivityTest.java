/*
 * Exercises behaviour shared by the app's activities: the ad banner and interstitials, the
 * feedback mail from the toolbar menu, and event tracking. Results are checked through
 * Robolectric's captured log (logged), through started-activity intents and through views. main
 * starts MainActivity with the location prompt off and the legal agreement stored. Some tests
 * reset ad SDK singletons or fields by hand to mimic a newly started process.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;

import ai.brireno.medialabads.AdSize;
import ai.brireno.medialabads.Ana;
import ai.brireno.medialabads.BrireNoConfiguration;
import ai.brireno.medialabads.BrireNoSingletonBanner;
import ai.brireno.medialabads.CoordinatedBrireNoAdView;

import com.drateza.comic.AppTestBase;
import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.analytics.Tracking;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.medialib.BrireNoInterstitials;
import com.drateza.comic.model.Comic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True when any log line under the tag contains the text; the ad SDK and the trackers are
     * checked only through what they log.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private MainActivity main() {
        // Both preferences are stored before the build, so MainActivity is created with them
        // already in place.
        PreferenceManagerWrapper.instance(app).setShowLocationPrompt(false);
        PreferenceManagerWrapper.instance(app).setAgreeWithLegal(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The banner_container view runs the coordinated banner; opening a chapter asks for an interstitial. */
    @Test
    public void bannerAndInterstitial() {
        // Destroying the interstitial singleton makes the next activity load a new interstitial,
        // which logs "interstitial loaded".
        BrireNoInterstitials.getInstance().destroy(); // as in a fresh process
        MainActivity main = main();
        BrireNoSingletonBanner banner = main.findViewById(R.id.banner_container);
        CoordinatedBrireNoAdView coordinated = (CoordinatedBrireNoAdView) banner.getChildAt(0);
        // The banner counts as filled once the coordinated view has a child.
        waitFor(() -> coordinated.getChildCount() > 0);
        assertTrue(logged("BrireNoInterstitialAd", "interstitial loaded"));

        // the first-run screen goes without the ad wrapper
        assertNull(Robolectric.buildActivity(SourceSelectActivity.class).setup().get().findViewById(R.id.banner_container));

        // a downloaded chapter opened from its task screen
        TaskManager.getInstance().insertInTx(Collections.singletonList(new Task(null, 1, 1, "PaperLeaf", 1, "1",
                "Chapter 1", null, 2, 2, 0, new Date(), new Date())));
        Comic comic = new Comic();
        comic.comicId = 1;
        comic.name = "Moonlit Blade";
        // The task screen for comic 1 lists the task inserted above.
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, new Intent().putExtra("COMIC", comic)).setup().get();
        RecyclerView list = tasks.findViewById(R.id.recycler);
        waitFor(() -> count(list) > 0);
        layout(list);
        // Tapping the task opens its chapter, which first shows an interstitial and then starts
        // the reader.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> logged("BrireNoInterstitialAd", "interstitial shown"));
        // The reader class expected is whatever readerMode returns.
        assertEquals(ReaderActivity.readerMode().getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
    }

    /** A banner paused and resumed before the ad SDK is up loads once it is; a load without the timer is reported. */
    @Test
    public void bannerResumedEarlyAndUntimedLoad() {
        List<Boolean> results = new ArrayList<>();
        // The listener records each load result, so the waits below can check that a successful
        // load was reported.
        BrireNoConfiguration config = new BrireNoConfiguration.Builder("banner", AdSize.BANNER).build(app);
        config.setBannerAdListener(results::add);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the SDK's initialized flag means the banner is created, paused and resumed
        // before the SDK is ready.
        ReflectionHelpers.setField(Ana.getInstance(), "initialized", false); // as in a fresh process
        CoordinatedBrireNoAdView timed = new CoordinatedBrireNoAdView(activity);
        timed.initialize(config);
        timed.pause();
        timed.resume(true);
        // The argument true is the timed load.
        timed.loadAd(true);
        waitFor(() -> results.contains(true)); // told when the second ad replaces the first

        results.clear();
        CoordinatedBrireNoAdView untimed = new CoordinatedBrireNoAdView(activity);
        untimed.initialize(config);
        // The argument false loads without the timer; the load must still reach the listener.
        untimed.loadAd(false);
        waitFor(() -> results.contains(true));
    }

    /**
     * Runs the toolbar menu action with this id, checks that a chooser was started, and returns
     * the mail intent wrapped inside it.
     */
    private static Intent sendFeedback(SourceSelectActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(12312312, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The feedback menu item sends a mail with the device details and a screenshot. */
    @Test
    public void feedbackMail() throws Exception {
        SourceSelectActivity activity = Robolectric.buildActivity(SourceSelectActivity.class).setup().get();
        // Idling first lets the screen finish work posted during setup before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = sendFeedback(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text carries the app's uid after "ID: ".
        assertTrue(text.contains("ID: " + ComicApplication.getUid()));
        assertTrue(text.contains("Language: Auto - English"));
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mangalife.mangamaster.fileprovider", screenshot.getAuthority());
        // The screenshot named by the stream URI must exist in the app's screenshot folder and be
        // non-empty.
        assertTrue(new File(app.getDir("MangaSupportScreenshots", 0), screenshot.getLastPathSegment()).length() > 0);

        // a stored language is named; each mail holds one block of details
        PreferenceManagerWrapper.instance(app).putString("PREF_LANGUAGE", "pt");
        // A second send from the same activity builds a new mail.
        text = sendFeedback(activity).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Language: Portuguese"));
        // Equal first and last positions mean "ID: " occurs exactly once.
        assertEquals(text.indexOf("ID: "), text.lastIndexOf("ID: "));
    }

    /** Events reach the event tracker the app started; before init, Firebase Analytics. */
    @Test
    public void analyticsEvents() throws Exception {
        ((NavigationView) main().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.category, 0);
        // The navigation item's event reaches the tracker the running app set up.
        assertTrue(logged("WhisperEventTracker", "trackEventWeaverOnly Category"));

        // A tracker built through its private constructor has not been initialized, so its events
        // go the other way.
        Constructor<EventTracker> fresh = EventTracker.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        fresh.newInstance().trackEvent(Tracking.Events.LIKE_FB_PAGE, new Pair<>("object type", "App"));
        // The space in the parameter name becomes an underscore in the logged event bundle.
        assertTrue(logged("FirebaseAnalytics", "logEvent like_our_fb_page Bundle[{object_type=App}]"));
    }
}
