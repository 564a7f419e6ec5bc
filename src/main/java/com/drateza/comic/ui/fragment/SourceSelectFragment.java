/*
 * Shows a fixed list of comic sources grouped by language and lets the user pick one to enter the
 * main screen. initData builds the list: first a type 1 item with no content, then, per language,
 * a type 2 heading followed by type 3 items. Each type 3 item holds a Source with a name, rating,
 * language code and site URL. A child-view click opens the source's site. A row click on a Source
 * starts MainActivity, stores "auto" as the supported language, marks a source as chosen and
 * finishes the host activity.
 */
package com.drateza.comic.ui.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.Utils;
import com.drateza.comic.model.Source;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.adapter.SourceAdapter;
import com.drateza.comic.ui.adapter.entity.SourceItem;

import java.util.ArrayList;
import java.util.List;

public class SourceSelectFragment extends BaseFragment {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.swipe)
    SwipeRefreshLayout swipe;

    SourceAdapter sourceAdapter;

    @Override
    protected int resLayout() {
        return R.layout.fragment_base_recycler;
    }

    @Override
    protected void setupViews() {
        // Pull-to-refresh is off; the list is built once and never reloads.
        swipe.setEnabled(false);
    }

    @Override
    protected void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        sourceAdapter = new SourceAdapter();

        List<SourceItem> sourceItems = new ArrayList<>();
        sourceItems.add(new SourceItem(1, null));
        sourceItems.add(new SourceItem(2, "English"));
        sourceItems.add(new SourceItem(3, new Source("MangaReader", 4.6f, "en", "https://www.mangareader.net")));
        sourceItems.add(new SourceItem(3, new Source("MangaHub", 4.5f, "en", "https://mangahub.io")));
        sourceItems.add(new SourceItem(3, new Source("MnagaKakalot", 4.0f, "en", "http://mangakakalot.com")));

        sourceItems.add(new SourceItem(2, "Spanish"));
        sourceItems.add(new SourceItem(3, new Source("Inmanga", 4.3f, "es", "http://inmanga.com")));
        sourceItems.add(new SourceItem(3, new Source("NineManga", 4.4f, "es", "https://niadd.com/")));

        sourceItems.add(new SourceItem(2, "French"));
        sourceItems.add(new SourceItem(3, new Source("ScanFr", 4.3f, "fr", "https://www.scan-fr.io")));
        sourceItems.add(new SourceItem(3, new Source("Japscan", 4.0f, "fr", "https://japscan.to")));

        sourceAdapter.addData(sourceItems);
        sourceAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            SourceItem sourceItem = sourceAdapter.getItem(position);
            // Content is cast to Source with no type check, so only rows holding a Source should
            // have clickable child views.
            Source source = (Source) sourceItem.getContent();
            Utils.openWithBrowser(getContext(), source.url);
        });
        sourceAdapter.setOnItemClickListener((adapter, view, position) -> {
            SourceItem sourceItem = sourceAdapter.getItem(position);
            // Headings and the first item hold a String or null, so tapping them does nothing.
            if (sourceItem.getContent() instanceof Source) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                startActivity(intent);

                PreferenceManagerWrapper.instance(getContext()).setSupportedLanguage("auto");
                // finish() does not stop this handler, so the flag below is still written.
                getActivity().finish();

                PreferenceManagerWrapper.instance(getContext()).setSourceChoosed(true);
            }
        });

        recyclerView.setAdapter(sourceAdapter);
    }

    @Override
    protected BasePresenter initPresenter() {
        // The screen has no presenter.
        return null;
    }
}
