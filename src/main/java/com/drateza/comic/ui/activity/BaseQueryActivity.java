/*
 * Abstract list screen that loads pages of comics for the "query" intent extra through a
 * BaseQueryPresenter and shows them in a RecyclerView; pull-to-refresh reloads page 1 and reaching
 * the bottom requests the next page. Pages return through onComicPage, which wraps each comic in a
 * ComicAdItem for the adapter from adapter(). A drawer filled from onCreateNavMenus sorts the
 * shown list in place or swaps between a 3-column grid and a list adapter. Taps open a detail
 * screen or a browser, and tag taps open MoreActivity for that tag.
 */
package com.drateza.comic.ui.activity;

import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.Utils;
import com.drateza.comic.core.CookieFetcher;
import com.drateza.comic.model.Ad;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.ComicPage;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.BaseQueryPresenter;
import com.drateza.comic.ui.adapter.ComicWithAdAdapter;
import com.drateza.comic.ui.adapter.HorizComicWithAdAdapter;
import com.drateza.comic.ui.adapter.MenuAdapter;
import com.drateza.comic.ui.adapter.QuickBaseMultiAdapter;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;
import com.drateza.comic.ui.adapter.entity.NavMenuItem;
import com.drateza.comic.ui.iview.IBaseQueryView;
import com.drateza.comic.ui.iview.ITagView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseQueryActivity extends BaseActivity implements IBaseQueryView, ITagView, BaseQuickAdapter.OnItemClickListener {

	private static final String TAG = "BaseQueryActivity";
	@BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
	@BindView(R.id.filters) RecyclerView filters;
	protected String mQuery;
	BaseQueryPresenter queryPresenter;
	@BindView(R.id.recycler) RecyclerView mRecyclerView;
	@BindView(R.id.swipe_container) SwipeRefreshLayout mSwipeRefresh;
	@BindView(R.id.tips) TextView tips;
	private MenuAdapter navMenuAdapter;
	int sortMode=0;//0 none 1 ascending 2 descending
	int sortField=0;//0 default 1 name 2 updateAt 3 hot
	int displayMode=1;//0 single 1 multi
	QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> comicAdapter;
	CookieFetcher cookieFetcher;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_more, menu);
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_filter) {
			drawerLayout.openDrawer(Gravity.END);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	protected void setupViews() {
		// Refresh asks for page 1 with refresh=true, so onComicPage clears the list before
		// inserting the results.
		mSwipeRefresh.setOnRefreshListener(() -> queryPresenter.loadData(mQuery, true, 1));
		mRecyclerView.setHasFixedSize(true);

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Fires once scrolling stops at the bottom (direction 1 is down) and only after a
				// first page has arrived. E.g. currentPage 2 of totalPage 5 loads page 3 with
				// refresh=false, which appends; at page 5 of 5 a toast says there is no more.
				if (comicPage != null && newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
					int currentPage = comicPage.currentPage;
					if (currentPage == comicPage.totalPage) {
						Toast.makeText(getApplication(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
					} else {
						queryPresenter.loadData(mQuery, false, currentPage + 1);
					}
				}
			}
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplication());
		mRecyclerView.setLayoutManager(layoutManager);
		QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> adapter = adapter();
		adapter.setOnItemClickListener(this);
		mRecyclerView.setAdapter(adapter);
		int themeColor = PreferenceManagerWrapper.instance(this).getThemeColor();
		// Integer.MAX_VALUE is the no-custom-colour value, as in changeThemeColor, so the tips
		// keep their layout colour.
		if (themeColor != Integer.MAX_VALUE) {
			tips.setTextColor(themeColor);
		}
		setupNavMenu();

	}

	protected abstract QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> adapter();

	protected List<NavMenuItem> onCreateNavMenus() {
		return new ArrayList<>();
	}

	private void setupNavMenu() {


		filters.setLayoutManager(new LinearLayoutManager(this));
		navMenuAdapter = new MenuAdapter();
		navMenuAdapter.addData(onCreateNavMenus());
		navMenuAdapter.setOnItemClickListener((adapter, view, position) -> {
			// Action 0 advances the item's sort state and re-sorts the shown adapter; action 1
			// switches the display mode. Either way the menu adapter is reset for the tapped
			// position and redrawn.
			NavMenuItem item = (NavMenuItem) adapter.getItem(position);
			int action = item.getAction();
			switch (action) {
				case 0: // sort
					NavMenuItem.SortState sortState = (NavMenuItem.SortState) item.getContent();
					sortState.changeState();
					sortMode=sortState.sortMode();
					sortField=sortState.sortField();
					navMenuAdapter.reset(position, action);
					navMenuAdapter.notifyDataSetChanged();

					// The shown adapter is sorted, which in list mode is the list adapter rather
					// than comicAdapter.
					QuickBaseMultiAdapter currentAdapter = (QuickBaseMultiAdapter) mRecyclerView.getAdapter();
					doSort(currentAdapter.getData(), sortMode, sortField);
					currentAdapter.notifyDataSetChanged();
					EventTracker.getInstance().trackEvent("Sort");
					break;
				case 1: // display mode
					NavMenuItem.DisplayMode mode = (NavMenuItem.DisplayMode) item.getContent();
					// Tapping the mode that is already checked returns early, so the adapter is
					// not rebuilt.
					if (mode.checked()) return;
					mode.setChecked();
					displayMode=mode.mode();
					navMenuAdapter.reset(position, action);
					navMenuAdapter.notifyDataSetChanged();

					doChangeDisplayMode(displayMode);
					String modeKey= displayMode==1?"grid":"list";
					EventTracker.getInstance().trackEvent("Sort Display", new Pair<>("mode", modeKey));
					break;
				default:
			}


		});
		filters.setAdapter(navMenuAdapter);

	}



	@Override
	protected BasePresenter initPresenter() {
		queryPresenter = new BaseQueryPresenter();
		queryPresenter.attachView(this);
		return queryPresenter;
	}

	@Override
	protected void initData() {
		super.initData();
		cookieFetcher = new CookieFetcher();
		// The new CookieFetcher goes to comicAdapter only when it is one of the two ad adapter
		// types; it is released in onDestroy.
		if (comicAdapter instanceof ComicWithAdAdapter) {
			((ComicWithAdAdapter) comicAdapter).setCookieFetcher(cookieFetcher);
		} else if (comicAdapter instanceof HorizComicWithAdAdapter) {
			((HorizComicWithAdAdapter) comicAdapter).setCookieFetcher(cookieFetcher);
		}
		applyTitleFromIntent();
		Intent intent = getIntent();
		mQuery = intent.getStringExtra("query");
		// First load: page 1 with refresh=true, run after initPresenter has set queryPresenter.
		queryPresenter.loadData(mQuery, true, 1);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, which has already detached the presenter.
		cookieFetcher.onDestroy();
	}


	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		try {
			ComicAdItem listItem = (ComicAdItem) adapter.getItem(position);
			Object content = listItem.getContent();
			if (content instanceof Comic ) {
				Comic comic = (Comic) content;
				// Comics without an actionUrl open the detail screen, tagged "category" from
				// MoreActivity and "search" from any other subclass; with an actionUrl the link
				// opens in a browser. Ads open their trackUrl and send a Umeng click event; any
				// exception is printed and the click ignored.
				if (TextUtils.isEmpty(comic.actionUrl)) {

					if (this instanceof MoreActivity) {
						DetailActivity.launch(view.getContext(), comic, "category");
					} else {
						DetailActivity.launch(view.getContext(), comic, "search");
					}

				} else {

					Utils.openWithBrowser(view.getContext(), comic.actionUrl);
				}
			}else if(content instanceof Ad){
				Ad ad = (Ad) content;

				Utils.openWithBrowser(view.getContext(), ad.trackUrl);

				MobclickAgent.onEvent(ComicApplication.sInstance, "Search_Ad_click");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyTitleFromIntent() {
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null && title.length() > 0) {
			setTitle(title);
		}
	}
	protected void addNoComicTips() {
	}

	@Override
	public void displayNoResults() {
		// comicPage only changes on non-empty pages, so the tips appear only while nothing has
		// been loaded yet.
		if (tips != null && (comicPage == null || comicPage.entries == null || comicPage.entries.size() == 0)) {
			tips.setVisibility(View.VISIBLE);
		}

	}
	ComicPage comicPage;
	@Override
	public void onComicPage(ComicPage page, boolean refresh) {

		// A non-null page must carry a non-null entries list. Each comic becomes a ComicAdItem of
		// type 1; refresh clears and inserts at index 0, otherwise items are appended. An empty or
		// null page leaves comicPage and the list as they were.
		if (page != null && page.entries.size() > 0) {
			comicPage = page;
			List<Comic> entries = comicPage.entries;
			List<ComicAdItem> list = new ArrayList<>();
			for (Comic comic : entries) {
				list.add(new ComicAdItem(1, comic));
			}
			if (refresh) {
				comicAdapter.clear();
				comicAdapter.addData(0, list);
			} else {
				comicAdapter.addData(list);
			}
			// List mode shows its own copy of the items, which takes the same entries.
			addToShownCopy(list, refresh);
		} else {
			displayNoResults();
			toast(R.string.no_fount);
		}

	}

	/**
	 * The other display mode shows an adapter of its own, filled from comicAdapter when it was
	 * switched to; while it is shown, it takes these items as comicAdapter does.
	 */
	void addToShownCopy(List<ComicAdItem> items, boolean refresh) {
		QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> shown = (QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder>) mRecyclerView.getAdapter();
		// In grid mode the shown adapter is comicAdapter, already updated, so adding again would
		// duplicate the items.
		if (shown != comicAdapter) {
			if (refresh) shown.clear();
			shown.addData(items);
		}
	}

	public void doChangeDisplayMode(int mode) {
		// Removes the list-mode decoration left by an earlier switch so decorations do not pile
		// up.
		if (mRecyclerView.getItemDecorationCount() > 0) {
			mRecyclerView.removeItemDecorationAt(0);
		}
		if (mode == 1) {
			GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplication(), 3);
			mRecyclerView.setLayoutManager(gridLayoutManager);
			mRecyclerView.setAdapter(comicAdapter);
		} else if (mode == 0) {
			HorizComicWithAdAdapter horizComicWithAdAdapter = new HorizComicWithAdAdapter(this);
			horizComicWithAdAdapter.setOnItemClickListener(this);
			mRecyclerView.addItemDecoration(horizComicWithAdAdapter.getItemDecoration());
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplication()));
			// The new list adapter starts with comicAdapter's current items; later pages reach it
			// through addToShownCopy.
			horizComicWithAdAdapter.addData(comicAdapter.getData());
			mRecyclerView.setAdapter(horizComicWithAdAdapter);
		}
	}

	public void doSort(List<ComicAdItem> data, int sortMode, int sortField) {
		if (sortMode == 0) return;
		// sortMode 0 leaves the order alone. Field 1 is name ignoring case, 2 updateAt, 3 hot;
		// mode 1 ascending, 2 descending; any other combination gives 0, and Collections.sort is
		// stable, so such pairs keep their order.
		Collections.sort(data, (o1, o2) -> {
			int result = 0;
			if (((o1.getContent() instanceof Comic)) && (o2.getContent() instanceof Comic)) {
				Comic comic1 = (Comic) o1.getContent();
				Comic comic2 = (Comic) o2.getContent();
				if (sortField == 1) {
					if (sortMode == 1) {
						result = comic1.name.compareToIgnoreCase(comic2.name);
					} else if (sortMode == 2) {
						result = comic2.name.compareToIgnoreCase(comic1.name);
					}
				} else if (sortField == 2) {
					if (sortMode == 1) {
						result = Long.compare(comic1.updateAt, comic2.updateAt);
					} else if (sortMode == 2) {
						result = Long.compare(comic2.updateAt, comic1.updateAt);
					}
				} else if (sortField == 3) {
					if (sortMode == 1) {
						result = comic1.hot - comic2.hot;
					} else if (sortMode == 2) {
						result = comic2.hot - comic1.hot;
					}
				}
			} else {//广告放在上边
				// Boolean.compare(false, true) is -1, so an item without a Comic sorts before a
				// comic in both directions.
				result = Boolean.compare(o1.getContent() instanceof Comic, o2.getContent() instanceof Comic);
			}

			return result;
		});
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		mSwipeRefresh.setRefreshing(refreshing);
	}

	@Override
	public ComicApplication getAppInstance() {
		return ComicApplication.sInstance;
	}

	@Override
	public void onTagClicked(String tag) {
		String title = getTitle().toString();
		// A tag equal to the current title opens nothing, which stops a tag screen reopening
		// itself. For tag "Action" the query is comics?&q[tags_name_in][]=Action with title
		// "Action".
		if (!title.equals(tag)) {

			String query = "comics?&q[tags_name_in][]=" + tag;
			Intent intent = new Intent();
			intent.putExtra("query", query);
			intent.putExtra("title", tag);
			intent.setClass(BaseQueryActivity.this, MoreActivity.class);
			ComicApplication.launch(BaseQueryActivity.this, intent);
		}
	}


	@Override
	protected int layoutRes() {
		return R.layout.activity_advanced_recycler;
	}

}
