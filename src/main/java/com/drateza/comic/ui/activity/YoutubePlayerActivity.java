package com.drateza.comic.ui.activity;

/**
 * Plays the video of the "VIDEO_ID" extra in the web view, through the video site's embed page.
 */
public class YoutubePlayerActivity extends WebViewActivity {

    @Override
    protected void setupViews() {
        super.setupViews();
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    protected String url() {
        return "https://www.youtube.com/embed/" + getIntent().getStringExtra("VIDEO_ID") + "?autoplay=1";
    }
}
