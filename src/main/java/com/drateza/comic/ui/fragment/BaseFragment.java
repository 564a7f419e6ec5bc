/*
 * Base class for the app's fragments: it inflates the layout named by resLayout, binds fields with
 * ButterKnife, and then drives subclass setup in a fixed order of setupViews, initPresenter and
 * initData. The returned presenter is kept so it can be detached in onDestroy. Page start and end
 * are reported to analytics in onResume and onPause, keyed by the concrete class's simple name.
 */
package com.drateza.comic.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.drateza.comic.presenter.BasePresenter;
import com.umeng.analytics.MobclickAgent;

/**
 * Base class for Fragments.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    private static final String SINGLETON_KEY = "singleton";
    View rootView;
    private BasePresenter presenter;

    protected abstract int resLayout();

    /**
     * rootView is set only in onCreateView, so this works only after the view has been created.
     */
    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // manager adds the view itself.
        rootView = inflater.inflate(resLayout(), container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    protected void toast(String content) {
        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        // The views must be bound before initPresenter runs, and initData often issues presenter
        // calls, so this order cannot be swapped.
        presenter = initPresenter(); // Presenter should be created before data is initiated.
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    public void blockAd() {
        removeAds();
    }

    /**
     * No-op by default, and it is reached only through blockAd.
     */
    void removeAds() {
    }

    @Override
    public void onDestroy() {
        // Null when onViewCreated never ran, so there is no presenter to detach.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    /**
     * Defaults to false, and subclasses return true to opt in.
     */
    protected boolean loadMediaLib() {
        return false;
    }

    protected abstract void setupViews();

    protected abstract BasePresenter initPresenter();

    protected abstract void initData();

    public void setTitle(String title) {
        // getActivity returns null while the fragment is detached, and then the title is skipped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }
}
