/*
 * Date-picker activity that builds its whole screen in code: a title bar, a month bar with
 * previous and next buttons, a weekday header, a day grid fed by CalendarAdapter, and a scrolling
 * list of the month's solar and lunar festivals. Intent extras set the title, the allowed range,
 * the out-of-range message, the starting day and where the result goes. The month and year fields
 * are the shared state: the month listeners change them and call refreshView, which rebuilds the
 * title, grid and festival list. selectDate checks the range, stores the result and finishes.
 */
package com.lorrazo.common.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.CalendarDay;
import com.lorrazo.common.HolidayHelper;
import com.lorrazo.common.R;
import com.lorrazo.ba.ctact.CtActivityHelper;

import java.util.Calendar;
import java.util.Date;

public class BaseCalendar extends Activity {

	protected Context context = this;
	/**
	 * Reused by refreshView as the calendar for the shown month; at creation it also supplies the
	 * current month and year when no initDate is given.
	 */
	private Calendar monthCalendar = Calendar.getInstance();// 日历

	/**
	 * Keeps its creation time unless initDate sets its year, month and day.
	 */
	public Calendar selectedDate = Calendar.getInstance();// 选中的日期

	private RelativeLayout rootLayout;
	private CalendarGridView dayGrid;
	private GridView weekGrid;
	private LinearLayout dayList;

	private TextView monthTitle = null;

	/**
	 * month is zero-based like Calendar.MONTH (0 to 11); the month listeners keep it in that range
	 * by carrying into year.
	 */
	int month = 0;
	int year = 0;
	
	/**
	 * When set, the chosen day is stored in the app object store under this value plus _DATE
	 * instead of being returned in the result intent.
	 */
	private String resultParam = null;

	// 最小日期 如：2012-12-01
	private String minDate = null;

	// 最大日期 如：2012-12-01
	private String maxDate = null;
	// 当前日期不可选时的提示语
	private String outOfRangeMessage = "当前日期不可选，请重新选择";
	
	/**
	 * 页面标题
	 */
	private String title = "日期";
	
	/**
	 * Kept so the initDate extra can be read after the layout is built.
	 */
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		extras = intent.getExtras();
		// Each extra replaces its default only when present; apart from title, an empty string
		// also counts as absent.
		if(extras!=null){
			if(extras.getString("title")!=null){
				title = extras.getString("title");
			}
			if(extras.getString("gResultParam")!=null&&extras.getString("gResultParam").length()>0){
				resultParam = extras.getString("gResultParam");
			}
			if(extras.getString("minDate")!=null&&extras.getString("minDate").length()>0){
				minDate = extras.getString("minDate");
			}
			if(extras.getString("maxDate")!=null&&extras.getString("maxDate").length()>0){
				maxDate = extras.getString("maxDate");
			}
			if(extras.getString("showMag")!=null&&extras.getString("showMag").length()>0){
				outOfRangeMessage = extras.getString("showMag");
			}
		}
		
		// The child views are stacked with BELOW rules on fixed ids: 99 title bar, 77 month bar,
		// 66 weekday grid, 44 line, 55 day grid, 33 line, then the scroll view; changing an id
		// means changing the rule that points to it.
		rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setId(88);
		rootLayout.setGravity(1);
		rootLayout.setBackgroundResource(R.color.white_cg);
		// 1. 标题
		rootLayout.addView(createTitleBar(title));

