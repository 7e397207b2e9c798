/*
 * Shows a swipeable emoji panel and uses it to edit a chat input box. onCreate builds the face
 * pages with FaceManager and reads the target name from the arguments. onCreateView then binds the
 * views, builds one GridView per page between two blank edge pages, adds one indicator dot per
 * page view and attaches the pager. These steps run in that order because each one reads lists
 * that an earlier step fills. Pager position p shows grid p-1, so currentPage and the adapter list
 * stay one index behind the pager.
 */
package com.lorrazo.chatface;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragment;

import java.util.ArrayList;
import java.util.List;

public class FaceFragment extends CtFragment implements AdapterView.OnItemClickListener {
    private ViewPager viewPager;
    /**
     * Adapters in grid order; entry i backs pager page i+1, and onItemClick picks one by
     * currentPage.
     */
    private List<FaceGridAdapter> gridAdapters;
    /**
     * One list per grid page, each holding twenty faces or blank items plus a trailing delete
     * cell, as FaceManager builds them.
     */
    private List<List<FaceItem>> facePages;
    private FaceSelectListener listener;
    /**
     * Found in onCreateView through CtActEnvHelper by targetName; onItemClick edits its text
     * directly.
     */
    public EditText inputView; //  可以编辑的输入框控件
    /**
     * A blank view, then one grid per face page, then another blank; its size sets both the dot
     * count and the pager's page count.
     */
    private ArrayList<View> pageViews;
    // 底部小点图片
    private ArrayList<ImageView> indicatorDots;
    private LinearLayout indicatorLayout;
    /**
     * Kept at pager position minus one so it indexes gridAdapters; it is briefly -1 while the
     * leading blank page is selected.
     */
    private int currentPage = 0;//当前页对应的下标
    private String targetName = null;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facePages = new FaceManager().buildPages();
        // getArguments() must return a Bundle here or this line throws; the name is later used to
        // find the input box.
        targetName = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_wxface, null, false);
        bindViews(rootView);
        // bindViews must come first because setupIndicators adds dots to indicatorLayout, and
        // setupGrids must precede setupIndicators and setupPager, which size their dots and
        // adapter from pageViews.
        setupGrids(rootView);
        setupIndicators(rootView);
        setupPager();
        return rootView;
    }

    private void bindViews(View rootView) {
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.iv_image);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);//实例化ViewPage实例化管理器
        // Looks the input box up in the host activity by the name from the arguments, not in this
        // fragment's own layout.
        inputView = (EditText) CtActEnvHelper.findViewOfCtName(getActivity(), targetName);
    }

    // -- 动态添加图片 --
    private void setupGrids(View parent) {
        pageViews = new ArrayList<View>();
        View nullView3 = new View(parent.getContext());
        // 设置透明背景
        nullView3.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView3);
        //一页显示21个表情,3行7列
        gridAdapters = new ArrayList<>();
        // Each page holds twenty faces or blanks plus the delete cell, so its 21 cells fill
        // exactly three rows of seven columns.
        for (int i = 0; i < facePages.size(); i++) {
            GridView view = new GridView(parent.getContext());
            FaceGridAdapter adapter = new FaceGridAdapter(parent.getContext(), facePages.get(i));
            view.setAdapter(adapter);
            gridAdapters.add(adapter);
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }
        View nullView1 = new View(parent.getContext());
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        // The trailing blank lets a swipe past the last grid land on a page that onPageSelected
        // then turns back from.
        pageViews.add(nullView1);
    }

    private void setupIndicators(View parent) {
        //显示小圆点
        indicatorDots = new ArrayList<>();
        // 小圆点图片
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView image = new ImageView(parent.getContext());
            //设置默认背景
            image.setBackgroundResource(R.drawable.bg_dian);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //设置图片间隔
            params.leftMargin = 10;
            params.rightMargin = 10;
            params.width = dpToPx(parent.getContext(), 8);
            params.height = dpToPx(parent.getContext(), 8);
            indicatorLayout.addView(image, params);
            //默认选中第二张图片(第一张是空的，为了实现滑动到头尾自动切换效果)
            if (i == 0 || i == pageViews.size() - 1) {
                image.setVisibility(View.GONE);
            }
            if (i == 1) {
                image.setBackgroundResource(R.drawable.bg_dian_select);
            }
            indicatorDots.add(image);

        }
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating; at density 2.0,
     * 8 dp gives 16.5 and so 16 px.
     */
    public static int dpToPx(Context context, final float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void setupPager() {
        // 设置viewpager适配器
        viewPager.setAdapter(new FacePagerAdapter(pageViews));
        viewPager.setCurrentItem(1);//默认显示第二页,第一页是空的,为了实现滑动到头尾自动切换效果
        // currentPage 0 matches pager page 1 because the first page view is the blank; the
        // listener below keeps this offset.
        currentPage = 0;
        // 绑定页面改变事件
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                highlightIndicator(position);//显示底部小圆点
                // 滑动到头尾自动切换
                if (position == indicatorDots.size() - 1 || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                        indicatorDots.get(1).setBackgroundResource(R.drawable.bg_dian_select);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                        indicatorDots.get(position - 1).setBackgroundResource(R.drawable.bg_dian_select);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Lights only the dot at position and resets the others, starting at 1 because dot 0 belongs
     * to the hidden leading blank.
     */
    public void highlightIndicator(int position) {
        for (int i = 1; i < indicatorDots.size(); i++) {
            if (position == i) {
                indicatorDots.get(i).setBackgroundResource(R.drawable.bg_dian_select);
            } else {
                indicatorDots.get(i).setBackgroundResource(R.drawable.bg_dian);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped cell comes from the adapter of the page now shown, so position counts from
        // the start of that page.
        FaceItem item = (FaceItem) gridAdapters.get(currentPage).getItem(position);
        // The delete cell removes what sits just before the cursor; with the cursor at 0 or below,
        // nothing is deleted.
        if (item.getIconId() == R.drawable.face_del_icon) {
            int selection = inputView.getSelectionStart();
            String text = inputView.getText().toString();
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                if ("]".equals(text2)) {
                    // A ']' just before the cursor marks a face token, so everything back to the
                    // nearest '[' goes as one unit, including bracketed text typed by hand. For
                    // example, in 'hi[酷]' with the cursor at 5, the '[' is at 2, so range 2 to 5
                    // is removed.
                    int start = text.substring(0, selection).lastIndexOf("[");
                    int end = selection;
                    // 没有匹配的"["时按普通字符删除
                    if (start >= 0) {
                        inputView.getText().delete(start, end);
                        return;
                    }
                }
                // Reached for any other character, or for a ']' with no '[' before it.
                inputView.getText().delete(selection - 1, selection);
            }
        }
        // Only cells with text insert anything, so blank padding cells do nothing here.
        if (!TextUtils.isEmpty(item.getText())) {
            if (listener != null) {
                listener.onFaceSelected(item);
            }
            // The span lies over the bracketed token, so the input still holds the token's
            // characters under the image.
            SpannableString faceString = FaceManager.createIconSpan(view.getContext(), item.getIconId(), item.getText());
            int sel = inputView.getSelectionStart();
            inputView.getText().insert(sel, faceString);
        }
    }

    /**
     * Callback told of each tapped face before its span goes into the input.
     */
    public interface FaceSelectListener {
        void onFaceSelected(FaceItem faceItem);
    }

}
