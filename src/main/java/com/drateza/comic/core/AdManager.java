package com.drateza.comic.core;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.StringUtils;
import com.drateza.comic.common.Utils;

public class AdManager {

    /**
     * True only when the saved ad block code (stored when billing reports a purchase) is this
     * device's code; ads are shown otherwise.
     */
    public static boolean isVip() {
        String code = PreferenceManagerWrapper.instance(ComicApplication.sInstance).getAdBlockCode();
        return !StringUtils.isEmpty(code) && code.equals(Utils.blockCode(ComicApplication.sInstance));
    }
}
