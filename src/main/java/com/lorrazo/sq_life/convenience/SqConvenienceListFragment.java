/*
 * List of convenience businesses for one category, sorted by the device location, using
 * ConvenienceListDataFragment to load pages and ConvenienceItemAdapter to show rows. A URL
 * customizer sends every request through buildUrl, which points the property category at its own
 * community endpoint and adds the query, longitude and latitude to every URL. Loading waits for a
 * position: while either coordinate is below 1, a load or a pull-to-refresh starts location
 * instead, and a usable fix stores the coordinates and loads the first page. Pull-to-load can be
 * turned off through the fragment tag.
 */
package com.lorrazo.sq_life.convenience;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_common.util.OrgPrefs;

public class SqConvenienceListFragment extends BaseListFragment {
	/**
	 * The default category is used until the host calls setCategory.
	 */
	private String category = "医疗";
	/**
	 * Both coordinates start at 0, which the load checks treat as not yet located.
	 */
	public double longitude;
	public double latitude;

	/**
	 * listAdapter must already exist, so this must be called after createComponents; the adapter
	 * gets the trimmed name.
	 */
	public void setCategory(String category) {
		this.category = category;
		((ConvenienceItemAdapter)listAdapter).setCategory(category.trim());
	}

	@Override
	protected void createComponents() {
		dataLoader = new ConvenienceListDataFragment();
		listAdapter = new ConvenienceItemAdapter();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Location starts as soon as the activity is created, before any load request.
        locateAndLoad();
    }

	@Override
	public void initParams() {
		customizer = new BaseListFragment.ListCustomizer() {
			@Override
			public View customizeItemView(BaseItemAdapter adapter, int position, View itemView) {
				return itemView;
			}

			@Override
			public String customizeUrl(ListFragmentBase fragment, String url) {
				// Every request URL passes through buildUrl, so the category and the coordinates
				// are always added.
				return buildUrl(url);
			}
		};
		super.initParams();
	}

	private String buildUrl(String url) {
		String furl = url;
		//物业接口与其他的不一样
		if (category.trim().equals("物业")) {
			// The property category replaces the whole base URL with a community-scoped endpoint
			// and builds its own paging from the loader's page number and page size.
			furl = UserApp.getServerRoot() + "/wisq_apidata.nx?api_act=business/getBusinessList&type=5&communityid=" + OrgPrefs.getCurSqId() + "&page=" + dataLoader.pageNo;
			if (dataLoader.pageSize > 1) furl += "&limit=" + dataLoader.pageSize;
			furl += "&query=" + NetUtil.urlEncode(category.trim()) + "&lng=" + longitude + "&lat=" + latitude;
		} else {
			// Other categories keep the loader's URL and append the encoded category and the
			// coordinates; for " 医疗 ", the value is trimmed to "医疗" before encoding.
			furl = url + "&query=" + NetUtil.urlEncode(category.trim()) + "&lng=" + longitude + "&lat=" + latitude;
		}
		return furl;
	}
	
	// 通过tag配置上拉加载
	@Override
	protected void setupListView() {
		super.setupListView();
		String tag = getTag();
		// The refresh setting is read but not used here.
		String enableRefresh = CtActEnvHelper.getTagStringValue(tag, "EnablePullRefresh");
		String enableLoad = CtActEnvHelper.getTagStringValue(tag, "EnablePullLoad");
		
		// Pull-to-load is turned off only when the tag value is exactly "0"; a missing or any
		// other value turns it on.
		if (enableLoad != null && "0".equals(enableLoad)) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
	}	

	@Override
	public void loadData(boolean clearData) {
		// A coordinate below 1 is treated as unknown, so location is started in place of the load;
		// the location callback calls loadData again once it has a fix.
		if (longitude < 1 || latitude < 1) {
			locateAndLoad();
		} else {
			super.loadData(clearData);
		}
	}

	@Override
	protected void setupListListener() {
		XListView.XListViewListener xListViewListener = new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh without a usable position starts location, which will load on success.
				if (longitude < 1 || latitude < 1) {
					locateAndLoad();
				} else {
					loadData(true);
				}
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
		};
		listView.setXListViewListener(xListViewListener);
		// Pull-to-load starts turned off when the listener is attached.
		listView.setPullLoadEnable(false);
	}
	
	public void locateAndLoad() {
		// The helper's item count and page number are set before location starts.
		PagedLoader helper = UserApp.getInstance().createHelper();
        helper.itemCount = 1;
        helper.pageNo = 3;
        PagedLoader.LocationCallback callback = new PagedLoader.LocationCallback() {
            @Override
            public void onLocation(double lng, double lat, String depth, String range) {
            	// A fix below 1 on either axis is ignored and no load follows.
            	if (lng < 1 || lat < 1) return;
            	longitude = lng;
            	latitude = lat;
            	// The stored coordinates now pass the check in loadData, so this reaches the base
            	// load.
            	loadData(true);
            }
            @Override
            public void onError(String err) {
                // The refresh indicator is stopped on both error and cancel, so it does not keep
                // spinning.
                listView.stopRefresh(false);
            	UserApp.showAlert(getActivity(), "定位出错", err);
            }
            @Override
            public void onComplete() {
                listView.stopRefresh(false);
            	UserApp.showMessage("定位操作取消");
            }
        };
        helper.startLocation(getActivity(), callback, true);
	}
}
