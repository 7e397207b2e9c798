/*
 * Lists the device's image albums and hands the chosen album's images to ImageChooseActivity.
 * onCreate loads the albums from the ImageManager singleton before building the views, because the
 * adapter is built over that list. Tapping an album marks it as the only selected one, then opens
 * the image grid with that album's images, its name and the allowed image count. The action view
 * goes back to WxPublishActivity and finishes this screen.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.img.adapter.BucketListAdapter;
import com.lorrazo.img.util.ImageManager;
import com.lorrazo.img.model.AlbumItem;
import com.lorrazo.weixun.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageBucketChooseActivity extends Activity {

	private ListView listView;
	private BucketListAdapter adapter;
	/**
	 * Starts empty but is replaced in loadBuckets; the adapter keeps a reference to whichever list
	 * is current when initViews runs.
	 */
	private List<AlbumItem> buckets = new ArrayList<AlbumItem>();
	private ImageManager imageManager;
	//可以添加的图片总数
	private int canAddImageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_bucket_choose);
		imageManager = ImageManager.getInstance(getApplicationContext());
		loadBuckets();
		initViews();
	}

	private void loadBuckets() {
		buckets = imageManager.getAlbums(false);	
		// Falls back to 9 when the launching intent carries no count.
		canAddImageSize = getIntent().getIntExtra("can_add_image_size", 9);		
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		// The adapter shares this list instance, so the selected flags changed in selectBucket
		// appear after notifyDataSetChanged.
		adapter = new BucketListAdapter(this,buckets);
		listView.setAdapter(adapter);
		((TextView)findViewById(R.id.title)).setText("相册");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectBucket(position);
				//加载新的页面
				Intent intent = new Intent(ImageBucketChooseActivity.this, ImageChooseActivity.class);
				// The cast lets the album's image list be put into the intent as a Serializable
				// extra.
				intent.putExtra("image_list", (Serializable)buckets.get(position).images);
				intent.putExtra("buck_name",buckets.get(position).name);
				// Passed on unchanged so the image grid enforces the same cap.
				intent.putExtra("can_add_image_size",canAddImageSize);
				ImageBucketChooseActivity.this.startActivity(intent);
			}
		});
		((TextView)findViewById(R.id.action)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageBucketChooseActivity.this, WxPublishActivity.class);				
				ImageBucketChooseActivity.this.startActivity(intent);
				ImageBucketChooseActivity.this.onDestroy();
				ImageBucketChooseActivity.this.finish();
			}
		});
	}

	/**
	 * Keeps exactly one album selected: with three albums and position 1, the flags become false,
	 * true, false.
	 */
	private void selectBucket(int position) {
		int size = buckets.size();
		for(int i=0;i!=size;i++){
			if(i==position){
				buckets.get(i).selected = true;
			}else{
				buckets.get(i).selected = false;
			}
		}
		adapter.notifyDataSetChanged();
	}
}
