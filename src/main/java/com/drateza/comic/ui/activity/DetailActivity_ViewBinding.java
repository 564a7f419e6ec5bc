/*
 * Sets DetailActivity's tab layout, view pager and floating read button from the activity's layout
 * when constructed, and nulls them in unbind, which may run only once.
 */
package com.drateza.comic.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drateza.comic.R;

/**
 * Binds DetailActivity's tabs, pager and read button by id and clears them again on unbind.
 */
public class DetailActivity_ViewBinding implements Unbinder {
  private DetailActivity target;

  @UiThread
  public DetailActivity_ViewBinding(DetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DetailActivity_ViewBinding(DetailActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the stated type; the fab id
    // fills the field mReadContinue.
    target.tab = Utils.findRequiredViewAsType(source, R.id.tab, "field 'tab'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.mReadContinue = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mReadContinue'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailActivity target = this.target;
    // Because target is cleared first, any later unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tab = null;
    target.viewPager = null;
    target.mReadContinue = null;
  }
}
