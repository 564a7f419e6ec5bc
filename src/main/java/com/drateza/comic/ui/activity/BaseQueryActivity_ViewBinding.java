/*
 * Sets BaseQueryActivity's five view fields from the activity's layout when it is constructed, and
 * sets them back to null in unbind. The target reference is dropped on unbind, so the bindings can
 * be cleared only once.
 */
package com.drateza.comic.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drateza.comic.R;

/**
 * Binds the five BaseQueryActivity views by id and clears them again on unbind. MoreActivity and
 * SearchActivity have no binding of their own, so ButterKnife uses this one for them.
 */
public class BaseQueryActivity_ViewBinding implements Unbinder {
  private BaseQueryActivity target;

  @UiThread
  public BaseQueryActivity_ViewBinding(BaseQueryActivity target) {
    // With no root given, the window's whole decor view is searched, so the ids may be anywhere in
    // the activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseQueryActivity_ViewBinding(BaseQueryActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if the id is missing or the view
    // has another type, so a layout change fails here and not later.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.filters = Utils.findRequiredViewAsType(source, R.id.filters, "field 'filters'", RecyclerView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.tips = Utils.findRequiredViewAsType(source, R.id.tips, "field 'tips'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseQueryActivity target = this.target;
    // A second unbind throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.filters = null;
    target.mRecyclerView = null;
    target.mSwipeRefresh = null;
    target.tips = null;
  }
}
