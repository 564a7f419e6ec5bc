/*
 * Hosts the home screen: a navigation drawer whose items swap comic-list fragments into the
 * content area or open other screens, and a drawer header whose background the user can pick from
 * the gallery and crop. On creation it registers a billing listener that turns purchase results
 * into a stored ad-block code, may ask for an app rating, acts on a push payload carried in the
 * launching intent, and starts a chain that runs the location prompt before the legal disclaimer.
 * Tags come from either a presenter load or a saved preference string and end up in Constant.tags.
 * Picked images go to cropping, and the cropped path is saved so setupViews restores the header on
 * later launches.
 */
package com.drateza.comic.ui.activity;

import ai.brireno.medialabads.BrireNoSingletonBanner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.Constant;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.Utils;
import com.drateza.comic.core.AdManager;
import com.drateza.comic.core.BillingManager;
import com.drateza.comic.log.Logger;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.medialib.BrireNoInterstitials;
import com.drateza.comic.model.CustomAction;
import com.drateza.comic.model.Order;
import com.drateza.comic.model.Tag;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.MainPresenter;
import com.drateza.comic.rx.RxBus;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.ui.fragment.AllFragment;
import com.drateza.comic.ui.fragment.CategoryFragment;
import com.drateza.comic.ui.fragment.FeatureFragment;
import com.drateza.comic.ui.fragment.LatestUpdatesFragment;
import com.drateza.comic.ui.iview.IMainView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        IMainView, OnSuccessListener<Location>, InterstitialListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the image chooser; onActivityResult uses it to tell a gallery pick apart
     * from a crop result.
     */
    private static final int galleryRequestCode = 1;
    /**
     * Request code for the location permission request; onRequestPermissionsResult only acts on
     * results carrying this code.
     */
    private static final int locationRequestCode = 2;
    /**
     * Drawer header view: it takes clicks to start the image pick, gives its measured size as the
     * crop aspect ratio, and shows the custom background.
     */
    View headerView;
    private MainPresenter presenter;
    /**
     * Time of the last back press outside an open drawer, in milliseconds; starts at 0, so the
     * first press always shows the exit hint.
     */
    private long lastBackPressTime;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;
    private RxPermissions rxPermissions;
    private BillingManager billingManager;
    private AsyncTask<Void, Void, String> loadTask;
    private NavigationView navigationView;
    private final String userIdKey = "userId";
    /**
     * Created in initLocation and reused in onRequestPermissionsResult after a grant.
     */
    private FusedLocationProviderClient locationClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener below receives purchase lists from the billing manager; onResume triggers
        // those queries once the billing client reports OK.
        billingManager = new BillingManager(
                this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onConsumeFinished(String token, int result) {
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Scans the purchases and stops at the first one whose original JSON has purchase
                // state 0, which this code treats as an active purchase.
                boolean adVip = false;
                Gson gson = new Gson();
                for (Purchase purchase : purchases) {
                    Order order = gson.fromJson(purchase.getOriginalJson(), Order.class);
                    if (order.purchaseState == 0) {
                        adVip = true;
                        break;
                    }
                }
                // Read before the stored code changes, so the 133 event below is posted only on a
                // change from non-VIP to VIP, not on every repeated query.
                boolean wasAdVip = AdManager.isVip();
                if (adVip) {
                    // A block code is derived and stored whenever a purchase counts; otherwise the
                    // stored code is overwritten below.
                    String adBlockCode = Utils.blockCode(ComicApplication.sInstance);
                    PreferenceManagerWrapper.instance(ComicApplication.sInstance).setAdBlockCode(adBlockCode);
                    if (!wasAdVip) {
                        RxBus.getInstance().post(new RxEvent(133));
                    }
                } else {
                    PreferenceManagerWrapper.instance(ComicApplication.sInstance).setAdBlockCode("");
                }

            }

            @Override
            public void onBillingClientSetupFinished() {
            }
        });

        PreferenceManagerWrapper preferenceLocal = PreferenceManagerWrapper.instance(getApplication());
        // The rating prompt appears once the launch count exceeds 9 (the tenth launch onward) and
        // the user has not yet been sent to the store. Any dismissal resets the count to 0, so
        // declining delays the next prompt by another ten launches.
        if (!preferenceLocal.isLeadToComment() && preferenceLocal.launchTimes() > 9) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.feedback_msg_tips)
                    .setOnDismissListener((DialogInterface dialog) -> preferenceLocal.setLaunchTime(0))
                    .setPositiveButton(R.string.feedback_ok, (DialogInterface dialog, int which) -> {
                        // Dismissing here also runs the dismiss listener, which resets the launch
                        // count; the lead-to-comment flag then keeps the prompt from returning.
                        dialog.dismiss();
                        preferenceLocal.setLeadToComment(true);
                        Utils.openMarket(this);
                    })
                    .setNegativeButton(R.string.feedback_cancle, (DialogInterface dialog, int which) -> {
                        preferenceLocal.setLaunchTime(0);
                        dialog.dismiss();
                    }).create().show();
        }

        // A push notification can pass a string extra "data" that parses into a CustomAction. Any
        // failure, including a non-string extra, is caught and printed so it cannot stop the
        // activity from starting.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String data = (String) bundle.get("data");
                Logger.d(TAG, "paylod data = %s", data);
                CustomAction action = CustomAction.fromString(data);
                if (action != null) {
                    handleCustomAction(action);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The interstitial helper is only configured when its singleton exists; onDestroy frees it
        // the same way.
        BrireNoInterstitials interstitials = BrireNoInterstitials.getInstance();
        if (interstitials != null) {
            interstitials.configure(this);
        }
        initLocation();

        FavoriteManager.getInstance();
    }

    /**
     * Starts the startup dialog chain. Without coarse location permission, the custom prompt is
     * shown while its preference flag allows it; otherwise the chain goes straight to the legal
     * check. With permission already granted, the last known location is requested and the legal
     * check follows.
     */
    void initLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PreferenceManagerWrapper preferenceLocal = PreferenceManagerWrapper.instance(this);
            if (preferenceLocal.shouldShowLocationPrompt()) {
                showLocationPrompt();

            } else {
                checkLegalAgreement();
            }
        } else {
            locationClient.getLastLocation()
                    .addOnSuccessListener(this);
            checkLegalAgreement();
        }
    }

    /**
     * Both buttons turn the prompt flag off, so this dialog appears at most once. It can't be
     * cancelled, so one button always decides: the negative one goes on to the legal check
     * directly, the positive one asks for fine location and leaves the legal check to
     * onRequestPermissionsResult.
     */
    void showLocationPrompt() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setCustomTitle(View.inflate(this, R.layout.dialog_title_location, null))
                .setCancelable(false)
                .setMessage(R.string.prompt_permissions)
                .setNegativeButton(R.string.permissions_prompt_negative, (dialog, which) -> {
                    PreferenceManagerWrapper
                            .instance(MainActivity.this)
                            .setShowLocationPrompt(false);
                    dialog.dismiss();
                    EventTracker.getInstance().trackEvent("Location Permission Denied");
                    checkLegalAgreement();
                }).setPositiveButton(R.string.permissions_prompt_positive, (dialog, which) -> {
                    PreferenceManagerWrapper
                            .instance(MainActivity.this)
                            .setShowLocationPrompt(false);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                    dialog.dismiss();
                }).create();
        alertDialog.show();
    }


    /**
     * Shows the disclaimer only while it has not been accepted. The dismiss listener closes the
     * activity unless acceptance was recorded; the agree button stores acceptance before the
     * dialog dismisses itself, so only closing it any other way, such as with the back key, ends
     * the activity.
     */
    void checkLegalAgreement() {
        PreferenceManagerWrapper preferenceLocal = PreferenceManagerWrapper.instance(getApplication());
        if (!preferenceLocal.agreeWithLegal()) {
            AlertDialog legalDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.legal_disclaimer_title)
                    .setMessage(R.string.legal_disclaimer)
                    .setOnDismissListener(dialog -> {
                        if (!PreferenceManagerWrapper.instance(getApplication()).agreeWithLegal())
                            finish();
                    })
                    .setPositiveButton(R.string.agree, (dialog, which) -> PreferenceManagerWrapper.instance(MainActivity.this).setAgreeWithLegal(true))
                    .create();
            // Stops taps outside from closing the dialog; the back key can still cancel it, which
            // reaches the dismiss listener.
            legalDialog.setCanceledOnTouchOutside(false);
            legalDialog.show();
        }
    }

    /**
     * Routes a push payload to one of three targets: the external browser, the in-app web view
     * with the "Url" extra, or the detail screen with the "Comic" extra. A comic action without a
     * comic object, and any other action kind, do nothing.
     */
    void handleCustomAction(CustomAction action) {
        if (action.action == CustomAction.Action.ACTION_URL_OPEN_WITH_BROWSER) {
            Log.v(TAG, "Open with browser");
            EventTracker.getInstance().trackEvent("Push Opened");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK lets the browser open in its own task rather than in this activity's stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(action.url));
            startActivity(intent);
        } else if (action.action == CustomAction.Action.ACTION_URL_OPEN_WITH_APP) {
            Log.v(TAG, "Open with app");
            EventTracker.getInstance().trackEvent("Push Opened In App");
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("Url", action.url);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } else if (action.action == CustomAction.Action.ACTION_COMIC) {
            Log.v(TAG, "open comic");
            if (action.comic != null) {
                EventTracker.getInstance().trackEvent("Push Opened Detail", action.comic);
                Intent intent = new Intent(this, DetailActivity.class);
                intent.putExtra("Comic", action.comic);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The floating button passes this activity to the presenter's timeVisit and logs an
        // analytics event.
        fab.setOnClickListener(v -> {
            presenter.timeVisit(MainActivity.this);
            MobclickAgent.onEvent(ComicApplication.sInstance, "Action_Time_Visit");
        });
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // The banner is paused while the navigation drawer covers the screen and resumed when
            // it closes.
            public void onDrawerOpened(View drawerView) {
                BrireNoSingletonBanner banner = findViewById(R.id.banner_container);
                banner.pause();
                super.onDrawerOpened(drawerView);
                EventTracker.getInstance().trackEvent("Navigation");
            }

            public void onDrawerClosed(View drawerView) {
                BrireNoSingletonBanner banner = findViewById(R.id.banner_container);
                banner.resume();
                super.onDrawerClosed(drawerView);
            }
        };
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(this);

        // The feature fragment is the initial content, the same one the "hot" drawer item shows.
        replaceContent(FeatureFragment.class, null);

        // Restores a header image cropped in an earlier session from the path saved in
        // handleCropResult.
        String customHead = PreferenceManagerWrapper.instance(this).getCustomHead();
        if (!TextUtils.isEmpty(customHead)) {
            loadCustomHead(customHead);
        }
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_main;
    }

    @Override
    protected BasePresenter initPresenter() {
        // Kept as a typed field because click handlers, initData and the menu code call
        // MainPresenter methods on it.
        presenter = new MainPresenter();
        presenter.attachView(this);
        return presenter;
    }

    @Override
    protected void initData() {
        // Used by onClick to check the storage permission before opening the image chooser.
        rxPermissions = new RxPermissions(this);
        String tags = PreferenceManagerWrapper.instance(ComicApplication.sInstance).getTags();
        // With no saved tag string, tags are fetched through the presenter and handed back to
        // onTagsLoadSuccess, which stores them; otherwise the saved string is restored and handed
        // to restoreTagsFromLocal.
        if (TextUtils.isEmpty(tags)) {
            presenter.loadTags();
        } else {
            presenter.restoreTags(tags);
        }
        showVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are queried only when the billing client reports OK, so resumes before setup
        // finishes skip the query; results arrive in onPurchasesUpdated.
        if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
        // Applied on each resume so a theme colour changed on another screen shows up on return.
        applyThemeColors();
    }

    private void applyThemeColors() {
        // Integer.MAX_VALUE is the value that skips recolouring; any other stored colour tints
        // checked drawer items, while unchecked items use the default gray.
        if (PreferenceManagerWrapper.instance(this).getThemeColor() != Integer.MAX_VALUE) {
            if (navigationView != null) {
                int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
                int[] colors = {PreferenceManagerWrapper.instance(this).getThemeColor(),
                        ContextCompat.getColor(this, R.color.android_default_gray)};
                ColorStateList stateList = new ColorStateList(states, colors);
                navigationView.setItemTextColor(stateList);
                navigationView.setItemIconTintList(stateList);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open navigation drawer. Otherwise, two presses less than
        // 1000 ms apart leave the screen: a press at 5000 ms shows the hint, and a second at 5600
        // ms gives 600 < 1000 and exits. The time is recorded after both outcomes.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 1000) {
                super.onBackPressed();
            } else {
                toast(getString(R.string.double_click_to_exit));
            }
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases billing, the load task and the interstitial helper before the base class
        // finishes teardown.
        if (billingManager != null) {
            billingManager.destroy();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        BrireNoInterstitials interstitials = BrireNoInterstitials.getInstance();
        if (interstitials != null) {
            interstitials.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item opens the drawer at the END edge, which is a different drawer from the
        // START navigation drawer.
        if (item.getItemId() == R.id.action_filter) {
            drawer.openDrawer(GravityCompat.END);
        } else if (item.getItemId() == R.id.action_search) {
            Intent intentSearch = new Intent();
            intentSearch.setClass(this, AdvancedSearchActivity.class);
            startActivity(intentSearch);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        String event = "";
        if (item.getItemId() == R.id.all) {
            event = "Menu_All_Click";
            Bundle bundle = new Bundle();
            // AllFragment gets COMICS_LOAD_BY 0 and LatestUpdatesFragment gets 1; the fragments
            // read this key.
            bundle.putInt("COMICS_LOAD_BY", 0);
            replaceContent(AllFragment.class, bundle);
            closeDrawer();
        } else if (item.getItemId() == R.id.latest_updates) {
            event = "Menu_Latest_Click";
            Bundle bundle = new Bundle();
            bundle.putInt("COMICS_LOAD_BY", 1);
            replaceContent(LatestUpdatesFragment.class, bundle);
            closeDrawer();
            EventTracker.getInstance().trackEvent("Latest Updates");
        } else if (item.getItemId() == R.id.hot) {
            event = "Menu_Hot_Click";
            replaceContent(FeatureFragment.class, null);
            closeDrawer();
            EventTracker.getInstance().trackEvent("Recommendations");
        } else if (item.getItemId() == R.id.category) {
            event = "Menu_Category_Click";
            replaceContent(CategoryFragment.class, null);
            closeDrawer();
            EventTracker.getInstance().trackEvent("Category");
        } else if (item.getItemId() == R.id.favorite) {
            event = "Menu_Favorite_Click";
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, FavoriteActivity.class);
            ComicApplication.launch(MainActivity.this, intent);
            EventTracker.getInstance().trackEvent("Favourites");
        } else if (item.getItemId() == R.id.history) {
            event = "Menu_History_Click";
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, HistoryActivity.class);
            ComicApplication.launch(MainActivity.this, intent);
            EventTracker.getInstance().trackEvent("History");
        } else if (item.getItemId() == R.id.nav_share) {
            event = "Menu_Share_Click";
            // Builds a store link for this package with share-tracking referrer parameters and
            // passes it to the presenter's shareFile.
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dmangamaster%26utm_medium%3Dhome_share";
            presenter.shareFile(this, url);
            EventTracker.getInstance().trackEvent("Share", new Pair<>("object_type", "App"));
        } else if (item.getItemId() == R.id.setttings) {
            event = "Menu_Settings_Click";
            MainPresenter.settings(this);
            EventTracker.getInstance().trackEvent("Settings");
        } else if (item.getItemId() == R.id.download) {
            event = "Menu_Download";
            Intent intent = new Intent();
            intent.setClass(this, DownloadActivity.class);
            startActivity(intent);
            EventTracker.getInstance().trackEvent("Local Storage");
        } else if (item.getItemId() == R.id.facebook) {
            MobclickAgent.onEvent(this, "Menu_Cick_Facebook");
            // Opening the page URL is wrapped so a failure to start the view intent shows a toast
            // instead of crashing.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Utils.getFacebookPageURL(this)));
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, R.string.report_failed, Toast.LENGTH_SHORT).show();
            }
            EventTracker.getInstance().trackEvent("Like our FB Page");
        } else if (item.getItemId() == R.id.account) {
            Intent intent = new Intent(this, BackupActivity.class);
            startActivity(intent);
            EventTracker.getInstance().trackEvent("Backup");
        }
        if (!TextUtils.isEmpty(event)) MobclickAgent.onEvent(getApplication(), event);
        return true;
    }

    /**
     * Puts the presenter's version string on the build_version item of the drawer menu; runs from
     * initData and needs the drawer layout already inflated.
     */
    private void showVersion() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.build_version);
        menuItem.setTitle(presenter.getVersion());
    }


    private void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }

    private void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }


    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onTagsLoadSuccess(List<Tag> result) {
        // Tags are kept in Constant.tags for other screens and also passed to storeTags, which
        // feeds the saved string initData reads on later launches.
        Constant.tags = result;
        presenter.storeTags(result);
    }

    @Override
    public void onTagsLoadFailed(Throwable throwable) {

    }

    @Override
    public void restoreTagsFromLocal(List<Tag> tags) {
        Constant.tags = tags;
    }

    /**
     * Tapping the drawer header asks the presenter for storage permission when it is missing; only
     * when it is already granted does it open an image chooser, whose result comes back with
     * galleryRequestCode.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        if (!rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            presenter.requestPermission(rxPermissions);
        } else {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), galleryRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Successful results go either to cropping for a gallery pick or to saving for a finished
        // crop; a crop error arrives with UCrop.RESULT_ERROR and shows a toast.
        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                if (data.getData() != null) startCrop(data.getData());
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
    }

    private void startCrop(@NonNull Uri uri) {
        // Each crop writes a new PNG in the cache directory, named with the current millisecond
        // time so it never replaces an earlier file.
        String destinationFileName = "comic_head" + System.currentTimeMillis() + ".png";
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
        uCrop = applyAspectRatio(uCrop);
        uCrop = applyCropOptions(uCrop);
        uCrop.start(this);
    }

    private UCrop applyAspectRatio(@NonNull UCrop uCrop) {
        // Uses the header's measured size as the crop ratio, so a 320 by 180 header gives a 16:9
        // box; before layout both are 0 and the default ratio stays.
        float width = headerView.getWidth();
        float height = headerView.getHeight();
        if (width > 0 && height > 0) {
            uCrop = uCrop.withAspectRatio(width, height);
        }
        return uCrop;
    }

    /**
     * Configure cropping process with custom options
     *
     * @param uCrop instance to be configured
     * @return configured instance {@link UCrop}
     */
    private UCrop applyCropOptions(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        // The output is PNG at quality 100, and free-style cropping lets the user resize the box
        // away from the ratio set above.
        options.setCompressionQuality(100);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);
        return uCrop.withOptions(options);
    }

    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            // The path is saved before loading so setupViews can restore the same header on later
            // launches even if this load fails.
            PreferenceManagerWrapper.instance(this).setCustomHead(resultUri.getPath());
            loadCustomHead(resultUri.getPath());
        } else {
            toast(getString(R.string.crop_failed));
        }
    }

    private void loadCustomHead(String path) {
        // Loads through the application context, so the request follows the application's
        // lifecycle rather than this activity's. On success the header shows the drawable's
        // current frame; on failure a toast appears and the bundled default header image comes
        // back.
        Glide.with(getApplication()).load(path).into(new SimpleTarget() {
            @Override
            public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                GlideDrawable glideDrawable = (GlideDrawable) resource;
                setHeaderBackground(glideDrawable, glideAnimation);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                toast(getString(R.string.custom_failed));
                headerView.setBackgroundResource(R.drawable.head);
            }

            public void setHeaderBackground(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                headerView.setBackground(resource.getCurrent());
            }
        });
    }

    @SuppressWarnings("unused")
    private void handleCropError(@NonNull Intent result) {
        toast(getString(R.string.crop_failed));
    }

    @Override
    public void onInterstitialAdReady() {
        Logger.d(TAG, "IronSource ad ready");
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Logger.d(TAG, "IronSource ad load failed = %s", ironSourceError);
    }

    @Override
    public void onInterstitialAdOpened() {
        Logger.d(TAG, "IronSource ad opened");
    }

    @Override
    public void onInterstitialAdClosed() {
        Logger.d(TAG, "IronSource ad closed");
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        Logger.d(TAG, "IronSource ad show succeeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        Logger.d(TAG, "IronSource ad show failed = %s", ironSourceError);
    }

    @Override
    public void onInterstitialAdClicked() {
        Logger.d(TAG, "IronSource ad click");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code is handled. Whatever the grant result, the legal
        // disclaimer check runs afterwards, so this is where the startup chain goes on after the
        // prompt's positive button. A grant triggers a last-location request, but only once coarse
        // location is confirmed granted too.
        if (requestCode == locationRequestCode) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            ) {
                        locationClient.getLastLocation()
                                .addOnSuccessListener(this);
                        EventTracker.getInstance().trackEvent("Location Permission Granted");
                    }
                } else {
                    EventTracker.getInstance().trackEvent("Location Permission Denied");
                }
            }
            checkLegalAgreement();
        }
    }

    @Override
    public void onSuccess(Location location) {
        // The last known location may be null, for example when none is cached; a non-null one is
        // only logged.
        if (location != null) {
            Logger.d(TAG, "Location %s", location.toString());
        }
    }
}
