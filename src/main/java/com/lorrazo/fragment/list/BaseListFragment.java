/*
 * Builds the loader and adapter once on first attach, then resolves the layout, url and texts when
 * the view is created, and wires the pull gestures of the XListView to page loads. Every load goes
 * through startLoad, which numbers the page and asks the loader. The loader's callbacks then
 * either show the accumulated rows (showLoadedData) or step the page number back and stop the pull
 * indicators. The loader's pageNo and hasMore are the paging state that loadData, loadMore,
 * revertPage and showLoadedData share. loadRequested keeps autoLoad from loading a second time.
 */
package com.lorrazo.fragment.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.CtPageFragment;

import java.util.List;
import java.util.Map;

/**
 * Paged pull-to-refresh list: a ListFragmentBase loads the rows of dataUrl page by page and a
 * BaseItemAdapter shows them in the XListView of the fragment's layout. Subclasses create the
 * loader and the adapter in one of the component hooks and set the urls and texts in one of the
 * parameter hooks; a fragment put in a layout may carry dataUrl and item_layout in its tag.
 * The fields and hooks below that have several names are the same thing under each name: the
 * fragment fills every name and calls every hook.
 */
public class BaseListFragment extends CtPageFragment {
	/**
	 * The one interface the loader and the adapter call. The three callback interfaces below map
	 * their own method names onto it through default methods, so any of them can be stored in the
	 * matching field.
	 */
	public interface ListCustomizer {
		public String customizeUrl(ListFragmentBase loader, String url);
		public View customizeItemView(BaseItemAdapter adapter, int position, View itemView);
	}
	public interface ItemCallback extends ListCustomizer {
		public String getUrl(ListFragmentBase loader, String url);
		public View getView(BaseItemAdapter adapter, int position, View convertView);
		default String customizeUrl(ListFragmentBase loader, String url) {
			return getUrl(loader, url);
		}
		default View customizeItemView(BaseItemAdapter adapter, int position, View itemView) {
			return getView(adapter, position, itemView);
		}
	}
	public interface AdapterCallback extends ItemCallback {
	}
	public interface ItemViewCallback extends ListCustomizer {
		public View getItemView(BaseItemAdapter adapter, int position, View itemView);
		public String transformUrl(ListFragmentBase loader, String url);
		default String customizeUrl(ListFragmentBase loader, String url) {
			return transformUrl(loader, url);
		}
		default View customizeItemView(BaseItemAdapter adapter, int position, View itemView) {
			return getItemView(adapter, position, itemView);
		}
	}
	/**
	 * Both listener names extend the callback-package interface, so setOnDataLoadedListener
	 * accepts either of them.
	 */
	public interface OnDataLoadedListener extends com.lorrazo.fragment.list.callback.OnDataLoadedListener {
	}
	public interface OnDataLoadListener extends com.lorrazo.fragment.list.callback.OnDataLoadedListener {
	}

