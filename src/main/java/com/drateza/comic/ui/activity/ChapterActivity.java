/*
 * Lists the chapters not yet downloaded as a multiple-choice list and returns the checked ones to
 * the caller. The chapters and names lists are filled in the same order, so a list position is
 * also an index into chapters, which confirm relies on.
 */
package com.drateza.comic.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drateza.comic.R;
import com.drateza.comic.model.Chapter;

import java.util.ArrayList;

/**
 * Picks chapters to download from the "CHAPTERS" extra, leaving out those already downloaded or
 * queued, titled with "COMIC_NAME". Confirming returns RESULT_OK with the picked chapters as
 * "CHAPTERS".
 */
public class ChapterActivity extends BaseActivity {
    private ArrayList<Chapter> chapters;
    private ListView listView;

    /**
     * The caller's intent carries the extras; only its target class is replaced.
     */
    public static void launchForResult(Activity activity, Intent intent, int requestCode) {
        intent.setClass(activity, ChapterActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_chapter;
    }

    @Override
    protected void setupViews() {
        setTitle(getIntent().getStringExtra("COMIC_NAME"));
        chapters = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Chapter chapter : getIntent().<Chapter>getParcelableArrayListExtra("CHAPTERS")) {
            // Only isDownload is checked here; chapters with it set never appear, so they cannot
            // be picked again.
            if (!chapter.isDownload) {
                chapters.add(chapter);
                names.add(chapter.getFullName());
            }
        }
        listView = findViewById(R.id.chapters);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        findViewById(R.id.confirm).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        ArrayList<Chapter> selected = new ArrayList<>();
        // The array holds entries only for positions that were toggled, and get returns false for
        // all the others.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < chapters.size(); i++) {
            if (checked.get(i)) {
                selected.add(chapters.get(i));
            }
        }
        // Confirming with nothing checked keeps the screen open with a hint instead of returning
        // an empty result.
        if (selected.isEmpty()) {
            toast(R.string.choose_chapter);
            return;
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("CHAPTERS", selected));
        finish();
    }
}
