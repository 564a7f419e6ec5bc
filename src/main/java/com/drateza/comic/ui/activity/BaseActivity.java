/*
 * Base screen for the app's activities: onCreate puts the layoutRes() layout in place through
 * inflateActivityView, binds views with ButterKnife, and makes the toolbar the action bar with an
 * up arrow. It then applies the stored theme colour and calls setupViews, initPresenter and
 * initData in that order. Glide requests pause on stop and resume on start, IronSource gets resume
 * and pause calls, and the presenter is detached on destroy. Every menu gets a feedback item that
 * opens a send chooser with device details and, when capture succeeds, a window screenshot.
 */
package com.drateza.comic.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.StringUtils;
import com.drateza.comic.log.Logger;
import com.drateza.comic.presenter.BasePresenter;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.ironsource.mediationsdk.IronSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public abstract class BaseActivity extends BaseBrireNoBannerActivity {


	private static final String TAG = "BaseActivity";
	protected Toolbar toolBar;
	protected FloatingActionButton fab;
	/**
	 * Immersive-sticky full-screen flags shared by hideNav, its visibility listener and
	 * onWindowFocusChangedDelegate, so all three restore the same state.
	 */
	final int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	private static final int MENU_FEEDBACK_ID = 12312312;
	public static final String LINE_BREAK = "\n";
	/**
	 * Report text from getDeviceValues, which appends to it unless it is empty; support sets it
	 * back to an empty string after use so the next report holds a single block.
	 */
	public  String deviceValues;

	BasePresenter presenter;
	protected abstract int layoutRes();
	protected BasePresenter initPresenter() {
		return null;
	}


	/**
	 * Does nothing if R.id.content already holds a fragment of the same class, compared by
	 * canonical name; otherwise a new instance built with args replaces it, committed without a
	 * back-stack entry, so Back does not bring the old fragment back.
	 */
	protected void replaceContent(Class<? extends Fragment> clazz, Bundle args) {
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && clazz.getCanonicalName().equals(currentFragment.getClass().getCanonicalName())) {
			Logger.w(TAG, "fragment %s can not be replaced,because already has one instance of it", clazz.getCanonicalName());
			return;
		}
		Fragment fragment = Fragment.instantiate(getApplication(), clazz.getCanonicalName(), args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content, fragment);
		transaction.commit();
	}

	Fragment getCurrentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		return fragmentManager.findFragmentById(R.id.content);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Glide.with(this).resumeRequestsRecursive();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// IronSource failures are printed and swallowed so the activity still resumes; onPause
		// treats them the same way.
		try{
			IronSource.onResume(this);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		try{
			IronSource.onPause(this);
		}catch (Exception e){
			e.printStackTrace();
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
		Glide.with(this).pauseRequestsRecursive();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before ButterKnife.bind and the findViewById calls, since
		// they look up views inside it.
		inflateActivityView(layoutRes());
		ButterKnife.bind(this);
		toolBar = findViewById(R.id.toolbar);
		fab = findViewById(R.id.fab);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setupViews();
		int themeColor = PreferenceManagerWrapper.instance(this).getThemeColor();
		changeThemeColor(themeColor);

		// The presenter is made before initData because subclasses load data through it there.
		presenter = initPresenter();
		initData();
	}

	protected void setupViews() {

	}


	protected void initData() {

	}


	private void addFeedbackItem(Menu menu) {
		String title = getString(R.string.send_feedback);
		MenuItem item = menu.add(Menu.NONE, MENU_FEEDBACK_ID, Menu.NONE, title);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		if (itemId == MENU_FEEDBACK_ID) {
			support();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menu != null)
			addFeedbackItem(menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.detachView();
		}
	}

	private int sdkVersion;

	/**
	 * Records the SDK level for onWindowFocusChangedDelegate and, on KitKat or later, hides the
	 * bars; the listener puts the flags back whenever the FULLSCREEN bit is cleared, e.g. after
	 * the user swipes the bars in.
	 */
	protected void hideNav() {
		sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						decorView.setSystemUiVisibility(systemUiFlags);
					}
				}
			});
		}
	}

	/**
	 * Works only after hideNav has run: until then sdkVersion is 0 and the check fails. Regaining
	 * focus re-applies the flags.
	 */
	protected void onWindowFocusChangedDelegate(boolean hasFocus) {
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			if (hasFocus) {
				getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
			}
		}
	}

	public void changeThemeColor(int themeColor) {
		// Integer.MAX_VALUE means no custom colour. Only the status bar is reset to colorPrimary, and the
		// toolbar and fab keep their layout colours.
		if (themeColor == Integer.MAX_VALUE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
			}
			return;
		}
		// setStatusBarColor exists from Lollipop on; toolbar and fab are null-checked because a
		// layout may not have them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(themeColor);
		}
		if (toolBar != null) {
			toolBar.setBackgroundColor(themeColor);
		}
		if (fab != null) {
			fab.setBackgroundTintList(ColorStateList.valueOf(themeColor));
		}
	}


	protected void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}


	protected void support() {
		// JPEG send intent with the activity title in the subject and device details as body;
		// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the screenshot's content URI.
		Intent intent = new Intent(Intent.ACTION_SEND);
		Uri uri = captureScreenshotUri();
		intent.setType("image/jpeg");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@comicapp.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Here is some feedback: " + getTitle());
		intent.putExtra(Intent.EXTRA_TEXT,getDeviceValues());
		if(uri!=null){
			intent.putExtra(Intent.EXTRA_STREAM, captureScreenshotUri());
		}
		deviceValues="";
		startActivity(Intent.createChooser(intent, "Send mail..."));
	}


	protected String getDeviceValues() {
		StringBuilder sb = new StringBuilder().append(LINE_BREAK)
				.append("ID: " + ComicApplication.getUid() + LINE_BREAK)
				.append("Language: " + getPreferredLanguageName() + LINE_BREAK)
				.append("Device Model: " + Build.MODEL + LINE_BREAK)
				.append("Device Brand: " + Build.BRAND + LINE_BREAK)
				.append("System Name: Android" + LINE_BREAK)
				.append("System Version: " + Build.VERSION.RELEASE + LINE_BREAK)
				.append("User Agent: " + System.getProperty("http.agent") + LINE_BREAK)
				.append("Build Number: 316" + LINE_BREAK)
				.append("App Version: 2.16.4" + LINE_BREAK);

		// An empty deviceValues is replaced by the block; otherwise the block is appended, so two
		// calls without support's reset in between return the details twice.
		if(StringUtils.isEmpty(deviceValues)){
			deviceValues = sb.toString();
		}
		else{
			deviceValues+= sb.toString();
		}
		return deviceValues;
	}


	private String getPreferredLanguageName() {
		PreferenceManagerWrapper prefsManager = PreferenceManagerWrapper.instance(this);
		String preferredLanguage = prefsManager.getPreferLanguage();
		// Any casing of "auto" reports the device language, e.g. a French locale gives "Auto -
		// French"; other values are treated as language codes.
		if(preferredLanguage.toLowerCase().equals("auto")) {
			preferredLanguage = "Auto - " + getLocaleLanguageName (this);
		} else {
			preferredLanguage = toLanguageName(preferredLanguage);
		}
		return preferredLanguage;
	}

	private Locale getLocale (Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return context.getResources().getConfiguration().getLocales().get(0);

		return context.getResources().getConfiguration().locale;
	}

	private String getLocaleLanguageName (Context context) {
		Locale loc = getLocale(context);
		return loc == null ? "English" : toLanguageName(loc.getLanguage());
	}

	private String toLanguageName(String language) {
		String lang = null;
		// Codes are compared lower-cased, so "PT" gives "Portuguese"; only es, pt, zh and fr have
		// names here, and anything else, "en" included, becomes English.
		language = language.toLowerCase();
		switch (language) {
			case "es":
				lang = "Spanish";
				break;
			case "pt":
				lang = "Portuguese";
				break;
			case "zh":
				lang = "Chinese";
				break;
			case "fr":
				lang = "French";
				break;
			default:
				lang = "English";
		}
		return lang;

	}


	public void blockAd(){

	}
	/**
	 * Draws the window's root view into a bitmap, writes it as a quality-100 JPEG named by the
	 * current time into the private MangaSupportScreenshots directory, and returns a FileProvider
	 * content URI. Any Throwable is logged to Crashlytics and yields null; finally flushes and
	 * closes the stream either way.
	 */
	private Uri captureScreenshotUri() {
		FileOutputStream outputStream = null;
		try {

			String timestamp =  DateFormat.format("yyyy-MM-dd_hh:mm:ss", new Date()).toString();
			File imageFile;
			Uri photoURI =null;
			try {
				File directory = getApplicationContext().getDir("MangaSupportScreenshots", Context.MODE_PRIVATE);
				String imagePath = directory.getAbsolutePath() + File.separator + timestamp + ".jpg";
				if (!directory.exists()) {
					directory.mkdir();
				}
				View rootView = getWindow().getDecorView().getRootView();
				// With the drawing cache on, rootView.getDrawingCache() gives the screen as a Bitmap.
				rootView.setDrawingCacheEnabled(true);
				Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
				rootView.setDrawingCacheEnabled(false);

				imageFile = new File(imagePath);
				outputStream = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

				// The authority has to match a FileProvider declared in the manifest whose paths
				// cover this directory; otherwise getUriForFile throws and the catch turns that
				// into a null result.
				photoURI = FileProvider.getUriForFile(getApplicationContext(),
						"com.mangalife.mangamaster.fileprovider",
						imageFile);
			}catch (Throwable e){
				e.printStackTrace();
				Crashlytics.logException(e);
			}
			return photoURI;
		} finally {
			if(outputStream!=null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}
	}

}
