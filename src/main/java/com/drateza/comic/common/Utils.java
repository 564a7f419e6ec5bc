package com.drateza.comic.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.drateza.comic.R;
import com.drateza.comic.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";

    private static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/comicreader.example";

    /**
     * A code derived from this device and app: the SHA-1 hex of ANDROID_ID and the package name.
     * It is the same on every call on one device and differs between devices.
     */
    public static String blockCode(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha1Hex((androidId + ":" + context.getPackageName()).getBytes());
    }

    /**
     * Opens this app's page in the store app, or on the web when there is no store app.
     */
    public static void openMarket(Context context) {
        String packageName = context.getPackageName();
        try {
            openWithMarket(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openWithBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * The page through the Facebook app when it is installed, else its web address.
     */
    public static String getFacebookPageURL(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return "fb://facewebmodal/f?href=" + FACEBOOK_PAGE_URL;
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_PAGE_URL;
        }
    }

    /**
     * The SHA-1 of the app's signing certificate as upper-case hex without separators, or "" when
     * the app has no signature.
     */
    public static String getSHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return sha1Hex(signatures[0].toByteArray()).toUpperCase(Locale.US);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The saved theme colour, or the default one when none is saved.
     */
    public static int getThemeColor(Context context) {
        int color = PreferenceManagerWrapper.instance(context).getThemeColor();
        if (color == Integer.MAX_VALUE) {
            return ContextCompat.getColor(context, R.color.theme_color);
        }
        return color;
    }

    /**
     * The items joined by the separator, e.g. "a,b"; "" for null or no items.
     */
    public static String join(String separator, String[] items) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static void openWithBrowser(Context context, String url) {
        try {
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no app opens %s", url);
        }
    }

    /**
     * Throws ActivityNotFoundException when no store app handles the URL.
     */
    public static void openWithMarket(Context context, String url) {
        context.startActivity(viewIntent(url));
    }

    /**
     * A time in milliseconds as a date, e.g. "2018-06-01".
     */
    public static String timeFormat(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Callers may pass the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static String sha1Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
