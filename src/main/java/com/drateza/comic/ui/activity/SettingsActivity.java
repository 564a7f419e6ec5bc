/*
 * Hosts the settings screen: the activity puts a PreferenceFragment into its content area and acts
 * as the view for SettingsPresenter, which moves files when the storage location changes. Tapping
 * the storage preference first asks for write permission and then opens a storage editor dialog
 * tagged with request code 3. A result with that code that carries a tree URI reaches
 * onActivityResult, which shows a progress dialog, holds the new URI as pending and asks the
 * presenter to move the files. The presenter then calls back success or failure, and only success
 * saves the pending path. Other preferences post bus events or record analytics events.
 */
package com.drateza.comic.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.Utils;
import com.drateza.comic.component.DialogCaller;
import com.drateza.comic.log.Logger;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.SettingsPresenter;
import com.drateza.comic.rx.RxBus;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.service.DownloadService;
import com.drateza.comic.ui.fragment.ProgressDialogFragment;
import com.drateza.comic.ui.fragment.StorageEditorDialogFragment;
import com.drateza.comic.ui.iview.ISettingsView;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rx.functions.Action1;

public class SettingsActivity extends BaseActivity implements DialogCaller, ISettingsView {

    /**
     * Request code given to StorageEditorDialogFragment; onActivityResult and onDialogResult both
     * match it to pick out storage results from other requests.
     */
    private static final int storageRequestCode = 3;

    /**
     * Static so the activity and its static nested fragment share it: the fragment sets it to the
     * current root URI before opening the editor, and onFileMoveSuccess replaces it with the new
     * path.
     */
    private static String storagePath = "";

    SettingsPresenter presenter;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    /**
     * Created once in setupViews and reused for every move; shown before presenter.moveFiles and
     * dismissed in both presenter callbacks.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Tree URI string of the chosen folder, kept between onActivityResult and onFileMoveSuccess so
     * the storage preference is written only after the files have moved.
     */
    private String pendingStoragePath;

    @Override
    protected void setupViews() {
        super.setupViews();

        setTitle(getString(R.string.settings));
        fab.setVisibility(View.GONE);
        reArrangeContent(true);
        progressDialog = ProgressDialogFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = new SettingsFragment();
        // replace, rather than add, swaps out whatever fragment is already in R.id.content, so
        // running onCreate again does not stack a second settings fragment.
        getFragmentManager().beginTransaction().replace(R.id.content, fragment, "Settings_Fragment").commit();
    }

    @Override
    protected BasePresenter initPresenter() {
        // Attaching this activity as the view lets moveFiles report back through onFileMoveSuccess
        // or onExecuteFail.
        presenter = new SettingsPresenter();
        presenter.attachView(this);
        return presenter;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int layoutRes() {
        return R.layout.app_bar_main;
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result with the storage code is handled; a cancelled pick or any other
        // code leaves the progress dialog unshown.
        if (resultCode == Activity.RESULT_OK && requestCode == storageRequestCode) {
            showProgressDialog();
            EventTracker.getInstance().trackEvent("Changing Storage Path");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri treeUri = resultData.getData();
                final int RESOLVER_PERMISSION = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Keeps only the read and write grant bits of the returned flags, so the persisted
                // grant asks for no other modes.
                final int takeFlags = resultData.getFlags() & RESOLVER_PERMISSION;
                // Persisting the grant keeps access to the picked folder after the app restarts,
                // and the saved storage preference depends on that access.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                pendingStoragePath = treeUri.toString();
                DocumentFile destDocumentFile = DocumentFile.fromTreeUri(this, treeUri);

                presenter.moveFiles(destDocumentFile);
            }
        }
    }

    public void showProgressDialog() {
        progressDialog.show(getFragmentManager(), null);
    }

