/*
 * Exercises BaseListFragment paging through a minimal subclass hosted in a plain
 * CtFragmentActivity. Each test starts a server, points the app at it and posts three rows of
 * typeId 81 before any list loads; the list then reads them two per page from the URL in its tag.
 * A data-loaded listener counts finished loads, and waitForRows waits for one more before checking
 * the adapter's row count. The tests cover paging with its end message, a retry after a failed
 * page, pull to refresh and the empty text.
 */
package com.lorrazo.fragment.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.R;
import com.lorrazo.fragment.CtFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * A list screen built the way the areas build theirs, in a host activity, against the stand-in
 * server: it loads its rows page by page, pulls to refresh and shows its texts in the list's footer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public class BaseListFragmentTest {
	StandInServer server;

	/** Lessons (as sq_find's InstructionListFragment lists them), two a page; the data URL comes from the tag. */
	public static class LessonListFragment extends BaseListFragment {
		@Override
		protected void initComponents() {
			contentFragment = new ListFragmentBase();
			itemAdapter = new BaseItemAdapter();
		}

		@Override
		public void prepareRequest() {
			// Set before super.prepareRequest, so the base request is built with this row layout,
			// these messages and a two-row page.
			itemAdapter.setItemLayoutId(android.R.layout.simple_list_item_1);
			emptyMessage = "没有相关事件";
			noMoreMessage = "没有更多事件";
			// With three rows and two a page, the first page returns 2 and the second 1, which
			// ends the list.
			contentFragment.pageSize = 2;
			super.prepareRequest();
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		UserApp.setServerAddr(server.baseUrl());
		// Inserted in this order; the first row shown being the last name posted shows the list is
		// newest first.
		for (String name : new String[] {"急救", "消防", "防汛"})
			post("ct/cv.nx?cvId=11340&itemId=1&ctAction=NewAndSave", "main.NAME=" + URLEncoder.encode(name, "UTF-8") + "&main.typeId=81");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.getBytes("UTF-8"));
		}
		// A non-200 reply fails the setup, so no test runs on a partly filled server.
		assertEquals(200, c.getResponseCode());
	}

	LessonListFragment show(String typeId) {
		CtFragmentActivity act = Robolectric.buildActivity(CtFragmentActivity.class).setup().get();
		LessonListFragment f = new LessonListFragment();
		// The tag string carries the data URL; the typeId argument goes into addparam_typeId, so
		// "99" matches none of the posted rows.
		act.addFragment(android.R.id.content, f, "dataUrl=/ct/cvt.nx?isWM=1&cvtId=11061&addparam_typeId=" + typeId);
		// Runs the add now, so the fragment and its list view exist before the listener is set and
		// a load is asked for.
		act.getSupportFragmentManager().executePendingTransactions();
		f.setOnDataLoadedListener(new BaseListFragment.OnDataLoadedListener() {
			@Override
			public void onDataLoaded(List<Map<String, Object>> dataList) {
				loads++;
			}
		});
		return f;
	}

	int loads;

	/** Waits for the next page to be shown. */
	void waitForRows(BaseListFragment f, int rows) throws Exception {
		// Waits for one load more than seen so far, up to 250 times 20 ms, about 5 s; a timeout is
		// not reported itself but shows as a wrong row count.
		int until = loads + 1;
		for (int i = 0; i < 250 && loads < until; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getCount covers every row shown so far, so after the second page it is 3, not 1.
		assertEquals(rows, f.adapter.getCount());
	}

	String footerHint(BaseListFragment f) {
		return ((TextView) f.listView.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString();
	}

	@Test
	public void loadsPagesAndTellsWhenNoMoreCome() throws Exception {
		LessonListFragment f = show("81");
		f.refreshData(true);
		waitForRows(f, 2);
		assertEquals("防汛", f.adapter.getItemMap(0).get("课程名"));
		// A full first page leaves hasMore set, so the footer still offers the next page.
		assertTrue(f.dataLoader.hasMore);
		// tapping the footer loads the next page
		f.listView.findViewById(R.id.xlistview_footer_content).performClick();
		waitForRows(f, 3);
		assertEquals("急救", f.adapter.getItemMap(2).get("课程名"));
		assertEquals("没有更多事件", footerHint(f));
		// pulling the list down starts again from the first page
		f.listView.layout(0, 0, 480, 800);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			f.listView.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
		// A refresh replaces the rows, so the count falls back to one page of 2.
		waitForRows(f, 2);
	}

	@Test
	public void aNextPageThatFailedToLoadComesOnTheNextPull() throws Exception {
		LessonListFragment f = show("81");
		f.refreshData(true);
		waitForRows(f, 2);
		// the connection is lost while the next page loads
		UserApp.setServerAddr("http://127.0.0.1:1/ba_sqgj");
		f.listView.findViewById(R.id.xlistview_footer_content).performClick();
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		UserApp.setServerAddr(server.baseUrl());
		// The same page is asked again once the server is back; 3 rows show the failed page was
		// not skipped.
		f.listView.findViewById(R.id.xlistview_footer_content).performClick();
		waitForRows(f, 3);
		assertEquals("急救", f.adapter.getItemMap(2).get("课程名"));
	}

	@Test
	public void anEmptyListShowsItsEmptyText() throws Exception {
		LessonListFragment f = show("99");
		// An empty result still counts as a load, so waitForRows sees zero rows rather than timing
		// out.
		f.reloadData(true);
		waitForRows(f, 0);
		assertEquals("没有相关事件", footerHint(f));
	}
}
