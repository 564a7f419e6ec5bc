/*
 * Fills ChapterFragment's refresh layout and list fields from the swipe and recyclerview ids in
 * the given root, and unbind sets them to null again. Unlike the other fragments, the refresh
 * layout is looked up first.
 */
package com.drateza.comic.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drateza.comic.R;

/**
 * Binds the list and its pull-to-refresh layout. Both views are required, so a layout missing
 * either id fails at bind time.
 */
public class ChapterFragment_ViewBinding implements Unbinder {
  private ChapterFragment target;

  @UiThread
  public ChapterFragment_ViewBinding(ChapterFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChapterFragment target = this.target;
    // A repeated unbind throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // With target gone, the fragment is no longer reachable from this binding.
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
  }
}
