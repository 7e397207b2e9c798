/*
 * Lets the user pick up to a capped number of images from one album in a grid and sends them to
 * WxPublishActivity. onCreate reads the image list, album name and cap from the intent, using an
 * empty list, a placeholder title or 9 when a value is missing. initViews must run before
 * bindListeners, because the listeners attach to the views it looks up. Each tap toggles an item's
 * isSelected flag and keeps selectedImages in step with it, and the finish button shows the
 * selected count against the cap.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.img.adapter.ImageListAdapter;
import com.lorrazo.img.model.ImageItem;
import com.lorrazo.weixun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageChooseActivity extends Activity {

	private List<ImageItem> images = new ArrayList<ImageItem>();
	/**
	 * Keyed by imageId, so each image counts once toward the cap.
	 */
	private HashMap<String, ImageItem> selectedImages = new HashMap<String, ImageItem>();
	
	private GridView gridView;
	private TextView titleView;
	private ImageListAdapter imageAdapter;
	private Button finishButton;
	private TextView actionView;
	private String bucketName;

	//最多可以选择的图片数
	private int maxSelectCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_choose);
		// Unchecked cast of the serialized list sent by ImageBucketChooseActivity.
		images = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
		if(images==null){
			images = new ArrayList<ImageItem>();
		}
		bucketName = getIntent().getStringExtra("buck_name");
		if(TextUtils.isEmpty(bucketName)){
			bucketName = "请选择";
		}
		maxSelectCount = getIntent().getIntExtra("can_add_image_size", 9);
		initViews();
		bindListeners();		
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(bucketName);
		gridView = (GridView) findViewById(R.id.gridview);
		// A colour value of 0 is fully transparent, so tapping a cell shows no selector highlight.
		gridView.setSelector(new ColorDrawable(0));
		imageAdapter = new ImageListAdapter(this,images);
		gridView.setAdapter(imageAdapter);
		finishButton = (Button) findViewById(R.id.finish_btn);
		actionView = (TextView) findViewById(R.id.action);
		
		// Before any tap, with the default cap this reads "完成(0/9)".
		finishButton.setText("完成(" + selectedImages.size() + "/" + maxSelectCount + ")");				
		imageAdapter.notifyDataSetChanged();
	}

	private void bindListeners() {
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回发布页面
				Intent intent = new Intent(ImageChooseActivity.this, WxPublishActivity.class);				
				// The values are copied into an ArrayList so they can go into the intent as a
				// serializable extra. Their order follows HashMap iteration, not grid order.
				ArrayList<ImageItem> selectImages = new ArrayList<ImageItem>(selectedImages.values());
				intent.putExtra("image_list", selectImages);				
				ImageChooseActivity.this.startActivity(intent);
				ImageChooseActivity.this.onDestroy();
				ImageChooseActivity.this.finish();
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = images.get(position);
				// Deselecting is allowed even when the cap has been reached.
				if(item.isSelected){
					item.isSelected = false;
					selectedImages.remove(item.imageId);
				}else{
					// With a cap of 3 and three images already picked, a fourth tap shows the
					// toast and returns before the label or the grid is refreshed, so nothing
					// changes.
					if(selectedImages.size()<maxSelectCount){
						item.isSelected = true;
						selectedImages.put(item.imageId,item);
					}else{
						Toast.makeText(ImageChooseActivity.this, "最多选择"+maxSelectCount+"张图片", Toast.LENGTH_SHORT).show();
						return;
					}					
				}
				finishButton.setText("完成(" + selectedImages.size() + "/" + maxSelectCount + ")");				
				imageAdapter.notifyDataSetChanged();
			}
		});
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the finish button, this returns to WxPublishActivity without attaching
				// any images.
				Intent intent = new Intent(ImageChooseActivity.this, WxPublishActivity.class);				
				ImageChooseActivity.this.startActivity(intent);
				ImageChooseActivity.this.onDestroy();
				ImageChooseActivity.this.finish();
			}
		});
	}
}
