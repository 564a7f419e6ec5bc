/*
 * Finds the fragment's RecyclerView and SwipeRefreshLayout by id in the given root view and
 * assigns them to its fields; findRequiredViewAsType throws if a view is missing or has the wrong
 * type. unbind clears those fields and the target.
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

public class SourceSelectFragment_ViewBinding implements Unbinder {
  private SourceSelectFragment target;

  @UiThread
  public SourceSelectFragment_ViewBinding(SourceSelectFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.swipe = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'swipe'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SourceSelectFragment target = this.target;
    // Because target is nulled first, a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.swipe = null;
  }
}
