/*
 * Binds the six annotated view fields of ReaderSettingsActivity by looking up each id in a source
 * view, and clears them again on unbind. The one-argument constructor uses the window's decor
 * view, so the layout must already be inflated into the window. Unbind may run only once per
 * binding.
 */
package com.drateza.comic.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drateza.comic.R;

public class ReaderSettingsActivity_ViewBinding implements Unbinder {
  private ReaderSettingsActivity target;

  @UiThread
  public ReaderSettingsActivity_ViewBinding(ReaderSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReaderSettingsActivity_ViewBinding(ReaderSettingsActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted field name
    // goes into that error.
    target.spinnerRotation = Utils.findRequiredViewAsType(source, R.id.spinner_rotation, "field 'spinnerRotation'", AppCompatSpinner.class);
    target.spinnerDirection = Utils.findRequiredViewAsType(source, R.id.spinner_direction, "field 'spinnerDirection'", AppCompatSpinner.class);
    target.spinnerMode = Utils.findRequiredViewAsType(source, R.id.spinner_mode, "field 'spinnerMode'", AppCompatSpinner.class);
    target.confirm = Utils.findRequiredViewAsType(source, R.id.confirm, "field 'confirm'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", AppCompatSeekBar.class);
    target.switchCompat = Utils.findRequiredViewAsType(source, R.id.switch_custom, "field 'switchCompat'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReaderSettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a second unbind hits the check above and throws.
    this.target = null;

    // Nulling the fields drops the activity's references to the views.
    target.spinnerRotation = null;
    target.spinnerDirection = null;
    target.spinnerMode = null;
    target.confirm = null;
    target.seekBar = null;
    target.switchCompat = null;
  }
}