	/**
	 * After onAttach all eleven names refer to one loader object, so a subclass may read or assign
	 * whichever name it uses.
	 */
	public ListFragmentBase dataLoader, dataSource, listData, listHelper, listBase, fragmentBase,
			contentFragment, listFragment, dataCache, cacheConfig, listParams;
	public BaseItemAdapter adapter, itemAdapter, listAdapter;
	public XListView listView, xListView, pullListView;
	public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent, urlExecListener, urlEventHandler,
			ctViewUrlExecEvent, onUrlExecEvent;
	public String dataUrl, refUrl;
	// name of the fragment's layout (holding the XListView), default frg_xlistview
	public String layoutName, listLayoutName, listViewCtName, listViewId, listStyle;
	public String emptyText, emptyMessage, emptyDataText, emptyHint;
	public String noMoreText, noMoreMessage, noMoreDataText, noMoreHint;
	public ListCustomizer customizer;
	public ItemCallback itemCallback;
	public AdapterCallback adapterCallback;
	public ItemViewCallback itemViewCallback;
	// load the first page on start when nobody asked for it
	public boolean autoLoad = false;
	// the whole list comes in one page
	public boolean noPaging = false;
	/**
	 * Set by loadData, so onActivityCreated skips autoLoad once any load has been asked for.
	 */
	private boolean loadRequested = false;
	/**
	 * Given the whole accumulated row list after each page is shown.
	 */
	private com.lorrazo.fragment.list.callback.OnDataLoadedListener dataLoadedListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hooks and the choice of loader and adapter run only on the first attach; a later
		// attach keeps them and only rebinds them to the new activity below.
		if (dataLoader == null) {
			createComponents();
			initComponents();
			initListComponents();
			createListParts();
			initDataLoader();
			initListAdapter();
			initAdapter();
			createLoaderAndAdapter();
			initDataObjects();
			// The first name a hook assigned wins, in this order; for example, if a hook set only
			// listHelper, that loader is used and copied into every name. If no hook set one, a
			// plain ListFragmentBase is used.
			ListFragmentBase loader = firstOf(dataLoader, dataSource, listData, listHelper, listBase, fragmentBase,
					contentFragment, listFragment, dataCache, cacheConfig, listParams);
			if (loader == null)
				loader = new ListFragmentBase();
			dataLoader = dataSource = listData = listHelper = listBase = fragmentBase = contentFragment
					= listFragment = dataCache = cacheConfig = listParams = loader;
			BaseItemAdapter adp = firstOf(adapter, itemAdapter, listAdapter);
			if (adp == null)
				adp = new BaseItemAdapter();
			adapter = itemAdapter = listAdapter = adp;
			// Success shows the rows. An error or a cancel steps pageNo back so the same page is
			// asked for again and stops both pull indicators; an error also shows its message as a
			// toast.
			loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
				@Override
				public void onDataLoaded(CtDataLoader ldr) {
					showLoadedData();
				}
				@Override
				public void onDataError(String errMsg) {
					revertPage();
					stopLoading();
					UserApp.showShortToast(getActivity(), errMsg);
				}
				@Override
				public void onDataCanceled() {
					revertPage();
					stopLoading();
				}
				@Override
				public void afterFetchData() {
				}
			});
		}
		dataLoader.init(activity);
		adapter.setTheAct(activity);
		// Urls from the item views' tags go to the first non-null of the five handler names. The
		// lookup happens at each click, so a handler set after attach still takes effect; with
		// none set the result is false.
		adapter.theCtUIEvt = CtActEnvHelper.createCtTagUIEvt(activity, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity act, View v, String url) {
				CtActEnvHelper.OnCtViewUrlExecEvent evt = firstOf(urlExecEvent, urlExecListener, urlEventHandler,
						ctViewUrlExecEvent, onUrlExecEvent);
				return evt != null && evt.doExecUrl(act, v, url);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parameter hooks run before any field is read here, so the values they set take part
		// in the fallbacks below.
		initParams();
		initListParams();
		initUrls();
		initOptions();
		prepareRequest();
		initList();
		afterInitParams();
		String tag = getTag();
		// With no name set the layout is frg_xlistview. The same name serves both as the layout
		// resource and as the ct name of the list view inside it.
		String layout = firstOf(layoutName, listLayoutName, listViewCtName, listViewId, listStyle);
		if (layout == null)
			layout = "frg_xlistview";
		layoutName = listLayoutName = listViewCtName = listViewId = listStyle = layout;
		// The tag's dataUrl is read only when no hook set dataUrl or refUrl.
		if (firstOf(dataUrl, refUrl) == null)
			dataUrl = CtActEnvHelper.getTagStringValue(tag, "dataUrl");
		dataUrl = refUrl = firstOf(dataUrl, refUrl);
		dataLoader.dataUrl = dataUrl;
		// An item_layout in the tag replaces the adapter's item layout, but only when it is
		// non-empty.
		String itemLayout = CtActEnvHelper.getTagStringValue(tag, "item_layout");
		if (itemLayout != null && itemLayout.length() > 0)
			adapter.setItemLayoutId(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + itemLayout));
		// The texts are unified like the other aliases and stay null when none was set;
		// onNoMoreData passes them on as they are.
		emptyText = emptyMessage = emptyDataText = emptyHint = firstOf(emptyText, emptyMessage, emptyDataText, emptyHint);
		noMoreText = noMoreMessage = noMoreDataText = noMoreHint = firstOf(noMoreText, noMoreMessage, noMoreDataText, noMoreHint);

		View root = inflater.inflate(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + layout), container, false);
		listView = xListView = pullListView = (XListView) CtActEnvHelper.findSubviewOfCtName(root, layout);
		// With noPaging the pull-up gesture is disabled, so only pull-down refresh can load.
		listView.setPullLoadEnable(!noPaging);
		listView.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				// Pull-down reloads page 1 from the server (refresh true); pull-up asks for the
				// next page.
				onPullRefresh(false);
			}
			@Override
			public void onLoadMore() {
				onPullRefresh(true);
			}
		});
		setupListListener();
		setupListView();
		setupList();
		initListView();
		initView();
		setupPullLoad();
		setupAdapter();
		initHeaderView();
		// The customizer is read after the view hooks, so one set in them is used.
		adapter.customizer = getCustomizer();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(listView, view, position, id);
			}
		});
		onViewReady();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only when nothing earlier has called loadData, for example a parameter hook or the
		// host before the activity was created.
		if (autoLoad && !loadRequested)
			loadData(false);
	}

	@Override
	public void onDestroy() {
		releaseData();
		// Cancels any page still loading so its reply is not shown after destruction.
		dataLoader.cancelDataLoading();
		super.onDestroy();
	}

	// the component hooks: one of them creates the loader and the adapter
	protected void createComponents() {}
	protected void initComponents() {}
	protected void initListComponents() {}
	protected void createListParts() {}
	protected void initDataLoader() {}
	protected void initListAdapter() {}
	protected void initAdapter() {}
	protected void createLoaderAndAdapter() {}
	protected void initDataObjects() {}
	// the parameter hooks: set dataUrl, layout name, texts, item layout
	protected void initParams() {}
	protected void initListParams() {}
	protected void initUrls() {}
	protected void initOptions() {}
	protected void prepareRequest() {}
	protected void initList() {}
	protected void afterInitParams() {}
	// the view hooks, run when the list view has been created
	protected void setupListListener() {}
	protected void setupListView() {}
	protected void setupList() {}
	protected void initListView() {}
	protected void initView() {}
	protected void setupPullLoad() {}
	protected void setupAdapter() {}
	protected void initHeaderView() {}
	protected void onViewReady() {}
	// the hooks run after a page has been shown
	protected void onDataLoaded() {}
	protected void onLoadFinished() {}
	protected void onDataChanged() {}
	protected void onLoadComplete() {}
	protected void bindData() {}
	protected void onNoMoreData() {
		listView.setNoMoreData(true);
		// The hint depends on the row count: with zero rows the empty text is shown, otherwise the
		// no-more text.
		listView.setNoMoreDataHint(dataLoader.getDataList().size() == 0 ? emptyText : noMoreText);
	}
	// the hooks run when the rows are shown again
	protected void updateView() {}
	protected void updateList() {}
	protected void updateListView() {}
	// the hooks run before the first page is loaded again
	protected void resetList() {}
	protected void resetState() {}
	protected void releaseData() {}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public void onPullRefresh(boolean loadMore) {
		if (loadMore)
			loadMore();
		else
			loadData(true);
	}

	/** Loads the first page again; refresh: from the server even when a saved reply is valid. */
	public void loadData(boolean refresh) {
		// The reset hooks run first, and hasMore is set to true so loadMore works again after a
		// list that had ended.
		loadRequested = true;
		resetList();
		resetState();
		dataLoader.hasMore = true;
		startLoad(1, refresh);
	}

	/** reset: load the first page again (else the next page). */
	public void loadData(boolean reset, boolean refresh) {
		if (reset)
			loadData(refresh);
		else
			loadMore();
	}

	public void loadMore() {
		// When no page is left, or paging is off, the pull-up indicator is only stopped.
		if (dataLoader.hasMore && !noPaging)
			startLoad(dataLoader.pageNo + 1, false);
		else
			stopLoading();
	}

	private void startLoad(int page, boolean refresh) {
		ListFragmentBase loader = dataLoader;
		// The page number is written to all three names, so syncPageNo in the loader sees them
		// equal; for example, pageNo 2 followed by loadMore gives 3 everywhere.
		loader.pageNo = loader.pageIndex = loader.curPage = page;
		loader.customizer = getCustomizer();
		loader.buildDataUrl();
		// This applies only to page 1. With preload enabled, a saved first page is shown at once,
		// and the load below still runs and replaces it.
		if (page == 1 && loader.isPreloadEnabled() && loader.tryLoadFromCache())
			showLoadedData();
		// The base loader's isCacheEnabled returns false, so with it every load goes through
		// refreshData.
		if (refresh || !loader.isCacheEnabled())
			loader.refreshData();
		else
			loader.loadData();
	}

	// a next page that did not come is asked for again on the next pull
	private void revertPage() {
		ListFragmentBase loader = dataLoader;
		// Page 1 is never stepped below 1. For example, a failed load of page 3 puts pageNo back
		// to 2, and the next pull asks for page 3 again.
		if (loader.pageNo > 1)
			loader.pageNo = loader.pageIndex = loader.curPage = loader.pageNo - 1;
	}

	private void stopLoading() {
		// A loader callback can arrive before onCreateView or after the view is gone, when
		// listView is null.
		if (listView != null) {
			listView.stopRefresh(false);
			listView.stopLoadMore();
		}
	}

	private void showLoadedData() {
		// The adapter gets the whole accumulated list, not only the new page. This happens even
		// without a view, so the adapter is current when the view is created.
		adapter.dataMap = dataLoader.dataMap;
		adapter.setItemList(dataLoader.getDataList(), false);
		if (listView == null)
			return;
		// Passes true here, while stopLoading passes false after an error or a cancel.
		listView.stopRefresh(true);
		listView.stopLoadMore();
		refreshView();
		onDataLoaded();
		onLoadFinished();
		onDataChanged();
		onLoadComplete();
		bindData();
		// The no-more state is cleared again whenever another page may follow.
		if (dataLoader.hasMore && !noPaging)
			listView.setNoMoreData(false);
		else
			onNoMoreData();
		if (dataLoadedListener != null)
			dataLoadedListener.onDataLoaded(dataLoader.getDataList());
	}

	/** Shows the rows again (after they or the way they are shown changed). */
	public void refreshView() {
		// The customizer is read again so a newly assigned one takes effect.
		adapter.customizer = getCustomizer();
		adapter.notifyDataSetChanged();
		updateView();
		updateList();
		updateListView();
	}

	/** Sets loader parameters in the form of CtDataLoader.initLoaderParamUrl (e.g. "extraParams=..."). */
	public void setQueryParams(String params) {
		dataLoader.initLoaderParamUrl(getActivity(), params);
	}

	public void loadUrl(String url) {
		// The url is set under all three names, then page 1 is loaded from the server.
		dataUrl = refUrl = dataLoader.dataUrl = url;
		loadData(true);
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public void setOnDataLoadedListener(com.lorrazo.fragment.list.callback.OnDataLoadedListener l) {
		dataLoadedListener = l;
	}

	public void setOnDataLoadListener(OnDataLoadListener l) {
		setOnDataLoadedListener(l);
	}

	// the other names under which the list screens load and set parameters
	public void setExtraParams(String params) { setQueryParams(params); }
	public void setExtraParam(String params) { setQueryParams(params); }
	public void setFilterParams(String params) { setQueryParams(params); }
	public void setLoaderParams(String params) { setQueryParams(params); }
	public void setParam(String params) { setQueryParams(params); }
	public void setParams(String params) { setQueryParams(params); }
	public void setParamUrl(String params) { setQueryParams(params); }
	public void putQueryInfo(String params) { setQueryParams(params); }
	public void requestData(String params) { setQueryParams(params); }
	/**
	 * These load aliases forward to loadData or loadMore; the variants without arguments refresh
	 * from the server.
	 */
	public void refresh(boolean refresh) { loadData(refresh); }
	public void refreshData() { loadData(true); }
	public void refreshData(boolean refresh) { loadData(refresh); }
	public void refreshList() { loadData(true); }
	public void refreshList(boolean refresh) { loadData(refresh); }
	public void refreshList(boolean reset, boolean refresh) { loadData(reset, refresh); }
	public void reload(boolean refresh) { loadData(refresh); }
	public void reload(boolean reset, boolean refresh) { loadData(reset, refresh); }
	public void reloadData(boolean refresh) { loadData(refresh); }
	public void reloadData(boolean reset, boolean refresh) { loadData(reset, refresh); }
	public void reloadList(boolean refresh) { loadData(refresh); }
	public void loadList() { loadData(true); }
	public void loadList(boolean reset, boolean refresh) { loadData(reset, refresh); }
	public void loadListData(boolean refresh) { loadData(refresh); }
	public void loadListData(boolean reset, boolean refresh) { loadData(reset, refresh); }
	public void fetchData(boolean reset, boolean refresh) { loadData(reset, refresh); }
	public void loadReplies(boolean refresh) { loadData(refresh); }
	public void loadMoreData() { loadMore(); }

	private ListCustomizer getCustomizer() {
		// When several are set, customizer wins over itemCallback, then adapterCallback, then
		// itemViewCallback.
		return firstOf(customizer, itemCallback, adapterCallback, itemViewCallback);
	}

	@SafeVarargs
	private static <T> T firstOf(T... values) {
		for (T v : values)
			if (v != null)
				return v;
		return null;
	}
}
