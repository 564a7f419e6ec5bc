/*
 * Turns the typed keyword and the checked tag boxes into a search query string and a screen title,
 * then opens SearchActivity with them as the "query" and "title" extras. The tag boxes are built
 * once in setupViews from Constant.tags and kept in tagViews, and search reads them back by their
 * text.
 */
package com.drateza.comic.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.Constant;
import com.drateza.comic.R;
import com.drateza.comic.model.Tag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A keyword and any of the tags in Constant.tags become a query that SearchActivity lists, e.g.
 * "comics?q[name_cont]=blade&q[tags_name_in][]=Action".
 */
public class AdvancedSearchActivity extends BaseActivity {
    private EditText keywordView;
    private final List<CheckBox> tagViews = new ArrayList<>();

    @Override
    protected int layoutRes() {
        return R.layout.activity_advanced_search;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.menu_search);
        keywordView = findViewById(R.id.keyword);
        LinearLayout tagsView = findViewById(R.id.search_tags);
        // The tags arrive from the API or the preferences after start-up, so they may not be there yet.
        if (Constant.tags != null) {
            for (Tag tag : Constant.tags) {
                CheckBox box = new CheckBox(this);
                box.setText(tag.name);
                tagsView.addView(box);
                tagViews.add(box);
            }
        }
        findViewById(R.id.search).setOnClickListener(v -> search());
    }

    private void search() {
        String keyword = keywordView.getText().toString().trim();
        // The keyword and each checked tag add one parameter with a URL-encoded value, e.g. the
        // keyword "one piece" adds "q[name_cont]=one+piece".
        StringBuilder query = new StringBuilder("comics?");
        List<String> title = new ArrayList<>();
        if (!keyword.isEmpty()) {
            query.append("q[name_cont]=").append(encode(keyword));
            title.add(keyword);
        }
        for (CheckBox box : tagViews) {
            if (box.isChecked()) {
                String tag = box.getText().toString();
                query.append("&q[tags_name_in][]=").append(encode(tag));
                title.add(tag);
            }
        }
        // With neither a keyword nor a checked tag there is nothing to search, so only a hint is
        // shown.
        if (title.isEmpty()) {
            toast(R.string.search_need_query);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("query", query.toString());
        // The title lists the keyword first, then the tags in box order, e.g. "blade, Action,
        // Drama".
        intent.putExtra("title", TextUtils.join(", ", title));
        intent.setClass(this, SearchActivity.class);
        ComicApplication.launch(this, intent);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw text is not reached in
            // practice.
            return text;
        }
    }
}
