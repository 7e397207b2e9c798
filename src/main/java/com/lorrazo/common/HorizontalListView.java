/*
 * Horizontal AdapterView that keeps child views only for the items in sight and scrolls them by an
 * x offset. handleFling starts a Scroller fling and handleDown stops it; onLayout then clamps
 * nextX to 0..maxX, removes children that move out, fills new ones at the right and left edges,
 * places all of them from displayOffset and sets currentX. Removed views are queued and handed
 * back to the adapter as convertView. When dataChanged is set, the next layout rebuilds the
 * children but keeps the scroll position.
 */
package com.lorrazo.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * List that scrolls sideways; only the items in view have child views, recycled as they leave.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	protected ListAdapter adapter;
	/**
	 * Adapter index of the item just left of the first child; -1 while the first item is showing.
	 */
	int leftViewIndex = -1;
	/**
	 * Adapter index of the next item to add on the right, one past the last child.
	 */
	private int rightViewIndex = 0;
	/**
	 * Offset the children are laid out for now; nextX is the offset the next layout moves to.
	 */
	protected int currentX;
	protected int nextX;
	/**
	 * Largest scroll offset; it stays Integer.MAX_VALUE until the last item has been measured.
	 */
	private int maxX = Integer.MAX_VALUE;
	/**
	 * x of the first child's left edge; it moves by dx on each layout and by a child's width when
	 * one is added or removed on the left.
	 */
	private int displayOffset = 0;
	protected Scroller scroller;
	private GestureDetector gesture;
	/**
	 * Views removed from either side, reused for the next item added.
	 */
	private Queue<View> removedViewQueue = new LinkedList<View>();
	OnItemSelectedListener itemSelectedListener;
	OnItemClickListener itemClickListener;
	OnItemLongClickListener itemLongClickListener;
	boolean dataChanged = false;
	boolean scrollEnabled = true;
	private DataSetObserver dataObserver = new HorizontalListViewObserver(this);

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private synchronized void initView() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller = new Scroller(getContext());
		gesture = new GestureDetector(getContext(), new HorizontalListGestureListener(this));
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setAdapter(ListAdapter a) {
		// The old adapter's observer is removed so its changes no longer affect this view.
		if (adapter != null)
			adapter.unregisterDataSetObserver(dataObserver);
		adapter = a;
		adapter.registerDataSetObserver(dataObserver);
		reset();
	}

	synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public void setSelection(int position) {
	}

	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// addViewInLayout adds the child during layout without asking for another layout.
		addViewInLayout(child, viewPos, params, true);
		// AT_MOST with the list's own size lets each child wrap its content but not exceed the
		// list.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null)
			return;
		// Children are rebuilt from index 0, but nextX is set back to the old offset, so this pass
		// scrolls straight to where the user was.
		if (dataChanged) {
			int oldCurrentX = currentX;
			initView();
			removeAllViewsInLayout();
			nextX = oldCurrentX;
			dataChanged = false;
		}
		// A running fling overrides the nextX set by a scroll gesture.
		if (scroller.computeScrollOffset())
			nextX = scroller.getCurrX();
		// Clamping at either end also stops a fling that reaches it.
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// dx is how far children move on this pass: nextX 140 and currentX 100 give dx -40, so
		// every child shifts 40px left.
		int dx = currentX - nextX;
		// Removal and filling test edges with dx already added, so they work on where the children
		// will be after positionItems moves them.
		removeNonVisibleItems(dx);
		fillListRight(getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0, dx);
		fillListLeft(getChildCount() > 0 ? getChildAt(0).getLeft() : 0, dx);
		positionItems(dx);
		currentX = nextX;
		// While a fling runs, another layout is queued so the scroll keeps advancing.
		if (!scroller.isFinished())
			post(new LayoutRequester(this));
	}

	private void fillListRight(int rightEdge, final int dx) {
		while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			// Once the last item is added, maxX is the offset at which its right edge meets the
			// view's right edge: currentX 0, content 800 wide and view 500 give 300.
			if (rightViewIndex == adapter.getCount() - 1)
				maxX = currentX + rightEdge - getWidth();
			// Content narrower than the view gives maxX 0, so it cannot scroll.
			if (maxX < 0)
				maxX = 0;
			rightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, final int dx) {
		while (leftEdge + dx > 0 && leftViewIndex >= 0) {
			View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			leftViewIndex--;
			// Moving displayOffset left by the added width places the new first child just before
			// the old one.
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(final int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// Removing a child on the left moves displayOffset right by its width, so the
			// remaining children stay in place.
			displayOffset += child.getMeasuredWidth();
			removedViewQueue.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removedViewQueue.offer(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(final int dx) {
		if (getChildCount() > 0) {
			// Children are placed end to end from displayOffset after it takes this pass's dx.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth + child.getPaddingRight();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, the gesture detector sees every event as well, and the
		// event counts as handled if either one handled it.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gesture.onTouchEvent(ev);
		return handled;
	}

	boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (this) {
			// The fling starts from nextX and is bounded to 0..maxX; velocity is negated because a
			// leftward swipe (negative velocityX) must raise the offset.
			scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}
		// The new layout reads the scroller's current x and keeps requesting layouts until the
		// fling ends.
		requestLayout();
		return true;
	}

	boolean handleDown(MotionEvent e) {
		// A touch down stops any fling in progress.
		scroller.forceFinished(true);
		return true;
	}
}
