/*
 * Tracks finger movement in onTouchEvent to grow a header while pulling down from the top and to
 * count upward pull at the bottom. On release, a drag past pullDistance either starts a refresh,
 * holding the header open, or starts a load-more, and both call the listener. The owner ends them
 * with stopRefresh, and with stopLoadMore or setLoading(false). setHeaderHeight and updateFooter
 * redraw the header and footer from the shared flags after every change.
 */
package com.lorrazo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.common.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with pull-down-to-refresh (header) and pull-up or tap-to-load-more (footer). The footer
 * shows only while pull-load is enabled; with no more data it shows the no-more hint instead.
 */
public class XListView extends ListView {
	public interface XListViewListener {
		public void onRefresh();
		public void onLoadMore();
	}
	public interface IXListViewListener extends XListViewListener {
	}

	private XListViewListener listener;
	private View headerContent, footerContent, headerProgress, headerArrow, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	private boolean enablePullRefresh = true, enablePullLoad = false;
	private boolean pullRefreshing = false, pullLoading = false, noMoreData = false;
	private String noMoreHint;
	/**
	 * -1 marks that no gesture is being tracked; it is reset on every non-move event.
	 */
	private float lastY = -1;
	/**
	 * footerPull is the upward drag accumulated at the end of the list. It only changes the footer
	 * hint and triggers load-more, never a height.
	 */
	private int headerHeight = 0, footerPull = 0;
	/**
	 * 60 dp in pixels, the release threshold for both pull directions.
	 */
	private final int pullDistance;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.comm_xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// The header starts collapsed and hidden.
		setHeaderHeight(0);
		addHeaderView(header, null, false);
		View footer = inflater.inflate(R.layout.comm_xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer starts hidden because pull-load is off by default.
		updateFooter();
	}

	public void setXListViewListener(XListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// Disabling collapses any open header at once.
		if (!enable)
			setHeaderHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		updateFooter();
	}

	public void setNoMoreData(boolean noMore) {
		noMoreData = noMore;
		updateFooter();
	}

	public void setNoMoreDataHint(String hint) {
		noMoreHint = hint;
		updateFooter();
	}

	public void setLoading(boolean loading) {
		pullLoading = loading;
		updateFooter();
	}

	public void stopLoadMore() {
		setLoading(false);
	}

	public void stopRefresh() {
		stopRefresh(true);
	}

	/** updated: the list was refreshed, so the header shows the time of this refresh. */
	public void stopRefresh(boolean updated) {
		// The flag is cleared before resizing so that setHeaderHeight shows the arrow again
		// instead of the progress bar.
		pullRefreshing = false;
		setHeaderHeight(0);
		if (updated)
			headerTime.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Finger movement is divided by 1.8, so a 90 px drag grows the header by 50 px. Once
			// the header is open, upward moves shrink it as well. Returning true skips the
			// ListView's own handling, so the list does not scroll during the pull.
			if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || dy > 0)) {
				setHeaderHeight((int) (headerHeight + dy / 1.8f));
				setSelection(0);
				return true;
			}
			// Upward finger motion gives a negative dy, which the subtraction turns into a growing
			// footerPull; footerPull never goes below 0.
			if (enablePullLoad && getLastVisiblePosition() == getCount() - 1 && (footerPull > 0 || dy < 0)) {
				footerPull = Math.max(0, (int) (footerPull - dy / 1.8f));
				updateFooter();
			}
			break;
		// Any other action, including up and cancel, ends the gesture.
		default:
			lastY = -1;
			if (headerHeight > 0) {
				// Past the threshold, the header is held at pullDistance and the refresh starts.
				// Below it, the header collapses unless a refresh is already running.
				if (enablePullRefresh && headerHeight > pullDistance) {
					pullRefreshing = true;
					setHeaderHeight(pullDistance);
					if (listener != null)
						listener.onRefresh();
				} else if (!pullRefreshing) {
					setHeaderHeight(0);
				}
			}
			if (footerPull > pullDistance)
				startLoadMore();
			// The footer pull is reset after every gesture, whether or not it started a load.
			footerPull = 0;
			updateFooter();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// These checks block load-more while pull-load is off or there is no more data. They also
		// let each load start only once until the owner calls setLoading(false) or stopLoadMore.
		if (!enablePullLoad || noMoreData || pullLoading)
			return;
		pullLoading = true;
		updateFooter();
		if (listener != null)
			listener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		// Negative heights, for example from an upward drag on an open header, are clamped to 0.
		headerHeight = Math.max(0, height);
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		if (lp != null) {
			lp.height = headerHeight;
			headerContent.setLayoutParams(lp);
		}
		headerContent.setVisibility(headerHeight > 0 ? View.VISIBLE : View.GONE);
		headerArrow.setVisibility(pullRefreshing ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(pullRefreshing ? View.VISIBLE : View.GONE);
		// The hint switches to the release text once the header is taller than pullDistance.
		int hint = pullRefreshing ? R.string.pull_to_refresh_refreshing_label
				: (headerHeight > pullDistance ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
		headerHint.setText(hint);
	}

	private void updateFooter() {
		footerContent.setVisibility(enablePullLoad ? View.VISIBLE : View.GONE);
		// The progress bar stays hidden once there is no more data, even while loading is set.
		footerProgress.setVisibility(pullLoading && !noMoreData ? View.VISIBLE : View.GONE);
		if (noMoreData) {
			if (noMoreHint != null)
				footerHint.setText(noMoreHint);
			else
				footerHint.setText(R.string.drag_for_more_no_more);
		} else {
			footerHint.setText(footerPull > pullDistance ? R.string.drag_for_more_release_tip : R.string.drag_for_more_drag_tip);
		}
	}
}
