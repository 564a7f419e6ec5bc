/*
 * Robolectric tests of the main screen: the start-up dialogs and the preferences they record, the
 * drawer items and back handling, and the header image picked, cropped and saved. They also cover
 * the fab that reopens the newest history, actions carried in push messages, and ad removal after
 * a purchase. main pre-answers the location prompt and disclaimer so most tests start with no
 * dialog, and showing and dialog find open support alert dialogs by message text. click idles the
 * main looper so the button's work finishes, and tracked searches the event log. State is shared
 * through the preferences wrapper, HistoryManager, BillingClient's test purchases and RxBus.
 */
package com.drateza.comic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.drateza.comic.AppTestBase;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.Utils;
import com.drateza.comic.core.AdManager;
import com.drateza.comic.dao.History;
import com.drateza.comic.manager.HistoryManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.rx.RxBus;
import com.drateza.comic.service.FirebaseService;
import com.drateza.comic.ui.adapter.HomePageAdapter;
import com.google.firebase.messaging.RemoteMessage;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The test application, used for preferences, strings, permissions and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceManagerWrapper prefs() {
        return PreferenceManagerWrapper.instance(app);
    }

    /** The main screen with the start-up dialogs already answered. */
    private ActivityController<MainActivity> main(Intent intent) {
        // Both stored answers keep the location prompt and the legal disclaimer from showing when
        // setup reaches resume.
        prefs().setShowLocationPrompt(false);
        prefs().setAgreeWithLegal(true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static List<AlertDialog> showing() {
        List<AlertDialog> dialogs = new ArrayList<>();
        // Only support-library alert dialogs still showing are kept; a framework
        // android.app.AlertDialog is a different class and is left out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) dialogs.add((AlertDialog) dialog);
        }
        return dialogs;
    }

    private AlertDialog dialog(int message) {
        for (AlertDialog dialog : showing()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // Matches the whole message against the string resource; a dialog without a message
            // view is skipped.
            if (text != null && text.getText().toString().equals(app.getString(message))) return dialog;
        }
        // Fails with the expected text when no open dialog has it.
        throw new AssertionError("no dialog " + app.getString(message));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, such as dismissal and follow-up dialogs, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run, which is driven by drawing. */
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms give one second of looper time; computeScroll advances the drawer's
        // scroller at each step, since no drawing pass does it here.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private static boolean tracked(String event) {
        // Matches by substring on each message logged under that tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WhisperEventTracker")) {
            if (item.msg.contains(event)) return true;
        }
        return false;
    }

    /** Location prompt granted, then the disclaimer agreed; the next start asks neither. */
    @Test
    public void startupDialogsGrantAndAgree() {
        // The count is already 1 before this screen is built, which is below the rate prompt's
        // threshold.
        assertEquals(1, prefs().launchTimes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the location prompt is open at first; the disclaimer shows after it is answered.
        assertEquals(1, showing().size());
        click(dialog(R.string.prompt_permissions), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The prompt flag is cleared as soon as the prompt is answered, before any permission
        // result.
        assertFalse(prefs().shouldShowLocationPrompt());

        // The permissions are granted on the app before the result is delivered, so the location
        // lookup it triggers finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(tracked("Location Permission Granted"));
        // the last location is asked of Play services, which this host lacks: it answers with its own dialog
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        // showing ignores this framework dialog, which is why the later check for no open dialogs
        // still passes.
        assertTrue(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Google Play services"));

        click(dialog(R.string.legal_disclaimer), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().agreeWithLegal());
        assertTrue(showing().isEmpty());
        assertFalse(activity.isFinishing());

        // A second screen, built after both answers are stored, shows no dialog at all.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(showing().isEmpty());
    }

    /** Denial tracked; rate prompt after 9 launches; a dismissed disclaimer closes the app. */
    @Test
    public void startupDialogsDenyRateAndDismiss() {
        // With the launch count at 10 both the location prompt and the rate prompt are open, so
        // showing has two.
        prefs().setLaunchTime(10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, showing().size());
        click(dialog(R.string.prompt_permissions), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(tracked("Location Permission Denied"));
        // A denial requests no permission but still clears the prompt flag.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(prefs().shouldShowLocationPrompt());

        click(dialog(R.string.feedback_msg_tips), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().isLeadToComment());
        // Accepting the rate prompt resets the launch count to 0 and opens the store page for this
        // package.
        assertEquals(0, prefs().launchTimes());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // Cancelling rather than pressing a button leaves the disclaimer unagreed, and that
        // finishes the screen.
        dialog(R.string.legal_disclaimer).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().agreeWithLegal());
        assertTrue(activity.isFinishing());
    }

    /** Share, Facebook page, version, no filter item or end drawer, and double back to exit. */
    @Test
    public void drawerMenuAndDoubleBack() {
        MainActivity activity = main(null).get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("1.0", nav.getMenu().findItem(R.id.build_version).getTitle().toString());

        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // The started intent is a chooser; the share itself sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        nav.getMenu().performIdentifierAction(R.id.facebook, 0);
        assertEquals(Utils.getFacebookPageURL(app), shadowOf(activity).getNextStartedActivity().getDataString());

        // No filter item and no end drawer.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The two children are the content and the start drawer, so no end drawer exists.
        assertEquals(2, drawer.getChildCount());

        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back while the drawer is open only closes it, with no exit toast.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        // The first back with the drawer closed only shows the toast; the second one finishes.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The header asks for storage access, then picks an image, crops it, saves and shows it. */
    @Test
    public void customHeaderImage() throws Exception {
        MainActivity activity = main(null).get();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        header.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the storage permission the tap asks for it instead of picking.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        header.performClick();
        // With the permission granted, the tap starts a chooser for result that holds the
        // ACTION_GET_CONTENT intent.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());

        // A real PNG is written so the picked file can be read.
        File image = png(new File(app.getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No crop screen runs here, so the test writes the cropped image at the output path
        // itself.
        png(new File(output.getPath()));

        Drawable before = header.getBackground();
        // The result stores the output path as the custom header and replaces the header
        // background later, hence the wait for a new drawable.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(output.getPath(), prefs().getCustomHead());
        waitFor(() -> header.getBackground() != before);
    }

    /** Crop errors toast crop_failed, an unreadable saved header toasts custom_failed. */
    @Test
    public void customHeaderErrors() {
        // The stored header points at a file that does not exist, so loading it at start must
        // toast custom_failed.
        prefs().setCustomHead(new File(app.getCacheDir(), "gone.png").getPath());
        MainActivity activity = main(null).get();
        waitFor(() -> app.getString(R.string.custom_failed).equals(ShadowToast.getTextOfLatestToast()));

        activity.onActivityResult(UCrop.REQUEST_CROP, UCrop.RESULT_ERROR, new Intent());
        assertEquals(app.getString(R.string.crop_failed), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees a toast from the second call, not the first.
        ShadowToast.reset();
        // RESULT_OK without an output URI also ends in crop_failed.
        activity.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.crop_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The fab opens the comic read last, or says there is no history. */
    @Test
    public void fabTimeVisit() {
        MainActivity activity = main(null).get();
        ImageView fab = activity.findViewById(R.id.fab);
        assertNotNull(fab.getDrawable());
        fab.performClick();
        // With no history rows the tap only toasts and starts nothing.
        assertEquals(app.getString(R.string.has_no_history), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Update times 200 and 100: this first row has the later one, so it is the comic opened
        // even though it was inserted first.
        HistoryManager.getInstance().insert(new History(null, 2, null, null, "Harbor Cats", null, null, 1, null, 0f, null, null, null, 200L));
        HistoryManager.getInstance().insert(new History(null, 1, null, null, "Moonlit Blade", null, null, 1, null, 0f, null, "a,b", null, 100L));
        fab.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Harbor Cats", ((Comic) detail.getSerializableExtra("Comic")).name);
    }

    /** A push's notification opens the launcher, which passes "data" to the main screen's action. */
    @Test
    public void pushNotificationOpensItsAction() {
        // Set so the launcher passes the intent on to the main screen, as asserted below.
        prefs().setSourceChoosed(true);
        // Action 2 with a url ends in the in-app web view with that url.
        String data = "{\"action\":2,\"title\":\"News\",\"msg\":\"Read it\",\"url\":\"https://example.com/news\"}";
        Robolectric.setupService(FirebaseService.class).onMessageReceived(new RemoteMessage.Builder("app").addData("data", data).build());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent opens the launcher, not the main screen.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SourceSelectActivity.class.getName(), opened.getComponent().getClassName());

        SourceSelectActivity launcher = Robolectric.buildActivity(SourceSelectActivity.class, opened).setup().get();
        Intent toMain = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The JSON is passed on unchanged under the same data key.
        assertEquals(data, toMain.getStringExtra("data"));

        MainActivity activity = main(toMain).get();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/news", web.getStringExtra("Url"));
    }

    /** Action 1 opens the browser, 3 the detail; 3 without a comic or bad JSON, nothing. */
    @Test
    public void pushActionsBrowserAndComic() {
        // Action 1 hands the url to an ACTION_VIEW intent.
        Intent browser = shadowOf(main(new Intent().putExtra("data", "{\"action\":1,\"url\":\"https://example.com/a\"}")).get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a", browser.getDataString());

        Intent detail = shadowOf(main(new Intent().putExtra("data", "{\"action\":3,\"comic\":{\"comicId\":3,\"name\":\"Iron Orchard\"}}")).get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, ((Comic) detail.getSerializableExtra("Comic")).comicId);

        // Action 3 without a comic and text that is not JSON both start nothing, and building the
        // screen must not throw.
        assertNull(shadowOf(main(new Intent().putExtra("data", "{\"action\":3}")).get()).getNextStartedActivity());
        assertNull(shadowOf(main(new Intent().putExtra("data", "{not json")).get()).getNextStartedActivity());
    }

    private static int adRows(RecyclerView feed) {
        int ads = 0;
        for (int i = 0; i < count(feed); i++) {
            // Counts rows whose item type is 3, the rows the purchase is expected to remove.
            if (((HomePageAdapter) feed.getAdapter()).getItem(i).getItemType() == 3) ads++;
        }
        return ads;
    }

    /** Unpaid keeps the feed's ads; a purchase stores the block code and RxEvent 133 removes them. */
    @Test
    public void purchaseRemovesAds() {
        ActivityController<MainActivity> controller = main(null);
        RecyclerView feed = controller.get().findViewById(R.id.recyclerview);
        waitFor(() -> adRows(feed) > 0);
        assertEquals("", prefs().getAdBlockCode());
        // A one-element array lets the lambda record the event, since a local boolean could not be
        // assigned inside it.
        boolean[] blocked = new boolean[1];
        Subscription probe = RxBus.getInstance().toObservable(133).subscribe(event -> blocked[0] = true);
        try {
            // A purchase in state 1 neither grants VIP nor posts the event; the pause and resume
            // make the screen read the purchases again.
            BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"t1\",\"purchaseState\":1}", ""));
            controller.pause().resume();
            assertFalse(AdManager.isVip());
            assertFalse(blocked[0]);

            // A purchase in state 0 stores Utils.blockCode(app) as the block code, sets VIP and
            // posts event 133.
            BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"t2\",\"purchaseState\":0}", ""));
            controller.pause().resume();
            assertEquals(Utils.blockCode(app), prefs().getAdBlockCode());
            assertTrue(AdManager.isVip());
            assertTrue(blocked[0]);
            // The ad rows go later than the event, so the looper is idled before they are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, adRows(feed));
        } finally {
            // Runs even when an assertion fails, so the test purchases and the subscription do not
            // carry over into later tests.
            BillingClient.clearTestPurchases();
            probe.unsubscribe();
        }
        // With the purchases cleared, the next resume drops VIP again.
        controller.pause().resume();
        assertFalse(AdManager.isVip());
    }

    private static File png(File file) throws Exception {
        // Creates missing parent folders, which the crop output path may need.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 20 bitmap; PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
