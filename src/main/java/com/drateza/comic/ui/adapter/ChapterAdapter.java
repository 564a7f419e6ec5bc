package com.drateza.comic.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.common.GuiUtils;
import com.drateza.comic.common.Utils;
import com.drateza.comic.model.Chapter;

import java.util.ArrayList;

/**
 * Chapter cells. The chapter last read (its index set by setHistoryIndex) is filled with the base
 * colour; a downloaded chapter carries a mark, done when its download is complete, tinted to
 * tell a queued download from a finished one.
 */
public class ChapterAdapter extends QuickBaseAdapter<Chapter, BaseViewHolder> {
    private String comicName;
    /**
     * Index (Chapter.index) of the chapter last read, -1 for none.
     */
    private int historyIndex = -1;
    /**
     * 0 until setBaseColor, and then the theme colour is used.
     */
    private int baseColor;

    public ChapterAdapter() {
        super(R.layout.item_chapter, new ArrayList<Chapter>());
    }

    @Override
    protected void convert(BaseViewHolder helper, Chapter item) {
        Context context = helper.itemView.getContext();
        helper.setText(R.id.title, shortName(item.getFullName(), comicName));
        if (item.index == historyIndex) {
            helper.itemView.setBackgroundColor(baseColor != 0 ? baseColor : Utils.getThemeColor(context));
            helper.setTextColor(R.id.title, Color.WHITE);
        } else {
            helper.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.chapter_cell));
            helper.setTextColor(R.id.title, ContextCompat.getColor(context, R.color.chapter_text));
        }
        helper.setVisible(R.id.mark, item.isDownload);
        helper.setImageResource(R.id.mark, item.isComplete
                ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download);
        helper.<ImageView>getView(R.id.mark).setColorFilter(ContextCompat.getColor(context,
                item.isComplete ? R.color.download_done : R.color.download_queued));
    }

    /**
     * The chapter name without a leading comic name, e.g. "One Piece 1000" shows as "1000".
     */
    static String shortName(String name, String comicName) {
        if (name != null && !TextUtils.isEmpty(comicName) && name.length() > comicName.length()
                && name.regionMatches(true, 0, comicName, 0, comicName.length())) {
            return name.substring(comicName.length()).trim();
        }
        return name;
    }

    public void setComicName(String comicName) {
        this.comicName = comicName;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
        notifyDataSetChanged();
    }

    public void setBaseColor(int color) {
        this.baseColor = color;
        notifyDataSetChanged();
    }

    /**
     * Position in the list as shown of the chapter whose index is the given one, or
     * Integer.MIN_VALUE when no chapter has it.
     */
    public int indexOfHistory(int index) {
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).index == index) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 2dp around every cell.
     */
    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int dp2 = GuiUtils.dp2px(view.getContext(), 2);
                outRect.set(dp2, dp2, dp2, dp2);
            }
        };
    }
}