		RelativeLayout.LayoutParams monthLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				CtActivityHelper.dip2px(this, 40));
		// 99 is the id createTitleBar gives the title bar.
		monthLayoutParams.addRule(RelativeLayout.BELOW, 99);
		// createMonthBar also assigns monthTitle, which refreshView writes, so it must run before
		// refreshView.
		rootLayout.addView(createMonthBar(), monthLayoutParams);

		LinearLayout.LayoutParams weekDayParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		weekDayParams.leftMargin = 10;
		weekDayParams.rightMargin = 10;

		weekGrid = new GridView(this);
		weekGrid.setLayoutParams(weekDayParams);
		weekGrid.setNumColumns(7);
		weekGrid.setGravity(Gravity.CENTER_VERTICAL);
		weekGrid.setVerticalSpacing(1);
		weekGrid.setHorizontalSpacing(1);
		weekGrid.setBackgroundResource(R.color.calendar_title);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth() / 7;
		weekGrid.setPadding((display.getWidth() - width * 7) / 2, 0, 0, 0);

		LinearLayout.LayoutParams weekGridParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		weekGrid.setPadding(10, 0, 10, 0);
		weekGrid.setLayoutParams(weekGridParams);
		weekGrid.setVerticalSpacing(0);
		weekGrid.setHorizontalSpacing(0);
		WeekdayAdapter weekdayAdapter = new WeekdayAdapter(this);
		weekGrid.setAdapter(weekdayAdapter);
		weekGrid.setId(66);

		RelativeLayout.LayoutParams weekGridLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		weekGridLayoutParams.bottomMargin = 20;
		// 77 is the month bar's id from createMonthBar.
		weekGridLayoutParams.addRule(RelativeLayout.BELOW, 77);
		rootLayout.addView(weekGrid, weekGridLayoutParams);

		LinearLayout dayLine = new LinearLayout(this);
		dayLine.setId(44);
		dayLine.setBackgroundResource(R.color.line);
		RelativeLayout.LayoutParams dayLineLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2);
		dayLineLayoutParams.leftMargin = 10;
		dayLineLayoutParams.rightMargin = 10;
		dayLineLayoutParams.addRule(RelativeLayout.BELOW, 66);
		rootLayout.addView(dayLine, dayLineLayoutParams);

		// 4. 日历
		dayGrid = new CalendarGridView(this);
		dayGrid.setId(55);
		RelativeLayout.LayoutParams calendarGridLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		calendarGridLayoutParams.leftMargin = 10;
		calendarGridLayoutParams.rightMargin = 10;
		calendarGridLayoutParams.addRule(RelativeLayout.BELOW, 44);
		rootLayout.addView(dayGrid, calendarGridLayoutParams);

		dayLine = new LinearLayout(this);
		dayLine.setId(33);
		RelativeLayout.LayoutParams dayLineLayoutParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2);
		dayLineLayoutParams1.leftMargin = 10;
		dayLineLayoutParams1.rightMargin = 10;
		dayLineLayoutParams1.addRule(RelativeLayout.BELOW, 55);
		dayLine.setBackgroundResource(R.color.line);
		rootLayout.addView(dayLine, dayLineLayoutParams1);

		// Festival labels go into dayList inside this scroll view, so a month with many festivals
		// scrolls instead of overflowing.
		ScrollView scrollView = new ScrollView(this);
		RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollViewLayoutParams.topMargin = 15;
		scrollViewLayoutParams.addRule(RelativeLayout.BELOW, 33);
		rootLayout.addView(scrollView, scrollViewLayoutParams);

		dayList = new LinearLayout(this);
		dayList.setId(22);
		dayList.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams dayListLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollView.addView(dayList, dayListLayoutParams);

		setContentView(rootLayout);
		
		// initDate must be yyyy-MM-dd: the year is read from characters 0-3, the month from 5-6
		// and the day from 8-9, and the month is shifted to zero-based. A shorter string or
		// non-digits there throw out of onCreate, which nothing catches.
		if(extras!=null && extras.getString("initDate")!=null && extras.getString("initDate").length()>0){
			String date = extras.getString("initDate");
			int y = Integer.parseInt(date.substring(0,4));
			int m = Integer.parseInt(date.substring(5,7));
			int d = Integer.parseInt(date.substring(8,10));
			month = m - 1;
			year = y;
			selectedDate.set(Calendar.MONTH, m-1);
			selectedDate.set(Calendar.YEAR, y);
			selectedDate.set(Calendar.DATE, d);
		}else{
			// Without initDate the calendar opens on the current month and selectedDate keeps its
			// creation time.
			month = monthCalendar.get(Calendar.MONTH);
			year = monthCalendar.get(Calendar.YEAR);
		}
		
		// Runs last, after monthTitle, dayGrid and dayList exist and month and year are set.
		refreshView();
		
	}
	/**
	 * 选择日期后 调用方法，存储结果并关闭日历界面
	 * @param cal
	 */
	public void selectDate(Calendar cal){
		// The picked day as yyyy-MM-dd text is both the result and, parsed back with
		// DataUtil.parseDate like minDate and maxDate, the value compared with the bounds.
		String sd = DataUtil.formatDate(cal.getTime(), "yyyy-MM-dd");
		Date nowDate = DataUtil.parseDate(sd);
		// Bounds are inclusive: only a day strictly before minDate or strictly after maxDate shows
		// the message and keeps the activity open.
		if(minDate != null){
			Date date = DataUtil.parseDate(minDate);
			if(nowDate.getTime() < date.getTime()){
				UserApp.showShortToast(this, outOfRangeMessage);
				return;
			}
		}
		if(maxDate != null){
			Date date = DataUtil.parseDate(maxDate);
			if(nowDate.getTime() > date.getTime()){
				UserApp.showShortToast(this, outOfRangeMessage);
				return;
			}
		}
		// Without resultParam the day goes back as the date extra with RESULT_OK; otherwise it is
		// stored under resultParam + _DATE and no result is set.
		if(resultParam == null){
			Intent data = new Intent();
			data.putExtra("date", sd);
			this.setResult(RESULT_OK, data);
		}else{
			UserApp.getInstance().putCityObject(resultParam+"_DATE", sd);
		}
		this.finish();
	}
	
	public RelativeLayout createTitleBar(String title) {
		RelativeLayout headerRelative = new RelativeLayout(this);
		// Id 99 is what the month bar's BELOW rule refers to; the bar is 50dp high.
		headerRelative.setId(99);
		headerRelative.setBackgroundResource(R.drawable.comm_header_bg);
		headerRelative.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, CtActivityHelper.dip2px(
						this, 50)));

		ImageButton imageButton = new ImageButton(this);
		// The back button closes the activity without calling selectDate, so no date is returned
		// or stored.
		imageButton.setOnClickListener(new BackClickListener(this));
		imageButton.setBackgroundResource(R.drawable.comm_btn_bg_back);
		RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		imageButtonParams.leftMargin = CtActivityHelper.dip2px(this, 15);
		imageButton.setLayoutParams(imageButtonParams);
		headerRelative.addView(imageButton);

		TextView textView = new TextView(this);
		textView.setText(title);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(25);
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textView.setLayoutParams(textViewParams);
		headerRelative.addView(textView);
		return headerRelative;
	}

	public LinearLayout createMonthBar() {
		LinearLayout monthBar = new LinearLayout(this);
		// Id 77 anchors the weekday grid's BELOW rule.
		monthBar.setId(77);
		monthBar.setBackgroundResource(R.color.calendar_title);
		monthBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		monthBar.setOrientation(LinearLayout.HORIZONTAL);
		monthBar.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		ImageView imageView1 = new ImageView(this);
		// Previous and next change month and year, then call refreshView.
		imageView1.setOnClickListener( new PrevMonthListener(this));
		imageView1.setImageDrawable(getResources().getDrawable(
				R.drawable.comm_icon_month_pre));
		imageView1.setBackgroundResource(R.drawable.comm_btn_bg_calendar);
		int padding = CtActivityHelper.dip2px(this, 10);
		imageView1.setPadding(padding, padding, padding, padding);

		LinearLayout.LayoutParams imageViewParamas = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imageViewParamas.rightMargin = 30;
		imageView1.setLayoutParams(imageViewParamas);
		monthBar.addView(imageView1);

		// Kept in a field because refreshView sets its text on every month change.
		monthTitle = new TextView(this);
		monthTitle.setTextColor(Color.BLACK);
		monthTitle.setTextSize(20);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		monthTitle.setLayoutParams(textViewParams);
		monthBar.addView(monthTitle);

		ImageView imageView2 = new ImageView(this);
		imageView2.setOnClickListener(new NextMonthListener(this));
		imageView2.setImageDrawable(getResources().getDrawable(
				R.drawable.comm_icon_month_next));
		imageView2.setBackgroundResource(R.drawable.comm_btn_bg_calendar);
		imageView2.setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams imageViewParamas2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imageViewParamas2.leftMargin = 30;
		imageView2.setLayoutParams(imageViewParamas2);

		monthBar.addView(imageView2);
		return monthBar;
	}

	// 刷新日历
	final void refreshView() {

		// The day of the month is reset to 1 first so that a day past the new month's length
		// cannot roll it over.
		monthCalendar.set(Calendar.DATE, 1);
		monthCalendar.set(Calendar.MONTH, month);
		monthCalendar.set(Calendar.YEAR, year);
		// The title shows the year, 年, the one-based month and 月, so month index 0 reads as 1月.
		String text = new StringBuilder()
				.append(monthCalendar.get(Calendar.YEAR)).append("年")
				.append((monthCalendar.get(Calendar.MONTH) + 1))
				.append("月").toString();
		monthTitle.setText(text);

		// Clears the previous month's festival labels before fillDays adds the new ones; without
		// it labels from every visited month would pile up.
		dayList.removeAllViews();
		// A new adapter is built for each shown month from monthCalendar.
		CalendarAdapter dateAdapter = new CalendarAdapter(this, monthCalendar);
		dayGrid.setAdapter(dateAdapter);
		fillDays();
	}

	// 列出当月的公历与农历节日
	private void fillDays() {
		// A separate Calendar walks the days, so monthCalendar, which the grid adapter was just
		// given, is not moved.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DATE, 1);

		// The loop runs once per day of the month, e.g. 28 or 29 times for February, advancing one
		// day per pass.
		int maxDaysOfThisMonth = calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < maxDaysOfThisMonth; i++) {
			CalendarDay calendarDay = new CalendarDay(calendar);
			// The month is passed one-based; an empty string means no solar festival on that day.
			String dateTitle = HolidayHelper.getSolarFestival(
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE));
			if (!"".equals(dateTitle)) {
				String c = new StringBuilder()
						.append(calendar.get(Calendar.MONTH) + 1).append("月")
						.append(calendar.get(Calendar.DATE)).append("日")
						.append("     ").append(dateTitle).toString();
				addDayLabel(c);
			}
			// Lunar festivals are looked up by lunar month and day, with the length of that lunar
			// month also passed in.
			dateTitle = HolidayHelper.getLunarFestival(
					calendarDay.getLunarMonth(), calendarDay.getLunarDay(),
					CalendarDay.getLunarMonthDays(calendarDay.getLunarYear(),
							calendarDay.getLunarMonth()));
			// A day can add two labels, one solar and one lunar; the lunar label starts with
			// calendarDay.toString().
			if (!"".equals(dateTitle)) {
				String c = new StringBuilder().append(
						calendarDay.toString()).append("    ").append(
						dateTitle).toString();
				addDayLabel(c);
			}
			calendar.add(Calendar.DATE, 1);
		}
	}

	/**
	 * 在日期说明列表中添加一行
	 * 
	 * @param str
	 */
	public void addDayLabel(String str) {
		// Each label is a Button with its background removed and a dot drawable on its left.
		Button view = new Button(this);
		view.setText(str);
		view.setTextColor(Color.BLACK);
		view.setTextSize(18);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 10;
		view.setLayoutParams(p);
		view.setBackgroundDrawable(null);
		Drawable leftDrawable = getResources().getDrawable(
				R.drawable.comm_dian);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size first; without this the dot would not appear.
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				leftDrawable.getMinimumHeight());
		view.setPadding(10, 0, 10, 0);
		view.setCompoundDrawables(leftDrawable, null, null, null);
		view.setCompoundDrawablePadding(20);
		dayList.addView(view);
	}

	/**
	 * Supplies the seven weekday names for the header grid, Sunday first, as string resource ids.
	 */
	public class WeekdayAdapter extends BaseAdapter {

		private int[] txtids = { R.string.Sun, R.string.Mon, R.string.Tue,
				R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat };

		private Activity activity;

		public WeekdayAdapter(Activity a) {
			activity = a;
		}

		@Override
		public int getCount() {
			return txtids.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed string resource id, which getView unboxes and passes to setText.
			return txtids[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			// A new view is built on every call; the recycled view argument is not used.
			LinearLayout layout = new LinearLayout(activity);
			TextView txt = new TextView(activity);
			txt.setFocusable(false);
			txt.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			txt.setTextColor(Color.GRAY);
			int textId = (Integer) getItem(position);
			txt.setText(textId);
			layout.addView(txt, txtParams);
			return layout;
		}
	}
}
