/*
 * Shows the detail page of one comic: its cover, author, status, genre and description, plus
 * Chapters and Videos tabs and a menu for switching to a mirror source. The comic either arrives
 * as a serialized "Comic" intent extra, or is loaded by numeric id from a deep-link query or a
 * deferred deep-link extra. initData and initComicDetails start a presenter.loadDetail request,
 * and onDetailLoadSuccess replaces the shared comic field, updates stored favorite and history
 * rows, rebuilds the mirror menu, rebinds the views and posts the comic over RxBus.
 * initComicDetails must run before any onDetailLoadSuccess that touches popupMenu, since it
 * creates that menu. A background thread waits on paletteFuture for cover colors, then tints the
 * header and the floating button on the UI thread.
 */
package com.drateza.comic.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.GuiUtils;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.StringUtils;
import com.drateza.comic.common.Utils;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.Favorite;
import com.drateza.comic.dao.History;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.SourceHistoryDao;
import com.drateza.comic.dao.Task;
import com.drateza.comic.glide.GlideUrlWithComic;
import com.drateza.comic.log.Logger;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.manager.HistoryManager;
import com.drateza.comic.model.Comic;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.DetailPresenter;
import com.drateza.comic.rx.RxBus;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.ui.adapter.PageAdapter;
import com.drateza.comic.ui.fragment.ChapterFragment;
import com.drateza.comic.ui.fragment.VideoFragment;
import com.drateza.comic.ui.iview.IDetailView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class DetailActivity extends BaseActivity implements View.OnClickListener, IDetailView
{
    /**
     * Name of the comic id both as an intent extra (deferred deep link) and as a query parameter
     * of the intent's data URI; initData only accepts digit-only values.
     */
    public static final String MANGA_ID = "mangaId";
    /**
     * Chapter index read from the URI query or an extra; openReaderAtChapter treats it as counting
     * from 1.
     */
    public static final String CHAPTER_INDEX = "chapterIndex";
    /**
     * Extra written by launch and sent as the parent screen with the "Select Manga" event when the
     * page was not opened by a deep link.
     */
    public static final String PARENT_SCREEN = "parent_screen";
    public static final String FIRST_LAUNCH = "is_first_launch";
    /**
     * Matched in onActivityResult together with RESULT_OK before download tasks are added.
     */
    public static final int REQUEST_CODE_DOWNLOAD = 0x0;
    /**
     * Crashlytics custom keys set by reportCrashlyticsInfo once a comic is known.
     */
    private static final String MANGA_ID_KEY = "manga_id";
    private static final String MANGA_TITLE_KEY = "manga_title";
    public static final String FIRST_CALL = "isFirstCall";

    @BindView(R.id.tab)
    TabLayout tab;

    @BindView(R.id.viewPager)
    ViewPager viewPager;
    /**
     * Not bound by annotation; setupViews assigns this and infoContainer with findViewById.
     */
    ImageView coverImage;
    ViewGroup infoContainer;

    @BindView(R.id.fab)
    FloatingActionButton mReadContinue;

    private CollapsingToolbarLayout toolbarLayout;
    private TextView statusView;
    private TextView authorView;
    private TextView genreView;
    private TextView descView;
    private TextView switchSourceView;
    /**
     * Created in initComicDetails; onDetailLoadSuccess refills it with one item per mirror, using
     * the mirror's comicId as the item id.
     */
    private PopupMenu popupMenu;
    /**
     * Built on the first showSwitchSourceGuide call and reused after that.
     */
    private ShowcaseView mShowcaseView;
    /**
     * Replaced by every successful load, so after a source switch it holds the mirror comic, not
     * the one from the intent.
     */
    private Comic comic; // current selected comic.
    /**
     * Id from the deep link or from the first comic; not changed by a source switch, so the HTTP
     * 410 handler deletes the favorite under this id.
     */
    private int comicId;
    private DetailPresenter presenter;
    /**
     * Completed once by the Palette callback in extractPalette and read only by the thread started
     * in awaitPalette.
     */
    private SyncFuture<Palette> paletteFuture = SyncFuture.newFuture();
    private View maskView;
    /**
     * Chooses "deeplink" instead of the intent's parent screen when initComicDetails tracks the
     * selection.
     */
    private boolean deepLinkOpened = false;
    /**
     * Stays null until onPrepareOptionsMenu runs, which is why onResume and onDetailLoadSuccess
     * check it.
     */
    private MenuItem favoriteMenuItem;
    /**
     * False means the description shows 5 lines, true means 20; flipped by each click on descView.
     */
    boolean descExpanded = false;
    /**
     * Shown only while a mirror-source load is running; both load callbacks dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected int layoutRes()
    {
        return R.layout.activity_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FAB clicks are routed to onClick, which matches R.id.fab.
        mReadContinue.setOnClickListener(this);
    }

    /**
     * Returns the most recently updated SourceHistory row for this comic id, on any source, or null
     * when none exists.
     */
    static SourceHistory queryLatestSourceHistory(int comicId)
    {
        // orderDesc on UpdateTime with limit(1) leaves at most one row, so unique() gets the
        // newest entry or null.
        return DatabaseMaster.instance().getSourceHistoryDao().queryBuilder().where(
                SourceHistoryDao.Properties.ComicId.eq(comicId)).orderDesc(SourceHistoryDao.Properties.UpdateTime).limit(1).unique();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Favorite state is read again on each resume. Both checks are needed: the item only
        // exists after onPrepareOptionsMenu, and comic is still null while a deep-link load is
        // pending.
        if (favoriteMenuItem != null)
        {
            if (comic != null)
            {
                updateFavoriteIcon(favoriteMenuItem);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventTracker.getInstance().trackEvent("Exit Manga", comic);
    }

    /**
     * Blocks a separate thread, not the UI thread, for up to one second on paletteFuture. A
     * palette goes to processPalette; a timeout calls processPalette(null) so default colors
     * apply. Because it starts right after loadCoverImage, the second also covers downloading the
     * cover.
     */
    private void awaitPalette()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Throws TimeoutException if extractPalette has not completed the future
                    // within 1000 ms, for example when the cover is empty or fails to load.
                    Palette palette = paletteFuture.get(1000, TimeUnit.MILLISECONDS);
                    processPalette(palette);
                }
                catch (InterruptedException e)
                {
                    // When interrupted, processPalette is not called, so neither the tint nor the
                    // FAB reveal runs.
                    e.printStackTrace();
                }
                catch (TimeoutException e)
                {
                    processPalette(null);
                }
                Logger.d(DetailActivity.class.getSimpleName(), "paletteFuture get");
            }
        }).start();
    }

    /**
     * Tints the read button with the swatch's RGB, or with R.color.default_start when the swatch
     * is null.
     */
    private void applyButtonTint(@Nullable Palette.Swatch swatch)
    {
        int tintColor = getResources().getColor(R.color.default_start);

        if (swatch != null)
        {
            tintColor = swatch.getRgb();
        }

        Logger.d(DetailActivity.class.getSimpleName(), "color = %s", Integer.toHexString(tintColor));
        // The list holds a single entry, for the enabled state, mapped to the chosen tint.
        int[][] states = new int[][] {new int[] {android.R.attr.state_enabled,},};
        int[] colors = new int[] {tintColor,};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        mReadContinue.setBackgroundTintList(colorStateList);
    }

    /**
     * Called from the awaitPalette worker thread, so the view work is posted to the UI thread. The
     * header uses dark vibrant, then dark muted. The button uses vibrant, then light vibrant. For
     * example, a palette with no dark vibrant swatch but a dark muted one colors the header with
     * the dark muted RGB. A null palette or missing swatches lead to the defaults in the apply
     * methods.
     */
    private void processPalette(@Nullable final Palette palette)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reveals the button before tinting; this runs on timeout as well, so the button
                // appears even without a palette.
                GuiUtils.showViewByScale(mReadContinue);
                Palette.Swatch headerSwatch = null;
                Palette.Swatch buttonSwatch = null;
                if (palette != null)
                {
                    Palette.Swatch darkVibrantSwatch = palette.getDarkVibrantSwatch();
                    Palette.Swatch darkMutedSwatch = palette.getDarkMutedSwatch();
                    Palette.Swatch lightVibrantSwatch = palette.getLightVibrantSwatch();
                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();

                    if (darkVibrantSwatch != null)
                    {
                        headerSwatch = darkVibrantSwatch;
                    }
                    else
                    {
                        headerSwatch = darkMutedSwatch;
                    }

                    if (vibrantSwatch != null)
                    {
                        buttonSwatch = vibrantSwatch;
                    }
                    else
                    {
                        buttonSwatch = lightVibrantSwatch;
                    }

                }

                applyButtonTint(buttonSwatch);
                applyHeaderColor(headerSwatch);

            }
        });
    }

    /**
     * The same color fills the info panel and the scrim of the collapsed toolbar. It is also
     * posted as RxEvent 127 for subscribers elsewhere. A null swatch falls back to
     * R.color.theme_color.
     */
    private void applyHeaderColor(@Nullable Palette.Swatch swatch)
    {
        int headerColor = getResources().getColor(R.color.theme_color);

        if (swatch != null)
        {
            headerColor = swatch.getRgb();
        }

        infoContainer.setBackgroundColor(headerColor);
        toolbarLayout.setContentScrimColor(headerColor);
        RxBus.getInstance().post(new RxEvent(127, headerColor));
    }

    /**
     * Does nothing when the cover URL is empty. In that case extractPalette never runs and
     * paletteFuture is never completed, so awaitPalette times out after one second and the default
     * colors apply.
     */
    private void loadCoverImage()
    {
        if (!TextUtils.isEmpty(comic.cover))
        {
            GlideUrlWithComic glideUrl = new GlideUrlWithComic(comic);

            // GlideUrlWithComic wraps the whole comic as the load model. Results are cached on
            // disk and the request gets immediate priority.
            Glide.with(this).load(glideUrl).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.IMMEDIATE).crossFade()
                 .listener(new RequestListener<GlideUrlWithComic, GlideDrawable>()
                 {
                     @Override
                     public boolean onException(Exception e, GlideUrlWithComic model, Target<GlideDrawable> target, boolean isFirstResource)
                     {
                         // The mask is shown on failure too. Returning false lets Glide go on with
                         // its normal error handling on the target.
                         maskView.setVisibility(View.VISIBLE);
                         return false;
                     }

                     @Override
                     public boolean onResourceReady(GlideDrawable resource, GlideUrlWithComic model, Target<GlideDrawable> target,
                                                    boolean isFromMemoryCache, boolean isFirstResource)
                     {
                         maskView.setVisibility(View.VISIBLE);
                         // Palette extraction starts only after Glide has the drawable; returning
                         // false still lets Glide set it on coverImage.
                         extractPalette(resource);
                         return false;
                     }

                 }).into(coverImage);
        }
    }

    /**
     * Converts the loaded drawable to a bitmap and halves both sides before generating the
     * palette, for example 600x900 becomes 300x450, which gives Palette fewer pixels to scan.
     */
    private void extractPalette(GlideDrawable resource)
    {

        Bitmap originCover = GuiUtils.drawableToBitmap(resource);
        Bitmap coverToExtract = ThumbnailUtils.extractThumbnail(originCover, originCover.getWidth() / 2, originCover.getHeight() / 2);

        // Completes paletteFuture asynchronously; awaitPalette is the only reader and gives up after one
        // second.
        Palette.from(coverToExtract).generate(palette -> paletteFuture.onResponse(palette));
    }

    /**
     * Opens the mirror menu and puts a showcase overlay on v. Because onShowcaseViewShow stores
     * the guide flag, onDetailLoadSuccess stops calling this after the first time the overlay is
     * shown.
     */
    private void showSwitchSourceGuide(View v)
    {
        popupMenu.show();
        ViewTarget viewTarget = new ViewTarget(v);

        if (mShowcaseView == null)
        {
            mShowcaseView = new ShowcaseView.Builder(this).withMaterialShowcase().setTarget(viewTarget).setStyle(R.style.CustomShowcaseTheme2)
                                                          .setContentText(getString(R.string.click_to_switch_source)).build();

            mShowcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener()
            {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView)
                {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView)
                {

                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView)
                {
                    // The flag is stored when the overlay appears, not when the user dismisses it.
                    PreferenceManagerWrapper.instance(ComicApplication.sInstance).setSwitchSourceHasGuide(true);
                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent)
                {

                }
            });
            // With the button hidden, the overlay closes on a touch outside it, or when the popup
            // menu is dismissed or an item is picked.
            mShowcaseView.setHideOnTouchOutside(true);
            mShowcaseView.hideButton();
            mShowcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
            mShowcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        }

        mShowcaseView.show();
    }

    @Override
    protected void setupViews()
    {
        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarLayout.setBackgroundColor(Color.WHITE);
        statusView = findViewById(R.id.status);
        authorView = findViewById(R.id.author);
        genreView = findViewById(R.id.genre);
        descView = findViewById(R.id.desc);
        // descExpanded starts false, so the first click raises the limit to 20 lines and the next
        // click drops it back to 5.
        descView.setOnClickListener((v) ->
        {
            if(!descExpanded)
                descView.setMaxLines(20);
            else
                descView.setMaxLines(5);
            descExpanded = !descExpanded;
        });
        infoContainer = findViewById(R.id.info_container);
        coverImage = findViewById(R.id.cover);
        maskView = findViewById(R.id.mask);
        // Tabs are built here only when the intent carried a
        // Comic; otherwise onDetailLoadSuccess builds them.
        Comic intentComic = (Comic) getIntent().getSerializableExtra("Comic");
        if (intentComic != null)
            setupTabs();
    }

    /**
     * initData calls presenter.loadDetail, so this field must already be set by then. attachView
     * is what routes the IDetailView callbacks back to this activity.
     */
    @Override
    protected BasePresenter initPresenter()
    {
        presenter = new DetailPresenter();
        presenter.attachView(this);
        return presenter;
    }

    /**
     * Builds the ViewPager adapter with Chapters at position 0 and Videos at position 1. It runs
     * once per activity: from setupViews when the intent carries a Comic, otherwise from the first
     * onDetailLoadSuccess.
     */
    private void setupTabs()
    {
        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());
        pageAdapter.addTab(new PageAdapter.Tab(getString(R.string.chapters), ChapterFragment.class.getCanonicalName()));
        pageAdapter.addTab(new PageAdapter.Tab(getString(R.string.videos), VideoFragment.class.getCanonicalName()));
        viewPager.setAdapter(pageAdapter);
        tab.setupWithViewPager(viewPager);
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Selecting position 1 posts RxEvent 131 with the current comic; any other tab is
                // only tracked.
                if(tab.getPosition() == 1)
                { // Fetch videos when view videos are clicked
                    RxBus.getInstance().post(new RxEvent(131, comic));
                    EventTracker.getInstance().trackEvent("View Videos", comic);
                }
                else
                {
                    EventTracker.getInstance().trackEvent("View Chapters", comic);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        // The indicator keeps its default color when the stored theme color equals
        // Integer.MAX_VALUE.
        if (PreferenceManagerWrapper.instance(this).getThemeColor() != Integer.MAX_VALUE)
            tab.setSelectedTabIndicatorColor(PreferenceManagerWrapper.instance(this).getThemeColor());
    }

    /**
     * Called first with the comic from the intent (or the first deep-link load), then again from
     * each onDetailLoadSuccess with the loaded comic. Each icon gets explicit 20dp bounds, because
     * setCompoundDrawables uses the bounds as they are set.
     */
    void bindComicInfo()
    {
        // author
        authorView.setText(comic.author);
        // Author clicks go to onClick, which searches for comics by this author.
        authorView.setOnClickListener(this);
        Drawable authorIcon = getResources().getDrawable(R.drawable.ic_perm_identity_white_36dp);
        int iconSize = GuiUtils.dp2px(this, 20);
        authorIcon.setBounds(0, 0, iconSize, iconSize);
        authorView.setCompoundDrawables(authorIcon, null, null, null);
        // status
        if (comic.updateAt != 0)
        {
            // A non-zero updateAt wins over the status text.
            statusView.setText(Utils.timeFormat(comic.updateAt));
        }
        else
        {
            statusView.setText(comic.status);
        }
        Drawable statusIcon = getResources().getDrawable(R.drawable.ic_schedule_white_36dp);
        statusIcon.setBounds(0, 0, iconSize, iconSize);
        statusView.setCompoundDrawables(statusIcon, null, null, null);
        // genre
        String genre = Utils.join(",", comic.tags);
        // Joined tags come first, for example tags Action and Drama give "Action,Drama"; the genre
        // field is used only when the join is empty.
        if(TextUtils.isEmpty(genre))
            genre = comic.genre;
        genreView.setText(genre);
        Drawable genreIcon = getResources().getDrawable(R.drawable.ic_turned_in_not_white_36dp);
        genreIcon.setBounds(0, 0, iconSize, iconSize);
        genreView.setCompoundDrawables(genreIcon, null, null, null);
        // desc
        if (TextUtils.isEmpty(comic.description))
        {
            // The default text is written back into comic.description, so later reads of the comic
            // see it as well.
            comic.description = getString(R.string.default_desc);
        }
        descView.setText(replaceBlank(comic.description));

    }

    /**
     * Collapses every run of two or more line breaks, blank lines included, into one "\r\n", then
     * deletes each tab along with a "|" right before it. Trace: "a\n\n\nb|\tc" becomes
     * "a\r\nb|\tc", then "a\r\nbc". A single "\n" is left alone, and null comes back as null.
     */
    public static String replaceBlank(String str) {
        String dest = str;
        if (str != null) {
            try {
                Pattern blankLinesPattern = Pattern.compile("(\r?\n(\\s*\r?\n)+)");
                Matcher blankLinesMatcher = blankLinesPattern.matcher(str);
                dest = blankLinesMatcher.replaceAll("\r\n");
                Pattern tabPattern = Pattern.compile("\\|?\t");
                Matcher tabMatcher = tabPattern.matcher(dest);
                dest = tabMatcher.replaceAll("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dest;
    }
    /**
     * Picks one of three routes. The data URI's mangaId comes first, then the deferred deep-link
     * extra, then the serialized Comic. Both id routes need digits only and no Comic extra. For
     * example, "…/detail?mangaId=42&chapterIndex=3" sets comicId 42, tracks object_type "Chapter"
     * and loads 42; the views stay empty until onDetailLoadSuccess. A non-numeric id with no Comic
     * extra falls through to finish().
     */
    @Override
    protected void initData()
    {
        super.initData();

        comic = (Comic) getIntent().getSerializableExtra("Comic");

        String mangaIdFromDeferredDeepLinking = getIntent().getStringExtra(MANGA_ID);
        String dataString = getIntent().getDataString();
        String chapterIndexFromDeferredDeepLinking = getIntent().getStringExtra(CHAPTER_INDEX);

        String mangaIdStr = null;
        String chapterIndexStr = null;
        if (!StringUtils.isEmpty(dataString))
        {
            Uri data = getIntent().getData();
            // getQuery is checked first so that URIs without a query string leave both values
            // null.
            if (data != null && data.getQuery() != null)
            { // ../manga/detail?mangaId=xxx&chapterIndex=yyy
                mangaIdStr = data.getQueryParameter(MANGA_ID);
                chapterIndexStr = data.getQueryParameter(CHAPTER_INDEX);
            }
        }

        if (!StringUtils.isEmpty(mangaIdStr) && TextUtils.isDigitsOnly(mangaIdStr) && comic == null)
        { // From deep linking.
            Pair<String, String> pair = new Pair<>("object_type", "Manga");
            if (!StringUtils.isEmpty(chapterIndexStr))
            { // To a chapter of a certain manga
                pair = new Pair<>("object_type", "Chapter");
            }

            // initComicDetails reads this flag later, when the loaded comic arrives, to pick its
            // tracking source.
            deepLinkOpened = true;
            EventTracker.getInstance().trackEvent("Deep Link Opened", pair);
            // Only a numeric id gets here. The views are not set up yet; onDetailLoadSuccess does
            // that once the comic arrives.
            comicId = Integer.valueOf(mangaIdStr);
            presenter.loadDetail(comicId);
        }
        else if (!StringUtils.isEmpty(mangaIdFromDeferredDeepLinking) && TextUtils.isDigitsOnly(mangaIdFromDeferredDeepLinking) && comic == null)
        { //From deferred deep linking (e.g., first opening after installation)
            Pair<String, String> pair = new Pair<>("object_type", "Manga");
            if (!StringUtils.isEmpty(chapterIndexFromDeferredDeepLinking))
            {
                pair = new Pair<>("object_type", "Chapter");
            }

            deepLinkOpened = true;
            EventTracker.getInstance().trackEvent("Deferred Deep Link Opened", pair);
            comicId = Integer.valueOf(mangaIdFromDeferredDeepLinking);
            presenter.loadDetail(comicId);
        }
        else
        {
            if (comic == null)
            {
                // Without a comic or a usable id there is nothing to show, so the activity closes;
                // the return skips initComicDetails, which needs comic.
                finish();
                return;
            }

            deepLinkOpened = false;
            initComicDetails();
        }
    }

    /**
     * Needs comic to be set. Tracks the selection, starts the cover load and the palette wait,
     * then loads details from the newest source history if there is one. For example, comic 10
     * with a history row whose sourceId is 25 loads 25 while comicId stays 10. On the deep-link
     * route this method runs inside the first onDetailLoadSuccess, so it starts a second load, and
     * that load takes onDetailLoadSuccess's else branch.
     */
    private void initComicDetails()
    {
        if (!deepLinkOpened)
        {
            String parentScreen = getIntent().getStringExtra(PARENT_SCREEN);
            EventTracker.getInstance().trackEvent("Select Manga", comic, parentScreen);
        }
        else
        {
            EventTracker.getInstance().trackEvent("Select Manga", comic, "deeplink");
        }

        reportCrashlyticsInfo(); //Set manga id and title

        loadCoverImage();
        awaitPalette();
        SourceHistory history = queryLatestSourceHistory(comic.comicId);

        comicId = comic.comicId;
        // Records the id from the first comic with the presenter before any load is started.
        presenter.initOriginComicId(comicId);

        if (history != null)
        {
            presenter.loadDetail(history.getSourceId());
        }
        else
        {
            presenter.loadDetail(comicId);
        }

        // Binds the comic already in hand while the request is in flight; onDetailLoadSuccess
        // binds again with the loaded data.
        bindComicInfo();

        int iconSize = GuiUtils.dp2px(this, 20);

        switchSourceView = findViewById(R.id.switch_source);
        Drawable switchSourceIcon = getResources().getDrawable(R.drawable.ic_domain_white_24dp);
        switchSourceIcon.setBounds(0, 0, iconSize, iconSize);
        switchSourceView.setCompoundDrawables(switchSourceIcon, null, null, null);
        switchSourceView.setOnClickListener((View v) -> {popupMenu.show();});
        popupMenu = new PopupMenu(DetailActivity.this, switchSourceView);
        // The item id is the mirror's comicId. Picking the mirror already shown returns false and
        // loads nothing. Otherwise, for example with current 10 and 25 picked, a blocking dialog
        // appears and loadDetail(25) runs, after which comic becomes 25 and the menu is rebuilt
        // with 25 checked.
        popupMenu.setOnMenuItemClickListener((MenuItem item) ->
        {
            int mirrorComicId = item.getItemId();
            if (mShowcaseView != null && mShowcaseView.isShowing())
            {
                mShowcaseView.hide();
            }

            if (mirrorComicId != comic.comicId)
            {
                progressDialog = ProgressDialog.show(this, getString(R.string.tips), getString(R.string.loading_new_provider));
                progressDialog.setCanceledOnTouchOutside(false);
                presenter.loadDetail(mirrorComicId);
                EventTracker.getInstance().trackEvent("Switch Source", comic);
                return true;
            }

            return false;
        });

        // Closing the menu also closes the guide overlay, so the overlay does not stay up over a
        // closed menu.
        popupMenu.setOnDismissListener(menu ->
        {
            if (mShowcaseView != null && mShowcaseView.isShowing())
            {
                mShowcaseView.hide();
            }
        });

        toolbarLayout.setTitle(comic.name);
        // Expanded title margins are 16dp on the start and bottom edges only.
        toolbarLayout.setExpandedTitleMargin(GuiUtils.dp2px(this, 16), 0, 0, GuiUtils.dp2px(this, 16));

        updateFavoriteTags();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Captures the favorite item for later icon refreshes; its icon is only set once comic
        // exists. Returning true keeps the menu displayed.
        super.onPrepareOptionsMenu(menu);

        for (int i = 0; i < menu.size(); ++i)
        {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.favorite)
            {
                favoriteMenuItem = item;

                if (comic != null)
                {
                    updateFavoriteIcon(item);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated calls from adding the menu_detail items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Favorite, sort and each report reason are handled here. Only favorite and sort return
        // true directly; download and the report items fall through to super.
        int itemId = item.getItemId();

        if (itemId == R.id.favorite)
        {
            // Any exception from the toggle or the icon update is caught and printed, and the
            // "Favorite Manga" event is still tracked afterwards.
            try
            {
                MobclickAgent.onEvent(getApplication(), "Action_Favorite");
                toggleFavorite();
                updateFavoriteIcon(item);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            EventTracker.getInstance().trackEvent("Favorite Manga", comic);
            return true;
        }
        else if (itemId == R.id.download)
        {
            MobclickAgent.onEvent(getApplication(), "Action_Download");
            // Posts RxEvent 128 with no payload; this activity does not start any download here.
            RxBus.getInstance().post(new RxEvent(128));
        }
        else if (itemId == R.id.sort)
        {
            RxBus.getInstance().post(new RxEvent(126));
            EventTracker.getInstance().trackEvent("Sort");
            return true;
        }
        else if (itemId == R.id.adult_contents)
        {
            reportManga("adult_contents");
        }
        else if (itemId == R.id.offensive)
        {
            reportManga("offensive");
        }
        else if (itemId == R.id.prohibited_contents)
        {
            reportManga("prohibited_contents");
        }
        else if (itemId == R.id.unavailable)
        {
            reportManga("unavailable");
        }
        else if (itemId == R.id.copyright)
        {
            reportManga("copyright");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only an OK result for REQUEST_CODE_DOWNLOAD adds tasks. The "CHAPTERS" list goes to
     * presenter.addTask, and the result arrives in onTaskAddSuccess or onTaskAddFailed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DOWNLOAD)
        {
            ArrayList selectedChapters = data.getParcelableArrayListExtra("CHAPTERS");
            presenter.addTask(comic, selectedChapters);
            EventTracker.getInstance().trackEvent("Download Manga", comic);
        }
    }

    /**
     * Sends the report three ways: to Umeng with the reason as event id, to the presenter, and to
     * EventTracker. For id 10, name "Foo" and reason "offensive", the "type" value is
     * "10_Foo_offensive". The server reply arrives in onReportedMangaSuccess or
     * onReportedMangaFailed.
     */
    private void reportManga(String reason)
    {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Id", String.valueOf(comic.comicId));
        hashMap.put("name", String.valueOf(comic.name));
        hashMap.put("type", String.valueOf(comic.comicId + "_" + comic.name + "_" + reason));

        MobclickAgent.onEvent(getApplication(), reason, hashMap);
        presenter.reportManga(comic.comicId, reason);
        EventTracker.getInstance().reportTracking("Report Manga", comic, reason);
    }

    private void updateFavoriteIcon(MenuItem menuItem)
    {
        // Reads the current favorite state of comic, so it must run after any toggle to reflect
        // it.
        int icon = FavoriteManager.getInstance().isFavorite(comic) ? R.drawable.ic_fav_star_active : R.drawable.ic_fav_star_unactive;

        Drawable iconDrawable = getResources().getDrawable(icon);
        // Bounds come from the drawable's intrinsic size before it is set on the item.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        menuItem.setIcon(iconDrawable);
    }

    private void toggleFavorite()
    {
        FavoriteManager.getInstance().toggleFavorite(comic);
    }

    /**
     * Handles the author label and the read button. The author text is URL-encoded for the query
     * but kept raw for the title, so "A B" becomes "comics?q[author_eq]=A+B" with the title "A B".
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Intent intent = new Intent();
        if (id == R.id.author)
        {
            // search to all
            String query = authorView.getText().toString();
            try
            {
                query = URLEncoder.encode(query, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            intent.putExtra("query", "comics?q[author_eq]=" + query);
            intent.putExtra("title", authorView.getText().toString());
            intent.setClass(v.getContext(), SearchActivity.class);
            ComicApplication.launch(v.getContext(), intent);
        }
        else if (id == R.id.fab)
        {
            MobclickAgent.onEvent(getApplication(), "Action_Read");
            // Reading needs a non-empty chapter list. Then RxEvent 125 is posted with a
            // placeholder object; otherwise a toast asks the user to wait for the list.
            if (comic.chapters != null && comic.chapters.size() > 0)
            {
                Logger.d(DetailActivity.class.getSimpleName(), "onClick Read...");
                RxBus.getInstance().post(new RxEvent(125, new Object()));
            }
            else
            {
                Toast.makeText(getApplication(), R.string.load_chapter_list, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Standard way to open this page with a comic already in hand. The "Comic" extra makes
     * setupViews build the tabs right away and makes initData take the plain route.
     */
    public static final void launch(Context context, Comic comic, String parentScreen)
    {
        Intent intent = new Intent();
        intent.putExtra("Comic", comic);
        intent.putExtra(PARENT_SCREEN, parentScreen);
        intent.setClass(context, DetailActivity.class);
        ComicApplication.launch(context, intent);
    }

    @Override
    public ComicApplication getAppInstance()
    {
        return ComicApplication.sInstance;
    }

    /**
     * Only HTTP 410 is handled: a dialog that cannot be cancelled deletes any favorite stored
     * under comicId and then closes the activity. Every other failure is only logged, after any
     * source-switch dialog has been dismissed.
     */
    @Override
    public void onDetailLoadFailed(Throwable t)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (t instanceof HttpException)
        {
            int code = ((HttpException) t).code();
            if (code == HttpURLConnection.HTTP_GONE)
            { // GONE
                new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.manga_deleted_guidelines).setCancelable(false)
                                             .setPositiveButton(R.string.ok, (dialog, which) ->
                                             {
                                                 FavoriteManager manager = FavoriteManager.getInstance();
                                                 if (manager.isFavorite(comicId))
                                                 {
                                                     manager.deleteByComicId(comicId);
                                                 }
                                                 finish();
                                             }).show();
            }
        }
        Logger.d(DetailActivity.class.getSimpleName(), "error = %s", t.getMessage());
    }

    /**
     * A null result only dismisses the dialog. Otherwise the stored Favorite and History rows for
     * the loaded id get its updateAt. The first deep-link result also sets up the tabs and details
     * and may open a chapter. Every result then rebuilds the mirror menu, binds the info views and
     * posts RxEvent 123 with the comic.
     */
    @Override
    public void onDetailLoadSuccess(Comic loadedComic)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (loadedComic == null)
        {
            return;
        }
        FavoriteManager favoriteManager = FavoriteManager.getInstance();

        Favorite favorite = favoriteManager.queryByComicId(loadedComic.comicId);
        if (favorite != null)
        {
            favorite.setComicUpdateTime(loadedComic.updateAt);
            favoriteManager.update(favorite);
        }
        History history = HistoryManager.getInstance().queryByComicId(loadedComic.comicId);
        if (history != null)
        {
            history.setComicUpdateTime(loadedComic.updateAt);
            HistoryManager.getInstance().update(history);
        }
        // Opened without a comic in the intent (e.g. from deep linking): views still need to be initialized.
        if (getIntent().getSerializableExtra("Comic") == null && comic == null)
        {
            comic = loadedComic;
            setupTabs();
            initComicDetails();
            openChapterFromIntent();
        }
        else
        {
            comic = loadedComic;
        }

        // The icon is refreshed only when a favorite row exists for the loaded id.
        if(favorite != null && favoriteMenuItem != null)
            updateFavoriteIcon(favoriteMenuItem);
        List<Comic> comicList = comic.mirrors;
        popupMenu.getMenu().clear();
        // One item per mirror, with the mirror's source as its title. Only the entry matching the
        // current comic is checkable and checked, so the menu marks which source is shown.
        for (Comic mirror : comicList)
        {
            boolean checked = false;
            if (comic.comicId == mirror.comicId)
            {
                checked = true;
            }
            popupMenu.getMenu().add(Menu.NONE, mirror.comicId, Menu.NONE, mirror.source).setCheckable(checked).setChecked(checked);
        }

        // The guide opens the menu and overlay after each load until the overlay has been shown
        // once.
        if (!PreferenceManagerWrapper.instance(ComicApplication.sInstance).hasGuideToSwitchSource())
        {
            showSwitchSourceGuide(switchSourceView);
        }

        bindComicInfo();

        RxBus.getInstance().post(new RxEvent(123, comic));
        Logger.d(DetailActivity.class.getSimpleName(), "body = %s", comic.comicId);
    }

    @Override
    public void onTaskAddSuccess(ArrayList<Task> adds)
    {
        // Forwards the created tasks as RxEvent 130.
        RxBus.getInstance().post(new RxEvent(130, adds));
    }

    @Override
    public void onTaskAddFailed(Throwable t)
    {
        toast(getString(R.string.task_add_failed));
    }

    @Override
    public void onReportedMangaSuccess(ResponseBody body)
    {
        // Either OK or cancelling the dialog closes the activity after a successful report.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.report_message)).setPositiveButton("OK", (dialog, which) ->
        {
            dialog.dismiss();
            finish();
        }).setOnCancelListener((dialog) -> { finish(); }).create().show();
    }

    @Override
    public void onReportedMangaFailed(Throwable e)
    {
        Toast.makeText(this, getResources().getString(R.string.report_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void changeThemeColor(@ColorInt int color)
    {

    }

    /**
     * Fills the inherited deviceValues with the comic's source, name and id, for example "Manga:
     * Foo(10)", before the superclass builds its result. comic must be non-null here.
     */
    @Override
    protected String getDeviceValues()
    {
        deviceValues = "";
        deviceValues = "\nSource Manga: " + comic.source + "\n" + "Manga: " + comic.name + "(" + comic.comicId + ")" + "\n";
        return super.getDeviceValues();
    }

    private void updateFavoriteTags()
    {
        FavoriteManager.getInstance().updateTags(comic);
    }

    /**
     * The chapter from the URI query wins over the CHAPTER_INDEX extra. Only digit-only values
     * open the reader; this runs only on the first deep-link load.
     */
    private void openChapterFromIntent()
    {
        String chapterIndex = getIntent().getStringExtra(CHAPTER_INDEX);

        String dataString = getIntent().getDataString();
        String chapterIndexFromWebUri = null;
        if (!StringUtils.isEmpty(dataString))
        {
            Uri data = getIntent().getData();
            if (data != null && data.getQuery() != null)
            {
                // ../manga/detail?mangaId=xxx&chapterIndex=yyy
                chapterIndexFromWebUri = data.getQueryParameter(CHAPTER_INDEX);
            }
        }

        if (!StringUtils.isEmpty(chapterIndexFromWebUri) && TextUtils.isDigitsOnly(chapterIndexFromWebUri))
        {
            openReaderAtChapter(chapterIndexFromWebUri);
        }
        else if (!StringUtils.isEmpty(chapterIndex) && TextUtils.isDigitsOnly(chapterIndex))
        {
            openReaderAtChapter(chapterIndex);
        }
    }

    /**
     * Opens the reader class returned by ReaderActivity.readerMode with the comic, its id as
     * OriginComicId, the zero-based index and a deep-link flag.
     */
    private void openReaderAtChapter(String chapterIndex)
    {
        // Link indices count from 1, the reader from 0, e.g. "3" becomes 2. Only numeric text
        // gets here.
        Integer chapterIndexInt = Integer.valueOf(chapterIndex) - 1;
        Intent intent = new Intent();
        intent.setClass(ComicApplication.sInstance, ReaderActivity.readerMode());
        intent.putExtra("Comic", comic);
        intent.putExtra("OriginComicId", comic.comicId);
        intent.putExtra("ChapterIndex", chapterIndexInt);
        intent.putExtra("DeepLinkingOpening", true);
        ComicApplication.launch(this, intent);
    }

    /**
     * Returns null while a deep-link load is still pending.
     */
    public Comic getComic()
    {
        return comic;
    }

    private void reportCrashlyticsInfo()
    {
        // Skips the keys when no comic is set yet.
        if (this.comic != null)
        {
            Crashlytics.setInt(MANGA_ID_KEY, comic.comicId);
            Crashlytics.setString(MANGA_TITLE_KEY, comic.name);
        }
    }
}
