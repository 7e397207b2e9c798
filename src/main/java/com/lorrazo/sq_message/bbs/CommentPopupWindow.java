/*
 * Shows a small popup beside a post's anchor view that offers two actions, praise and comment, for
 * the post map passed to the constructor. A praise click posts a "hit" request to the server
 * through sendHit and refreshes the host list. A comment click opens the host activity's input
 * panel, points its reply sender at this post's ID, and scrolls the list back to the post after a
 * delay. The host context must be an OrgWxBbsMsgListActivity, whose public fields (replyFragment,
 * inputPanel, facePanel, listFragment and others) this class reads and changes directly.
 */
package com.lorrazo.sq_message.bbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_message.R;
import com.lorrazo.sq_message.menu.ActionItem;
import com.lorrazo.sq_message.menu.ActionItemListener;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class CommentPopupWindow extends PopupWindow{
    /**
     * Gap in pixels left between the popup's right edge and the anchor's left edge in
     * showNearAnchor.
     */
    final protected int margin = 10;  // 弹出框与父控件的间距
    // 记录触摸到的组件位置
    private Rect anchorRect = new Rect();
    final private int[] anchorLocation = new int[2];

    protected WxReplyFragment replyFragment;
    private OrgWxBbsMsgListActivity activity;
    private ArrayList<ActionItem> items = new ArrayList<>();
    private boolean hasItems;

    private ActionItemListener listener;
    private Context context;

    private TextView praiseView;
    private TextView commentView;

    /**
     * Static, so the post map is shared by every instance; each new popup replaces the item that
     * any earlier popup's click handler and sendHit will read.
     */
    private static Map<String,Object> itemData;

    public CommentPopupWindow(Context context, Map<String, Object> item, int width, int height) {
        this.context = context;
        // The cast fails unless the popup is created from an OrgWxBbsMsgListActivity, because the
        // click handler depends on that activity's fields.
        activity = (OrgWxBbsMsgListActivity) context;
        itemData = item;

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(width);
        setHeight(height);

        // A non-null background is what lets PopupWindow close on outside touches on older
        // platform versions, together with setOutsideTouchable above.
        setBackgroundDrawable(new BitmapDrawable());

        //初始化UI
        View root = LayoutInflater.from(this.context).inflate(R.layout.comment_popu, null);
        setContentView(root);
        //建立数据结构关联
        praiseView = (TextView)root.findViewById(R.id.popu_praise);
        commentView = (TextView)root.findViewById(R.id.popu_comment);

        praiseView.setOnClickListener(clickListener);
        commentView.setOnClickListener(clickListener);

   }

    /**
     * At least one ActionItem must have been added before this is called, because items.get(0) is
     * read without checking hasItems.
     */
    public void showNearAnchor(View anchor) {
        anchor.getLocationOnScreen(anchorLocation);
        anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());

        //初始化数据关联
        praiseView.setText(items.get(0).text);                       // “赞”的名字
        if(hasItems) {
        }

        //计算弹窗的位置
        int realXPos = anchorLocation[0] - this.getWidth() - margin;
        // Centres the popup vertically on the anchor; an anchor at y=800 with height 40 and a
        // popup height of 100 gives 800-(100-40)/2 = 770.
        int realYPos = anchorLocation[1] - (getHeight() - anchor.getHeight()) / 2;
        //显示弹窗
        showAtLocation(anchor, Gravity.NO_GRAVITY, realXPos, realYPos);
    }

    public void addItem(ActionItem item) {
        if(item!=null) {
            items.add(item);
            hasItems = true;
        }
    }
    /**
     * Each click first dismisses the popup; with a listener set, the comment branch reports
     * items.get(0) and the praise branch reports items.get(1), so two items must exist.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            if (view.getId()==R.id.popu_comment) {
                replyFragment = activity.replyFragment;
                if (replyFragment != null) {
                    // Sets the parent ID on the reply sender so the next message sent is a reply
                    // to this post.
                    replyFragment.msgSender.parentId = DataUtil.toInt(itemData.get("ID"));
                }
                final InputMethodManager inputManager = activity.inputMethodManager;
                final EditText contentEdit = activity.contentEdit;

                activity.inputPanel.setVisibility(View.VISIBLE);
                contentEdit.requestFocus();
                // Focus is requested before toggling the soft keyboard so the keyboard attaches to
                // the content edit box.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

                activity.facePanel.setVisibility(View.GONE);

                // 定位到指定的信息
                final View view1 = activity.facePanel;
                // The list index of the post is read from the item map now, because the scroll
                // runs later in the posted Runnable.
                final int position = DataUtil.toInt(itemData.get("_CTPGLIST_ITEM_INDEX"));
                // Waits 400 ms before scrolling, giving the input panel and keyboard time to
                // change the layout first.
                view1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.actionGrid.isShown()) {
                            // When the action grid is visible, the selection is moved one row
                            // further down.
                            activity.listFragment.listView.setSelection(position + 1);
                        } else {
                            activity.listFragment.listView.setSelection(position);
                        }
                    }
                },400);

                if (listener != null) {
                    listener.onItemSelected(items.get(0), 0);
                }
            }
            else if (view.getId()==R.id.popu_praise) {
                sendHit(1, "赞");
                // The list refresh is requested at once and does not wait for the hit request to
                // return.
                activity.listFragment.refresh(true);
                if (listener != null) {
                    listener.onItemSelected(items.get(1), 1);
                }
            }
        }
    };
    /**
     * Sends the hit asynchronously; the result is reported only through the callbacks below, each
     * message prefixed with hitName.
     */
    private void sendHit (final int hitType, final String hitName) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader laoder) {
                UserApp.showShortToast(activity, hitName + "操作成功");
            }

            @Override
            public void onDataError(String keyCode) {
                UserApp.showAlert(activity, hitName, keyCode);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitName + "操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", DataUtil.toText(UserApp.getInstance().getUserId()));
        params.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        params.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::" + UserApp.getAppVersion());
        params.put("itemId", DataUtil.toInt(itemData.get("ID")));
        params.put("hitType", (hitType));
        params.put("hitTypeName", (hitName));
        // The current time in milliseconds is sent as the tk parameter.
        params.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = params;
        loader.init(activity, 1);
        loader.loadData();
    }
}
