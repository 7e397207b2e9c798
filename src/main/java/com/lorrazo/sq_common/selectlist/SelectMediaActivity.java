/*
 * Shows images or videos from MediaStore in a grid grouped by folder, lets the user tick items and
 * returns their paths under "intent_selected_picture". The "intent_media_type" extra picks the
 * kind: 2 means videos, and any other value (default 1) means images. initViews builds the adapter
 * and folder popup around a synthetic all-media folder, then reads MediaStore once, filling that
 * folder and one folder per parent directory. selectedPaths is handed to MediaSelectAdapter, whose
 * listener refreshes the done button, and it is what ok and onActivityResult return.
 */
package com.lorrazo.sq_common.selectlist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.sq_common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectMediaActivity extends Activity {
    int screenHeight;
	private int mediaType;
	private TextView titleView;
	private Button okButton;
	private Button selectButton;
	DirectoryPopupWindow dirPopup;
	private GridView gridView;
	private MediaSelectAdapter mediaAdapter;
	private ContentResolver resolver;
	/**
	 * Maps a directory path to its folder's index in albums; used only while loading and set to
	 * null once loading ends.
	 */
	private HashMap<String, Integer> bucketIndex = new HashMap<String, Integer>();
	/**
	 * Index 0 is allAlbum; the rest follow in the order their directories first appear.
	 */
	private ArrayList<MediaFolder> albums = new ArrayList<MediaFolder>();
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private MediaFolder currentAlbum;
	private MediaFolder allAlbum;

	/**
	 * When set, an OK result appends this path and returns the selection at once.
	 */
	private String pendingPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_select_media);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
		
		Intent intent = getIntent(); 
		mediaType = intent.getIntExtra("intent_media_type", 1);
		resolver = getContentResolver();
		
		initViews();
	}
	
	/**
	 * Toggles the folder popup below the clicked view and dims the window to 30% while it shows;
	 * the dismiss listener set in initViews restores full opacity.
	 */
	public void select(View view){
		if(dirPopup.isShowing()){
			dirPopup.dismiss();
		}else{
			dirPopup.showAsDropDown(view,0,0);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.3f;
			getWindow().setAttributes(params);
		}
	}
	
	public void ok(View view){
		
		// Returns selectedPaths with RESULT_OK, even when empty.
		Intent data = new Intent();
		data.putExtra("intent_selected_picture", selectedPaths);
        setResult(RESULT_OK, data); 
        finish();  
	}
	
	private void initViews(){
		okButton = (Button) findViewById(R.id.btn_ok);
		selectButton = (Button)findViewById(R.id.btn_select);
		titleView = (TextView)findViewById(R.id.middle_title);
		gridView = (GridView) findViewById(R.id.gridview);
		okButton.setText("完成(0/"+9+")");
		allAlbum = new MediaFolder();  
		allAlbum.setPath("/所有图片");
		currentAlbum = allAlbum; 
		albums.add(currentAlbum);
		
		mediaAdapter = new MediaSelectAdapter(this, mediaType, selectedPaths, currentAlbum);  
		mediaAdapter.setSelectionListener(new MediaSelectAdapter.SelectionListener() {
			public void onSelectionChanged() {
				// Done is enabled only while something is ticked; the label shows the count over
				// 9.
				okButton.setEnabled(selectedPaths.size() >0);
				okButton.setText("完成( "+selectedPaths.size()+"/"+9+")");
			}
		});
		gridView.setAdapter(mediaAdapter);
		
		dirPopup = new DirectoryPopupWindow(this, mediaType);
		dirPopup.setHeight((int)(screenHeight* 0.6));
		dirPopup.setAnimationStyle(R.style.anim_popup_dir);
		dirPopup.updateFolders(albums,currentAlbum);
		dirPopup.setFolderSelectListener(new DirectoryPopupWindow.FolderSelectListener() {
			@Override
			public void onFolderSelected(MediaFolder folder,int position) {
				// Switches the grid to the chosen folder and shows its name on the select button.
				currentAlbum = folder; 
				
				mediaAdapter.setFolder(currentAlbum); 
				mediaAdapter.notifyDataSetChanged();
				
				selectButton.setText(currentAlbum.getName());
				
			}
		});
		dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {  
			@Override
			public void onDismiss() {
				
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params); 
			}
		});
		
		// Videos load for type 2, and the all folder and title are renamed afterwards; any other
		// type loads images.
		if(mediaType == 2){
			loadVideos();
			allAlbum.setPath("/所有视频");
			titleView.setText("视频");
		}else{
			loadImages();
		}
		
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
        // Any other result, or no pending path, leaves the activity open.
        if (resultCode == RESULT_OK && pendingPath!= null) {
        	
        	selectedPaths.add(pendingPath);
        	
        	Intent data = new Intent();
    		data.putExtra("intent_selected_picture", selectedPaths);
            setResult(RESULT_OK, data); 
            finish();  
            
        }
    }
    
    public void back(View view) {
    	
		onBackPressed();
		
	}
    
	/**
	 * Reads only DATA for external images, newest modified first. Each row becomes a kind-1
	 * MediaItem added to allAlbum and to its parent directory's folder; "/sdcard/DCIM/a.jpg" and
	 * "/sdcard/DCIM/b.jpg" create one "/sdcard/DCIM" folder at index 1 holding both.
	 */
	private void loadImages(){
		Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.DATA }, "", null, Media.DATE_MODIFIED+" DESC");
		if(cursor.moveToFirst()){
			int dataIndex = cursor.getColumnIndex(Media.DATA);
			File dataFile,dirFile;
			String imagePath,dirPath;
			MediaFolder path;
			MediaItem media;
			do{
				imagePath = cursor.getString(dataIndex);
				dataFile = new File(imagePath);
				dirFile = dataFile.getParentFile();
				// In a do-while, continue jumps to the moveToNext test, so a row with no parent is
				// skipped without ending the loop.
				if (dirFile == null) continue;
				media = new MediaItem(1, imagePath);
				allAlbum.media.add(media);
				dirPath = dirFile.getAbsolutePath();
				if (!bucketIndex.containsKey(dirPath)) {
					path = new MediaFolder();  
					path.setPath(dirPath);
					albums.add(path);
					// Records the new folder's position so later rows from the same directory
					// reuse it.
					bucketIndex.put(dirPath, albums.indexOf(path));
				} else {
					path = albums.get( bucketIndex.get(dirPath));
				}
				path.media.add(media);
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		bucketIndex = null;
	}

	/**
	 * Groups external videos the same way, as kind-2 MediaItems added to allAlbum and their
	 * directory's folder.
	 */
	private void loadVideos(){
		String[] proj = { Media.DATA, Media._ID, Media.TITLE, Media.MIME_TYPE };
		Cursor cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI,
				proj, "", null, Media.DATE_MODIFIED+" DESC");
		if(cursor.moveToFirst()){
			int dataIndex = cursor.getColumnIndex(Media.DATA);
			int idIndex = cursor.getColumnIndex(Media._ID);
			int titleIndex = cursor.getColumnIndex(Media.TITLE);
			File dataFile,dirFile;
			String imagePath,dirPath;
			MediaFolder path;
			String id,title;
			MediaItem media;
			do{
				imagePath = cursor.getString(dataIndex);
				id = cursor.getString(idIndex);
				title = cursor.getString(titleIndex);
				dataFile = new File(imagePath);
				dirFile = dataFile.getParentFile();
				if(dirFile==null) continue;
				media = new MediaItem(2, imagePath);
				allAlbum.media.add(media);
				dirPath = dirFile.getAbsolutePath();
				if(!bucketIndex.containsKey(dirPath)){
					path = new MediaFolder();
					path.setPath(dirPath);
					albums.add(path);
					bucketIndex.put(dirPath, albums.indexOf(path));
				}else{
					path = albums.get( bucketIndex.get(dirPath));
				}
				path.media.add(media);
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		bucketIndex = null;
	}

}