    public void hideProgressDialog() {
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws when the
        // presenter's callback arrives after the activity has saved its state.
        progressDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onDialogResult(int requestCode, Bundle bundle) {
        // A dialog result carrying the storage code is reported as a failed launch of the document
        // UI; other codes are ignored.
        if (requestCode == storageRequestCode) {
            toast(getString(R.string.launch_documentui_failed));
        }
    }

    @Override
    public void onFileMoveSuccess() {
        hideProgressDialog();
        // The order matters: the preference and the shared path change only after a successful
        // move, and the application's root document file is re-initialised after both hold the new
        // value.
        PreferenceManagerWrapper.instance(this).setStorage(pendingStoragePath);
        storagePath = pendingStoragePath;
        ComicApplication.sInstance.initRootDocumentFile();

        toast(getString(R.string.move_success));
        EventTracker.getInstance().trackEvent("Changing Storage Path Done");
    }

    @Override
    public void onExecuteFail() {
        hideProgressDialog();
        toast(getString(R.string.move_failed));
        EventTracker.getInstance().trackEvent("Changing Storage Path Failed");
    }

    /**
     * Public and static so the framework can re-create it on its own; it reads the outer class's
     * static storagePath and storageRequestCode.
     */
    public static final class SettingsFragment extends PreferenceFragment implements Preference
            .OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Builds the language list from a JSON object that maps codes to display names and adds it
         * to the screen. An empty string adds nothing, and any exception, such as malformed JSON,
         * is logged with no list added. For example, {"en":"English","de":"Deutsch"} gives entries
         * Auto, English, Deutsch and values auto, en, de. The order after Auto follows HashMap
         * iteration.
         */
        private void loadLanguagePreference() {

            String languagesJson = "";
            try {
                languagesJson = PreferenceManagerWrapper.instance(getActivity()).getSupportedLanguage();
                if (!TextUtils.isEmpty(languagesJson)) {
                    Gson gson = new Gson();
                    HashMap<String, String> map = gson.fromJson(languagesJson, new
                            TypeToken<HashMap<String, String>>() {
                            }.getType());
                    Iterator it = map.entrySet().iterator();
                    // One extra slot in each array reserves index 0 for the automatic option,
                    // which is why i starts at 1.
                    String[] entries = new String[map.size() + 1];
                    entries[0] = "Auto";
                    String[] entryValues = new String[map.size() + 1];
                    entryValues[0] = "auto";
                    int i = 1;
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry) it.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        entries[i] = value;
                        entryValues[i] = key;
                        i++;

                    }
                    ListPreference preference = new ListPreference(getActivity());
                    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Logger.d(SettingsActivity.class.getSimpleName(), "language = %S", newValue);
                            // Picking the language that is already preferred (case-insensitive)
                            // returns false, which rejects the change and posts no event. Any
                            // other choice broadcasts RxEvent 132 and is then stored.
                            if (PreferenceManagerWrapper.instance(getActivity()).getPreferLanguage().equalsIgnoreCase
                                    (newValue.toString()))
                                return false;
                            RxBus.getInstance().post(new RxEvent(132));
                            return true;
                        }
                    });
                    preference.setTitle(R.string.preferred_language);
                    preference.setSummary(R.string.prefferd_language_summary);
                    preference.setEntries(entries);
                    preference.setEntryValues(entryValues);
                    preference.setOrder(0);
                    preference.setDefaultValue("auto");
                    // The ListPreference stores its chosen value under this key, and "auto"
                    // applies until the user picks another.
                    preference.setKey("PREF_LANGUAGE");
                    getPreferenceScreen().addPreference(preference);
                }
            } catch (Exception e) {
                Logger.w(SettingsActivity.class.getSimpleName(), "exception = %s", e.getMessage());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);
            ListPreference preference = new ListPreference(getActivity());
            preference.setTitle(R.string.preferred_language);
            preference.setSummary(R.string.prefferd_language_summary);
            // Runs after the XML is inflated, because it adds to the screen that
            // addPreferencesFromResource creates.
            loadLanguagePreference();
            // Each key must exist in R.xml.preference: a missing key makes findPreference return
            // null, and the next call then throws.
            Preference pref = findPreference("CHANGE_THEME");
            pref.setOnPreferenceClickListener(this);
            pref = findPreference("STORAGE");
            pref.setOnPreferenceClickListener(this);
            pref = findPreference("FEEDBACK");
            pref.setOnPreferenceClickListener(this);
            pref = findPreference("BACKUP");
            pref.setOnPreferenceClickListener(this);
            pref = findPreference("PRIVACY_POLICY");
            pref.setOnPreferenceClickListener(this);

            // These three change listeners only record analytics; onPreferenceChange returns true,
            // so the values are still saved.
            pref = findPreference("SCREEN_ORI");
            pref.setOnPreferenceChangeListener(this);

            pref = findPreference("READ_MODE");
            pref.setOnPreferenceChangeListener(this);

            pref = findPreference("READ_ORI");
            pref.setOnPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            String key = preference.getKey();

            if (key.equals("CHANGE_THEME")) {
                showThemeColorPicker();
            } else if (key.equals("STORAGE")) {
                // The permission result arrives asynchronously through the Action1. A grant leads
                // to the storage editor and a denial to a toast.
                requestPermission(new RxPermissions(getActivity()), new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        onStoragePermissionResult(granted);
                    }

                    public void onStoragePermissionResult(Boolean granted) {
                        if (granted) {
                            // Sets the shared storagePath to the current root URI, so the editor
                            // dialog opens on the present location.
                            storagePath = ComicApplication.sInstance.getDocumentFile().getUri().toString();
                            // While a download task is running, changing storage is refused with a
                            // restart message instead of opening the editor.
                            if (DownloadService.hasRunningTask()) {
                                Toast.makeText(getActivity(), R.string.restart_app, Toast.LENGTH_SHORT).show();
                            } else {
                                StorageEditorDialogFragment.newInstance(R.string.settings_other_storage,
                                        storagePath, storageRequestCode).show(getFragmentManager(), null);
                            }
                        } else {
                            Toast.makeText(ComicApplication.sInstance, R.string.no_storage, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                });
            } else if (key.equals("FEEDBACK")) {
                Utils.openMarket(getActivity());
            } else if (key.equalsIgnoreCase("BACKUP")) {
                Intent intent = new Intent(getActivity(), BackupActivity.class);
                startActivity(intent);
            } else if (key.equals("PRIVACY_POLICY")) {
                Utils.openWithBrowser(getActivity(), "https://comics.example/2018/06/privacy-policy.html");
            }
            // Returns true for every key, which marks the click as handled.
            return true;
        }

        public void requestPermission(RxPermissions permissions, Action1<Boolean> permissionResultAction) {
            permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permissionResultAction);
        }

        private void showThemeColorPicker() {
            ColorPickerDialogBuilder.with(getActivity())
                    .setTitle(getActivity().getString(R.string.custom_theme_color))
                    .initialColor(ContextCompat.getColor(ComicApplication.sInstance, R.color.theme_color))
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        // Live selection is ignored; only the confirm button applies a color.
                        @Override
                        public void onColorSelected(int selectedColor) {
                        }
                    })
                    .setPositiveButton(getActivity().getString(R.string.confirm),
                            new ColorPickerClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedColor, Integer[]
                                        allColors) {
                                    // Saves the color first and then posts RxEvent 122 with it, so
                                    // bus subscribers receive the color that has just been stored.
                                    PreferenceManagerWrapper.instance(getActivity()).setThemeColor(selectedColor);
                                    RxBus.getInstance().post(new RxEvent(122,
                                            selectedColor));
                                }
                            })
                    .setNegativeButton(getActivity().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                // Cancel does nothing beyond the dialog's default dismissal, so
                                // the stored color stays unchanged.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .build()
                    .show();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Holds the analytics extra. For keys outside the three below it stays null and
            // nothing is tracked.
            Pair[] pair = {null};
            if (key.equals("SCREEN_ORI")) {

                // List values arrive as strings, so the constants are compared as strings. Any
                // value other than unspecified (-1) or portrait (1) counts as Landscape, so
                // landscape (0) logs Landscape and -1 logs Portrait.
                pair[0] = (!newValue.equals(String.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)) && !newValue.equals
                        (String.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))) ? new Pair<>("extra",
                        "Landscape") : new Pair
                        <>
                        ("extra", "Portrait");
                EventTracker.getInstance().trackEvent("Orientation Changed", pair[0]);

            } else if (key.equals("READ_MODE")) {
                // Any value other than the water-mode constant is logged as Page.
                pair[0] = newValue.equals(String.valueOf(PreferenceManagerWrapper.READ_MODE_WATER)) ? new Pair<>
                        ("extra", "Water") : new Pair<>("extra", "Page");
                EventTracker.getInstance().trackEvent("Reading Mode Changed", pair[0]);
            } else if (key.equals("READ_ORI")) {
                // The left-to-right and right-to-left constants are named; any other value is
                // logged as Up to Down.
                pair[0] = newValue.equals(String.valueOf(PreferenceManagerWrapper.READER_TURN_LTR)) ? new Pair<>("extra",
                        "Left to Right") :
                        newValue.equals(String.valueOf(PreferenceManagerWrapper.READER_TURN_RTL)) ? new Pair<>("extra",
                                "Right to left") :
                                new Pair<>("extra", "Up to Down");
                EventTracker.getInstance().trackEvent("Reading Direction Changed", pair[0]);
            }
            // Always true, so every change is saved whatever its key.
            return true;
        }
    }

}
