/*
 * Shows a reader settings screen seeded from the stored screen orientation, reading direction and
 * reading mode, with a switch-gated seek bar that applies a custom brightness live. The spinner
 * listeners and the seek bar update the activity's fields. The confirm button copies those fields
 * into a result Intent with code 10000, then finishes. Nothing is written back to preferences
 * here; the caller receives the values through the result. Back press finishes without this code
 * setting a result.
 */
package com.drateza.comic.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.drateza.comic.R;
import com.drateza.comic.common.BrightnessManager;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.log.Logger;

public class ReaderSettingsActivity extends BaseActivity {
    /**
     * Current choices: read from preferences in setupViews, overwritten by the spinner listeners,
     * and read by saveSettings.
     */
    int screenOrientation, readDirection, readMode;

    @BindView(R.id.spinner_rotation)
    AppCompatSpinner spinnerRotation;
    @BindView(R.id.spinner_direction)
    AppCompatSpinner spinnerDirection;
    @BindView(R.id.spinner_mode)
    AppCompatSpinner spinnerMode;
    @BindView(R.id.confirm)
    TextView confirm;
    @BindView(R.id.seekBar)
    AppCompatSeekBar seekBar;
    @BindView(R.id.switch_custom)
    SwitchCompat switchCompat;

    /**
     * Starts from the activity's current brightness and is overwritten by every seek bar change.
     */
    float brightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place during the base class's
        // creation steps.
        setInflateAd(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Touches outside the window do not close it, so the screen ends only through confirm or
        // back.
        setFinishOnTouchOutside(false);
        brightness = BrightnessManager.getActivityBrightness(ReaderSettingsActivity.this);
        Logger.d(ReaderSettingsActivity.class.getSimpleName(), "init brightness = %s", brightness);

        screenOrientation = PreferenceManagerWrapper.instance(getApplicationContext()).
                getScreenOrientation();
        readDirection = PreferenceManagerWrapper.instance(getApplicationContext()).
                getReadOrientation();
        readMode = PreferenceManagerWrapper.instance(getApplicationContext()).readMode();

        setTitle(getString(R.string.settings));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off disables the seek bar and clears the brightness override;
                // brightness keeps its last value, but saveSettings skips it because the bar is
                // disabled.
                seekBar.setEnabled(isChecked);
                if (!isChecked) {
                    BrightnessManager.setActivityBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, ReaderSettingsActivity.this);
                }
            }
        });
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 50 on a bar with max 100 gives 0.5.
                brightness = (float) progress / seekBar.getMax();
                Logger.d(ReaderSettingsActivity.class.getSimpleName(), "brightness = %s", brightness);
                // Only user drags apply the brightness; programmatic progress changes just update
                // the field.
                if (fromUser) {
                    BrightnessManager.setActivityBrightness(brightness, ReaderSettingsActivity.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                finish();
            }
        });
        // The spinner position is the stored orientation plus one, so a stored -1 selects position
        // 0; the listener maps the chosen position back through the entry-values array instead of
        // subtracting one.
        spinnerRotation.setSelection(screenOrientation + 1);
        spinnerRotation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] values = ReaderSettingsActivity.this.getResources().getStringArray(R.array.screen_rotation_entry_values);
                // parseInt throws NumberFormatException if an entry value is not an integer.
                screenOrientation = Integer.parseInt(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The direction is used as the position directly, with no offset.
        spinnerDirection.setSelection(readDirection);
        spinnerDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] values = ReaderSettingsActivity.this.getResources().getStringArray(R.array.reading_direction_entry_values);
                readDirection = Integer.parseInt(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The position is the stored mode minus one, so mode 1 selects position 0.
        spinnerMode.setSelection(readMode - 1);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] values = ReaderSettingsActivity.this.getResources().getStringArray(R.array.reading_mode_entry_values);
                readMode = Integer.parseInt(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private void saveSettings() {
        Intent data = new Intent();
        data.putExtra("SCREEN_ORIENTION", screenOrientation);
        data.putExtra("SCREEN_DIRECTION", readDirection);
        data.putExtra("READER_MODE", readMode);
        // brightness is only returned when custom brightness is switched on
        if (seekBar.isEnabled()) {
            data.putExtra("SCREEN_BRIGHTNESS", brightness);
        }
        // The caller must match result code 10000, not RESULT_OK, to read these extras.
        setResult(10000, data);
    }


    @Override
    protected int layoutRes() {
        return R.layout.activity_reader_settings;
    }
}
