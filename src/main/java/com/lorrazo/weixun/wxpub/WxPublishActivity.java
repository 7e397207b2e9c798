/*
 * Screen for writing and publishing a post: title and content text, up to nine picked pictures,
 * location, and an optional share mode. It is driven by a ct URL command scheme that handleUrlCmd
 * dispatches. BbsPublisher (publishData) holds the post state and does uploads, location and
 * submission. The static selectedImages list holds the picked pictures, and saveDraft and
 * loadDraft copy it, together with the text and location, to and from the "fabubanjiquaninfo"
 * SharedPreferences, so a draft survives between visits. The picture grid has nine slots: the
 * slots before selectedImages.size() show pictures, the next slot shows the add button, and the
 * rest are hidden. refreshPicViews and onResume keep this layout in step with the list.
 */
package com.lorrazo.weixun.wxpub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.chatface.FaceFragment;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.image.ImagePicker;
import com.lorrazo.weixun.wxpub.publish.BbsPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class WxPublishActivity extends CtFragmentActivity implements
        View.OnLongClickListener
{
    /**
     * Static so that the static saveDraft can read its attachment session and location; each
     * onCreate replaces it with a new publisher bound to the new activity.
     */
    protected static BbsPublisher publishData;
    protected ImagePicker photoPicker;
    public FaceFragment chatFaceFragment;// 表情
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private EditText titleEdit;
    private EditText contentEdit;
    // 发表图片

    static List<Uri> selectedImages = new ArrayList<Uri>();
    /**
     * Rebuilt from selectedImages each time a filled slot is tapped, as file paths for the preview
     * screen.
     */
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * Ct names of the nine picture slots; slot number n (1-based, from the "no" URL parameter)
     * maps to index n - 1.
     */
    private String[] picCtNames = new String[] { "locate_pic1", "locate_pic2",
            "locate_pic3", "locate_pic4", "locate_pic5", "locate_pic6",
            "locate_pic7", "locate_pic8", "locate_pic9" };
    /**
     * Drawable state of the first slot image ever tapped; handleUrlCmd compares later taps against
     * it to tell an empty slot from a filled one.
     */
    private Drawable.ConstantState constantState = null;
    private int selectedPosition = 0;

    protected boolean saveDone = false;

    private LinearLayout shareLayout;
    private ImageView shareImage;
    private TextView shareText;
    private View picLayout;
    private String shareLink = null;
    private String imageUrl = null;
    private String shareTitle = null;
    private String shareContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wxpub);
        // The share extras decide the mode: a non-null clicklink turns the screen into a share
        // post, and the other three extras fill its preview.
        this.shareLink = this.getIntent().getExtras().getString("clicklink");
        this.imageUrl = this.getIntent().getExtras().getString("imgurl");
        this.shareTitle = this.getIntent().getExtras().getString("stitle");
        this.shareContent = this.getIntent().getExtras().getString("scontent");
        titleEdit = (EditText) findViewById(R.id.txtTitle);
        contentEdit = (EditText) findViewById(R.id.txtContent);

        publishData = new BbsPublisher(this);
        publishData.urlExecEvent = urlExecListener;
        photoPicker = new ImagePicker(this);
        // A picked image is first placed into the tapped slot and saved to the draft, then handed
        // to publishData to upload.
        photoPicker.callback = new ImagePicker.PickCallback()
        {
            @Override
            public void onImageSelected(Uri uri)
            {
                WxPublishActivity.this.onImagePicked(uri);
                publishData.uploadUri(uri);
            }
        };

        this.shareLayout = (LinearLayout) findViewById(R.id.share);
        this.shareImage = (ImageView) findViewById(R.id.shareImg);
        this.shareText = (TextView) findViewById(R.id.shareText);
        this.picLayout = findViewById(R.id.pic_tl);

        View addTuPianBtn = findViewById(R.id.tupian);

        // Share mode sets contentType to 15, shows the share preview in place of the picture grid
        // and hides the add-picture button.
        if (this.shareLink != null)
        {
            publishData.contentType = 15;
            this.shareLayout.setVisibility(View.VISIBLE);
            this.picLayout.setVisibility(View.GONE);
            CtWebImageLoader.loadImageUrlToView(this, this.shareImage,
                    this.imageUrl);
            // Joins title and content with a newline and skips a value that is null or the literal
            // text "null"; for example, title "A" with content "B" gives "A\nB", and title "null"
            // with content "B" gives "B".
            StringBuilder sb = new StringBuilder();

            if (shareTitle != null && !shareTitle.equals("null"))
            {
                sb.append(this.shareTitle);
            }

            if (shareContent != null && !shareContent.equals("null"))
            {
                if (sb.length() > 0)
                {
                    sb.append("\n");
                }
                sb.append(this.shareContent);
            }

            this.shareText.setText(sb.toString());

            // 转发的时候，禁用图片
            addTuPianBtn.setVisibility(View.GONE);
        } else
        {
            this.shareLayout.setVisibility(View.GONE);
            this.picLayout.setVisibility(View.VISIBLE);
            addTuPianBtn.setVisibility(View.VISIBLE);
        }
        // Each numeric extra is applied only when present and non-empty; a value that does not
        // parse becomes 0 through parseIntOrDefault.
        String _pid = getIntent().getStringExtra("PID");
        if (_pid != null && _pid.length() > 0)
            publishData.parentId = DataUtil.parseIntOrDefault(_pid, 0);
        String _rid = getIntent().getStringExtra("RLID");
        if (_rid != null && _rid.length() > 0)
            publishData.replyLinkId = DataUtil.parseIntOrDefault(_rid, 0);
        int resType = DataUtil.parseIntOrDefault(
                getIntent().getStringExtra("resType"), 0);
        String resId = getIntent().getStringExtra("resId");
        // resId becomes the group id only when resType parses to 7; for any other resType it is
        // ignored.
        if (resId != null && resId.length() > 0 && resType == 7)
            publishData.groupId = DataUtil.parseIntOrDefault(resId, 0);
        publishData.bbsType = getIntent().getStringExtra("bbsType");

        // 表情
        fragmentManager = getSupportFragmentManager();
        // The emoji panel fragment gets the argument name "txtContent", the ct name of the content
        // field.
        fragmentTransaction = fragmentManager.beginTransaction();
        chatFaceFragment = new FaceFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("name", "txtContent");
        chatFaceFragment.setArguments(argBundle);
        fragmentTransaction.add(R.id.chatface, chatFaceFragment);
        fragmentTransaction.commit();

        // loadDraft returns null when no draft key has text, so a fresh screen skips this whole
        // restore.
        Map<String, String> draft = loadDraft(WxPublishActivity.this);
        if (draft != null)
        {
            if (draft.get("attachSessionId") != null)
                publishData.attachSessionId = draft.get("attachSessionId");
            if (draft.get("locAddr") != null)
                publishData.address = draft.get("locAddr");
            // Location is stored as Double.toString text, so Double.valueOf reads it back to the
            // same double.
            if (draft.get("locX") != null)
                publishData.longitude = Double.valueOf(draft.get("locX"));
            if (draft.get("locY") != null)
                publishData.latitude = Double.valueOf(draft.get("locY"));
            String txtContent = draft.get("txtContent");
            String txtTitle = draft.get("txtTitle");
            titleEdit.setText(txtTitle);
            contentEdit.setText(txtContent);

            // The static list may still hold entries from an earlier instance, so it is emptied
            // before pic0..pic8 are added back in order.
            if (selectedImages.size() != 0)
                selectedImages.clear();
            for (int i = 0; i < 9; i++)
            {
                String image = draft.get("pic" + i);
                if (image != null && image.length() != 0)
                    selectedImages.add(Uri.parse(image));
            }
        }
        // Runs before refreshPicViews so the long-click listeners are attached to the slot views
        // created by createCtTagUI, and the restored pictures are shown in those views.
        initPicViews();
        if (draft != null)
            refreshPicViews();
    }

    /**
     * createCtTagUI builds the ct-tagged views and wires their URL commands to urlExecListener;
     * each of the nine slot views then gets this activity as its long-click handler for deletion.
     */
    protected void initPicViews()
    {
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        for (int i = 0; i < picCtNames.length; i++)
        {
            ImageView _v = (ImageView) CtActEnvHelper.findViewOfCtName(this,
                    picCtNames[i]);
            _v.setOnLongClickListener(this);
        }
    };

    /**
     * Puts the picked image into slot selectedPosition: it appends the Uri, saves the draft with
     * the current title and content, shows the image in that slot and makes the next slot visible
     * (slot 9 has no next). With no slot tapped (0) the pick is dropped.
     */
    protected void onImagePicked(Uri uri)
    {
        ImageView nextView = null;
        String txtContent = "";
        String txtTitle = "";
        txtContent = contentEdit.getText().toString();
        txtTitle = titleEdit.getText().toString();
        int sum = selectedImages.size();
        ImageView currentView;
        if (selectedPosition >= 1 && selectedPosition <= 9)
        {
            currentView = (ImageView) CtActEnvHelper.findViewOfCtName(
                    this, picCtNames[selectedPosition - 1]);
            selectedImages.add(uri);
            saveDraft(this, txtTitle, txtContent);
            if (selectedPosition <= 8)
                nextView = (ImageView) CtActEnvHelper.findViewOfCtName(this,
                        picCtNames[selectedPosition]);
        } else
        {
            currentView = null;
        }
        if (currentView != null)
            currentView.setImageURI(uri);
        if (nextView != null)
            nextView.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty without calling super, so the framework's own saved view state for this activity
     * is not written; the draft in SharedPreferences is what carries data across visits.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * Only reveals rows, never hides them: size / 4 gives 0 for 0-3 pictures, 1 for 4-7 (tr_1) and
     * 2 for 8-9 (tr_2); for example, 5 pictures gives 1. The remaining-count label shows 9 - size,
     * so 3 pictures show "6".
     */
    @Override
    protected void onResume()
    {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        int weihao = selectedImages.size() / 4;
        View tupian = findViewById(R.id.tupian);
        View tr_1 = findViewById(R.id.tr_1);
        View tr_2 = findViewById(R.id.tr_2);
        if (weihao == 1)
        {
            tr_1.setVisibility(View.VISIBLE);
        } else if (weihao == 2)
        {
            tr_2.setVisibility(View.VISIBLE);
        }

        if (selectedImages.size() == 9)
        {
            tupian.setVisibility(View.GONE);
        } else
        {
            TextView tupian_img = (TextView) findViewById(R.id.tupian_sum);
            tupian_img.setText("" + (9 - selectedImages.size()));
        }

    }

    @Override
    protected void onPause()
    {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    /**
     * Back goes through confirmClose, so a non-empty post asks before the screen closes instead of
     * finishing at once.
     */
    @Override
    public void onBackPressed()
    {
        confirmClose();
    }

    /**
     * Shared by publishData and by the ct views from createCtTagUI; its return value tells the
     * caller whether handleUrlCmd consumed the command.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent()
    {
        @Override
        public boolean doExecUrl(Activity act, View v, String cmdUrl)
        {
            return handleUrlCmd(v, cmdUrl);
        }
    };

    /**
     * Matches the command URL by prefix and returns true only for the five prefixes handled here,
     * so any other URL is left to the caller.
     */
    public boolean handleUrlCmd(View v, String cmdUrl)
    {
        boolean done = false;
        if (cmdUrl.startsWith("cmd://dopub/"))
        {
            submitPublish();
            done = true;
        } else if (cmdUrl.startsWith("cmd://click_photo/"))
        {
            // The "no" parameter is the 1-based slot number, stored so that onImagePicked knows
            // where the picked image goes.
            selectedPosition = DataUtil.toInt(NetUtil.getUrlParam(cmdUrl, "no"));
            ImageView iv = (ImageView) CtActEnvHelper.findViewOfCtName(this,
                    picCtNames[selectedPosition - 1]);
            // the first drawable seen is the "add" placeholder
            if (constantState == null)
            {
                constantState = iv.getDrawable().getCurrent()
                        .getConstantState();
            }
            // The same drawable state as the placeholder means the slot is empty, so the picker
            // opens; any other state is a picture, so every selected Uri is turned into a file
            // path and the preview opens at this slot.
            if (iv.getDrawable().getCurrent().getConstantState() == constantState)
            {

                photoPicker.showSourceDialog();
            } else
            {
                if (imagePaths.size() != 0)
                    imagePaths.clear();
                for (int i = 0; i < selectedImages.size(); i++)
                {
                    String realPath = getRealPathFromUri(this,
                            selectedImages.get(i));
                    imagePaths.add(realPath);
                }
                Intent intent = new Intent(this, ImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("images", (ArrayList<String>) imagePaths);
                // pos is passed 1-based, exactly as taken from the command URL.
                bundle.putInt("pos", this.selectedPosition);
                bundle.putString("type", "local");
                intent.putExtras(bundle);
                startActivity(intent);
            }

            done = true;
        } else if (cmdUrl.startsWith("cmd://getmypos/"))
        {
            requestMyLocation();
            done = true;
        } else if (cmdUrl.startsWith("cmd://return/"))
        {
            confirmClose();
            done = true;
        } else if (cmdUrl.startsWith("cmd://face"))
        {
            View faceLayout = findViewById(R.id.face_ly);
            View tupian = findViewById(R.id.tupian);
            View pic_tl = findViewById(R.id.pic_tl);
            // Toggles between the emoji panel and the picture area; opening the panel first hides
            // the soft keyboard over the content field so the panel is not covered.
            if (faceLayout.isShown())
            {
                faceLayout.setVisibility(View.GONE);
                pic_tl.setVisibility(View.VISIBLE);
                tupian.setVisibility(View.VISIBLE);
            } else
            {
                EditText txtContent = (EditText) findViewById(R.id.txtContent);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
                faceLayout.setVisibility(View.VISIBLE);
                pic_tl.setVisibility(View.GONE);
                tupian.setVisibility(View.GONE);
            }
            done = true;
        }

        return done;
    }

    protected void requestMyLocation()
    {
        // Location fetching and storing are left to publishData; this screen only forwards the
        // command.
        publishData.locate();
    }

    /**
     * Copies the current title and content into publishData first, because isEmpty is judged on
     * its state. With an empty post the screen just closes; otherwise, if the user confirms, every
     * draft key is removed, the static picture list is emptied and the screen closes, even when
     * clearing the preferences throws.
     */
    protected void confirmClose()
    {
        publishData.title = CtActEnvHelper.getCtViewValue(this,
                "txtTitle");
        publishData.content = CtActEnvHelper.getCtViewValue(this,
                "txtContent");
        if (publishData.isEmpty())
        {
            finish();
        } else
        {
            UserApp.showDialog(UserApp.createAlertBuilder((Context) this)
                    .setTitle("关闭发布").setMessage("确定要关闭发布窗口吗？未保存的数据将丢失")
                    .setPositiveButton("是", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                SharedPreferences.Editor editor = getSharedPreferences(
                                        "fabubanjiquaninfo", MODE_PRIVATE).edit();
                                // Writing null to a SharedPreferences key removes it, so loadDraft
                                // reads these keys back as null.
                                editor.putString("txtTitle", null);
                                editor.putString("txtContent", null);
                                editor.putString("attachSessionId", null);
                                editor.putString("locAddr", null);
                                editor.putString("locX", null);
                                editor.putString("locY", null);
                                if (selectedImages.size() != 0)
                                {
                                    selectedImages.clear();
                                }
                                for (int i = 0; i < 9; i++)
                                {
                                    editor.putString("pic" + i, null);
                                }
                                editor.commit();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    }).setNegativeButton("否", null).create());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picker only sees successful results, so a cancelled pick never reaches
        // onImageSelected.
        if (resultCode == RESULT_OK)
        {
            photoPicker.onActivityResult(requestCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In share mode the title is the same joined share text that onCreate shows, not the title
     * field. Content that is the empty string shows a message and submits nothing; otherwise
     * publishData.submit() is called and the draft and static picture list are cleared right after
     * that call.
     */
    protected void submitPublish()
    {

        if (this.shareLink != null)
        {

            StringBuilder sb = new StringBuilder();

            if (shareTitle != null && !shareTitle.equals("null"))
            {
                sb.append(this.shareTitle);
            }

            if (shareContent != null && !shareContent.equals("null"))
            {
                if (sb.length() > 0)
                {
                    sb.append("\n");
                }
                sb.append(this.shareContent);
            }

            publishData.title = sb.toString();

        } else
        {
            publishData.title = CtActEnvHelper.getCtViewValue(this,
                    "txtTitle");
        }

        publishData.content = CtActEnvHelper.getCtViewValue(this,
                "txtContent");
        publishData.clickLink = this.shareLink;
        publishData.imageUrl = this.imageUrl;
        if (publishData.content.equals("") && publishData.content.length() == 0)
        {
            UserApp.showMessage("内容不可以为空");
        } else
        {
            publishData.submit();

            try
            {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "fabubanjiquaninfo", MODE_PRIVATE).edit();
                editor.putString("txtTitle", null);
                editor.putString("txtContent", null);
                editor.putString("attachSessionId", null);
                editor.putString("locAddr", null);
                editor.putString("locX", null);
                editor.putString("locY", null);
                if (selectedImages.size() != 0)
                {
                    selectedImages.clear();
                }
                for (int i = 0; i < 9; i++)
                {
                    editor.putString("pic" + i, null);
                }
                editor.commit();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The slot view's tag holds a URL whose "no" parameter is the 1-based slot. Long-pressing the
     * add slot (number size + 1) returns false and is not consumed; for example, with 3 pictures,
     * slot 4 falls through. Any other slot asks, then removes that picture from the list, removes
     * its attachment using the slot's 0-based index as text, removes its pic key, and redraws the
     * grid.
     */
    @Override
    public boolean onLongClick(View v)
    {
        final int position = DataUtil.toInt(NetUtil.getUrlParam(
                (String) v.getTag(), "no"));
        if (position != selectedImages.size() + 1)
        {

            UserApp.showDialog(UserApp.createAlertBuilder((Context) this)
                    .setTitle("是否删除图片").setMessage("确定要删除图片吗？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            selectedImages.remove(position - 1);
                            String sessionId = publishData.attachSessionId;
                            publishData.deleteAttachment(sessionId, position
                                    - 1 + "");
                            try
                            {
                                SharedPreferences p = getSharedPreferences(
                                        "fabubanjiquaninfo", MODE_PRIVATE);
                                p.edit().putString("pic" + (position - 1), null)
                                        .commit();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            refreshPicViews();
                        }
                    }).setNegativeButton("否", null).create());
            return true;
        }
        return false;

    }

    /**
     * Lays the list out over the nine slots: with 2 pictures, slots 0 and 1 show them, slot 2
     * shows btn_add, and slots 3-8 are INVISIBLE. The rows follow the count: under 4 both rows are
     * gone, 4-7 shows tr_1, 8 shows both, and 9 shows both and hides the add-picture button, so
     * nothing more can be added.
     */
    protected void refreshPicViews()
    {
        for (int i = 0; i < picCtNames.length; i++)
        {
            ImageView v = (ImageView) CtActEnvHelper.findViewOfCtName(this,
                    picCtNames[i]);
            if (i < selectedImages.size())
            {
                v.setImageURI(selectedImages.get(i));
                v.setVisibility(View.VISIBLE);
            } else if (i == selectedImages.size())
            {
                v.setImageResource(R.drawable.btn_add);
                v.setVisibility(View.VISIBLE);
                findViewById(R.id.tupian).setVisibility(View.VISIBLE);
            } else
            {
                v.setVisibility(View.INVISIBLE);
            }
        }
        View tupian = findViewById(R.id.tupian);
        View tr_1 = findViewById(R.id.tr_1);
        View tr_2 = findViewById(R.id.tr_2);
        TextView tupian_img = (TextView) findViewById(R.id.tupian_sum);
        if (selectedImages.size() < 4)
        {
            tupian.setVisibility(View.VISIBLE);
            tr_1.setVisibility(View.GONE);
            tr_2.setVisibility(View.GONE);
            tupian_img.setText("" + (9 - selectedImages.size()));

        } else if (selectedImages.size() >= 4 && selectedImages.size() < 8)
        {
            tupian.setVisibility(View.VISIBLE);
            tr_1.setVisibility(View.VISIBLE);
            tr_2.setVisibility(View.GONE);
            tupian_img.setText("" + (9 - selectedImages.size()));

        } else if (selectedImages.size() == 8)
        {
            tupian.setVisibility(View.VISIBLE);
            tr_1.setVisibility(View.VISIBLE);
            tr_2.setVisibility(View.VISIBLE);
            tupian_img.setText("" + (9 - selectedImages.size()));

        } else if (selectedImages.size() == 9)
        {
            tupian.setVisibility(View.GONE);
            tr_1.setVisibility(View.VISIBLE);
            tr_2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives null for a null Uri or an unknown scheme. A Uri with no scheme or a file: scheme gives
     * its path. A content: Uri is queried for the MediaStore DATA column of its first row, and the
     * cursor is closed after the read; no row, no cursor or no such column gives null.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri)
    {
        String ret = null;
        if (contentUri != null)
        {
            String scheme = contentUri.getScheme();
            if (scheme == null)
                ret = contentUri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme))
            {
                ret = contentUri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme))
            {
                Cursor cursor = context
                        .getContentResolver()
                        .query(contentUri,
                                new String[] { MediaStore.Images.ImageColumns.DATA },
                                null, null, null);
                if (null != cursor)
                {
                    if (cursor.moveToFirst())
                    {
                        int index = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1)
                        {
                            ret = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Static, so it reads attachment and location from the static publishData. Pictures are
     * written as pic0..pic(size-1), and the keys after them up to pic8 are removed, so the stored
     * set matches the list. Returns false only when writing throws.
     */
    public static boolean saveDraft(Context cxt, String txtTitle,
            String txtContent)
    {
        String attach = publishData.attachSessionId;
        String locAddr = publishData.address;
        double locX = publishData.longitude;
        double locY = publishData.latitude;

        boolean ok = true;
        try
        {
            SharedPreferences.Editor editor = cxt.getSharedPreferences(
                    "fabubanjiquaninfo", Context.MODE_PRIVATE).edit();
            editor.putString("txtTitle", txtTitle);
            editor.putString("txtContent", txtContent);
            editor.putString("attachSessionId", attach);
            editor.putString("locAddr", locAddr);
            // Double.toString always gives non-empty text such as "0.0", so once a draft is saved,
            // loadDraft returns a map until these keys are removed.
            editor.putString("locX", Double.toString(locX));
            editor.putString("locY", Double.toString(locY));
            for (int i = 0; i < selectedImages.size(); i++)
            {
                editor.putString("pic" + i, selectedImages.get(i).toString());
            }
            for (int i = selectedImages.size(); i < 9; i++)
            {
                editor.putString("pic" + i, null);
            }
            editor.commit();
        } catch (Exception e)
        {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Returns null only when all seven keys checked are empty, and pic0 alone stands for the
     * pictures. Otherwise the map holds all six text keys, null where one is missing, plus only
     * those pic0..pic8 keys that have text.
     */
    public static Map<String, String> loadDraft(Context cxt)
    {
        SharedPreferences p = cxt.getSharedPreferences("fabubanjiquaninfo",
                Context.MODE_PRIVATE);
        String text = p.getString("txtTitle", null);
        String content = p.getString("txtContent", null);
        String imags = p.getString("pic0", null);
        String attach = p.getString("attachSessionId", null);
        String locAddr = p.getString("locAddr", null);
        String locX = p.getString("locX", null);
        String locY = p.getString("locY", null);
        Map<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(content)
                && TextUtils.isEmpty(imags) && TextUtils.isEmpty(attach)
                && TextUtils.isEmpty(locAddr) && TextUtils.isEmpty(locX)
                && TextUtils.isEmpty(locY))
        {
            return null;
        } else
        {
            map.put("txtTitle", text);
            map.put("txtContent", content);
            map.put("attachSessionId", attach);
            map.put("locAddr", locAddr);
            map.put("locX", locX);
            map.put("locY", locY);
            for (int i = 0; i < 9; i++)
            {
                String image = p.getString("pic" + i, null);
                if (image != null && image.length() != 0)
                    map.put("pic" + i, image);
            }
            return map;
        }
    }
}
