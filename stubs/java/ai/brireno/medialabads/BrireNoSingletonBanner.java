// Stand-in for the medialabads ad SDK (not served): the banner container view. It hosts the
// project's CoordinatedBrireNoAdView, starts it with a banner configuration and refreshing loads,
// forwards pause/resume, and destroys it when the view leaves its window.
package ai.brireno.medialabads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BrireNoSingletonBanner extends FrameLayout {
    private final CoordinatedBrireNoAdView adView;

    public BrireNoSingletonBanner(Context context) {
        this(context, null);
    }

    public BrireNoSingletonBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adView = new CoordinatedBrireNoAdView(context);
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adView.initialize(new BrireNoConfiguration.Builder("banner", AdSize.BANNER).build(context));
        adView.loadAd(true);
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        adView.destroy();
        super.onDetachedFromWindow();
    }
}
