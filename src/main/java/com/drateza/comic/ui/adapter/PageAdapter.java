/*
 * Keeps an ordered list of tabs and serves the ViewPager from it: the page count and titles come
 * straight from that list. Each page's fragment is created from the tab's class name through
 * Fragment.instantiate, using the application instance as context. addTab appends and notifies, so
 * tabs appear in the order they were added.
 */
package com.drateza.comic.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drateza.comic.ComicApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager, one per tab, each a fragment made from its class name.
 */
public class PageAdapter extends FragmentPagerAdapter {
    private final List<Tab> tabs = new ArrayList<>();

    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addTab(Tab tab) {
        tabs.add(tab);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment gets no arguments, so it must work with a no-argument constructor and its
        // defaults.
        return Fragment.instantiate(ComicApplication.sInstance, tabs.get(position).fragmentClassName);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    public static class Tab {
        final String title;
        final String fragmentClassName;

        public Tab(String title, String fragmentClassName) {
            this.title = title;
            this.fragmentClassName = fragmentClassName;
        }
    }
}
