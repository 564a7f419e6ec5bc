package com.drateza.comic.ui.iview;

import com.drateza.comic.ComicApplication;

/**
 * What every presenter's view offers. BaseActivity and BaseFragment supply blockAd, and
 * BaseActivity also changeThemeColor.
 */
public interface IBaseView {
    ComicApplication getAppInstance();

    void changeThemeColor(int color);

    void blockAd();
}
