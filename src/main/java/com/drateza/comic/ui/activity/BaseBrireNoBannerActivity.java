/*
 * Places a subclass layout either inside the activity_content frame of activity_base_ad, when the
 * ad flag is on (the default), or directly as the content view. setInflateAd only has an effect if
 * called before inflateActivityView, and reArrangeContent then keeps the frame above or free of
 * the banner container.
 */
package com.drateza.comic.ui.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.drateza.comic.R;

public class BaseBrireNoBannerActivity extends AppCompatActivity {

    private boolean adEnabled = true;

    private FrameLayout contentContainer; // will be left as null, if adEnabled == false

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public void inflateActivityView(int layoutId) {
        if (adEnabled) {
            setContentView(R.layout.activity_base_ad);
            contentContainer = findViewById(R.id.activity_content);
            // Inflated with no parent, so the root's layout_ attributes are dropped and the
            // frame's default parameters apply.
            View inflatedView = getLayoutInflater().inflate(layoutId, null);
            contentContainer.addView(inflatedView);
        } else {
            setContentView(layoutId);
        }
    }

    public void setInflateAd(boolean enabled) {
        this.adEnabled = enabled;
    }

    /**
     * Does nothing when the layout was set directly, since contentContainer is then null; passing
     * 0 to addRule removes the ABOVE anchor.
     */
    public void reArrangeContent(boolean adVisible) {
        // make sure the content fills all the remaining space
        if (contentContainer != null) {
            RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
            if (adVisible) {
                // place it just above adContainer
                currentParams.addRule(RelativeLayout.ABOVE, R.id.banner_container);
                contentContainer.setLayoutParams(currentParams);
            } else {
                // clear rule
                currentParams.addRule(RelativeLayout.ABOVE, 0);
                contentContainer.setLayoutParams(currentParams);
            }
        }
    }


}
