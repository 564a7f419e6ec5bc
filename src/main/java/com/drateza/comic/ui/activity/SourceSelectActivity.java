/*
 * Chooses the first screen: once a source has been chosen, it forwards to MainActivity and
 * finishes, and otherwise it shows the source-selection fragment.
 */
package com.drateza.comic.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.service.FirebaseService;
import com.drateza.comic.ui.fragment.SourceSelectFragment;

public class SourceSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setInflateAd(false);
        super.onCreate(savedInstanceState);
        if (PreferenceManagerWrapper.instance(getApplication()).sourceChoosed()) {
            // A notification intent is reused so its extras reach MainActivity. Otherwise a fresh
            // intent is used, and setClass retargets either one.
            Intent intent = FirebaseService.isNotification(getIntent()) ? getIntent() : new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            // finish removes this activity, so Back from MainActivity does not return here.
            finish();
        } else {
            replaceContent(SourceSelectFragment.class, savedInstanceState);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        fab.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected int layoutRes() {
        return R.layout.app_bar_main;
    }
}
