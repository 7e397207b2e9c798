/*
 * Lets the user browse device storage, tick files and return them to the caller as a serializable
 * list under "fileList". onCreate asks StorageManager for volume paths by reflection, builds the
 * root list of storage entries, then opens the default external storage directory in the file
 * pane. The root list and the file list share the screen, and each navigation step shows one and
 * hides the other. Tapping a directory descends and tapping a file toggles it in selectedFiles,
 * which the file adapter and its callback read to redraw checkboxes, the count and the total size.
 * Back climbs parents until a root entry's path is reached, then shows the root list, and one more
 * back closes the activity.
 */
package com.lorrazo.sq_common.selectlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManageActivity extends Activity implements
		View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private String extFilter;
	private static final File externalStorageRoot = Environment
			.getExternalStorageDirectory();
	private StorageManager storageManager;
	private Method volumePathsMethod;
	Intent intent;
	TextView titleTv;
	LinearLayout dirListLayout;
	LinearLayout fileListLayout;
	ListView dirListView;
	TextView haveChoiceTv;
	Button completeBtn;
	/**
	 * Files ticked so far, across every directory visited; it survives navigation, is changed only
	 * through FileItemAdapter, and the complete button returns it whole.
	 */
	ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
	/**
	 * Storage entries shown in the root list; isRootPath compares against their urls to decide
	 * where back stops climbing.
	 */
	List<FileInfo> rootItems;
	private ListView fileListView;

	// 反射调用 getVolumePaths 失败时置位，此时改为列出默认外部存储
	boolean volumeQueryFailed = false;
	/**
	 * Entries currently drawn by fileAdapter; item clicks index into it by position, so it must
	 * stay in step with the adapter's array.
	 */
	private File[] currentFiles;
	/**
	 * Directory whose contents are listed; null while the root list is showing, which goBack takes
	 * as the signal to finish.
	 */
	private File currentDir;
	private TextView addressBarText;
	/**
	 * Created by showFileList and reused by showDirectory, which only swaps its array.
	 */
	private FileItemAdapter fileAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_file_manage_main);
		intent=this.getIntent();
		// Volume paths are copied into a list, or left null when reflection returned nothing, so
		// loadRootEntries adds only its fixed entries.
		List<String> paths = null;
		String[] rawPaths = loadVolumePaths();
		if (rawPaths != null && rawPaths.length > 0) {
			paths=new ArrayList<String>();
			paths.clear();
			for (int i = 0; i < rawPaths.length; i++) {
				paths.add(rawPaths[i]);
			}
			
		}else {
			paths=null;
		}	
		dirListView=(ListView)findViewById(R.id.dir_list_lv);
		dirListLayout=(LinearLayout)findViewById(R.id.dir_list_ly);
        fileListLayout=(LinearLayout)findViewById(R.id.file_list_ly);
        titleTv=(TextView)findViewById(R.id.title_tv);
		fileListView=(ListView)findViewById(R.id.listShow);
		addressBarText = (TextView) findViewById(R.id.addressbar_local_text);
		// Buttons and the root list are set up before the first listing; showFileList then hides
		// the root pane and shows the file pane.
		initButtons();
		loadRootEntries(paths);
		// Any exception while listing the default external directory is swallowed, leaving the
		// root list that loadRootEntries made visible.
		try {
			showFileList(Environment.getExternalStorageDirectory());
		}
		catch (Exception ex){
		}
	}
	/**
	 * Calls StorageManager's getVolumePaths by reflection and returns its array, or null when the
	 * method is missing or the call fails; each caught failure also sets volumeQueryFailed so
	 * loadRootEntries adds the default external storage entry.
	 */
	private String[] loadVolumePaths() {
		String[] rawPaths = null;
		storageManager = (StorageManager) this
				.getSystemService(Context.STORAGE_SERVICE);
		try {
			volumePathsMethod = storageManager.getClass().getMethod(
					"getVolumePaths");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			volumeQueryFailed = true;
		}
		try {

			// After a failed lookup the method is still null, so invoke is skipped and null is
			// returned.
			if (volumePathsMethod != null)
				rawPaths = (String[]) volumePathsMethod.invoke(storageManager);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			volumeQueryFailed = true;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			volumeQueryFailed = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			volumeQueryFailed = true;
		}

		return rawPaths;
	}
	private void initButtons() {
		
		
		Button btnFanhuiOnClick=(Button)findViewById(R.id.btn_fanhui);//返回按钮
		btnFanhuiOnClick.setOnClickListener(this);
		
		Button btnMenuOnClick=(Button)findViewById(R.id.btn_menu);//菜单按钮
		
		// Closes without setting a result, so the caller receives RESULT_CANCELED.
		btnMenuOnClick.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//默认的关闭.
				finish();
			}
		});
		
		haveChoiceTv=(TextView)findViewById(R.id.have_choice_tv);
		completeBtn=(Button)findViewById(R.id.btn_complete);
		//用户选择完成后:触发的事件
		completeBtn.setOnClickListener(new View.OnClickListener() { 		
			@Override
			public void onClick(View v) { 
				// Reuses the launch intent and puts the selection under "fileList"; because the
				// list goes in as Serializable, each FileInfo must be Serializable too when the
				// extras are written.
				Intent intent=getIntent();
				Bundle bundle=new Bundle();
				bundle.putSerializable("fileList", selectedFiles);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
				 
			} 
		});
	}
	/**
	 * Puts the fixed "/" entry first, the default external storage entry only when reflection
	 * failed, then one entry per matching volume path, and shows the root pane. For
	 * ["/storage/sdcard0", "/storage/extSdCard", "/storage/usb"] the result adds "SD卡1内存" and
	 * "扩展卡内存", and nothing for the third path.
	 */
	private void loadRootEntries(List<String> Paths) { 
		// 先列出手机内存和外部存储，再列出挂载的其它存储
		rootItems=new ArrayList<FileInfo>();
		
		//手机内存
		FileInfo item=new FileInfo();
		item.setName("手机内存");
		item.setUrl("/");
		rootItems.add(item);

		//sdcard
		if (volumeQueryFailed == true) {
			item=new FileInfo();
			item.setName("SD卡内存");
			item.setUrl(externalStorageRoot.getPath());
			rootItems.add(item);	
		}
		// Counts only sdcard matches, so numbering starts at 1 and ext paths do not take a number.
		int cardNo=1;
		if (Paths!=null && Paths.size()>0) { 
			
			//sdcard...ext
			for (int i = 0; i < Paths.size(); i++) {
				String path=Paths.get(i);
				 
				 // The "ext" test runs first and is case-sensitive, so a path containing both
				 // words, such as "/mnt/extsdcard", becomes the expansion card.
				 if(path.contains("ext")){//扩展卡
					 item=new FileInfo();
					 item.setName("扩展卡内存");
					 item.setUrl(path);
					 rootItems.add(item);
				 }else if (path.contains("sdcard")) {
					 item=new FileInfo();
					 item.setName("SD卡"+cardNo+"内存");
					 cardNo++;
					 item.setUrl(path);
					 rootItems.add(item);
				 }
			}

		} 

		StorageListAdapter adapter=new FileManageActivity.StorageListAdapter(FileManageActivity.this, rootItems);
		dirListView.setAdapter(adapter);
		dirListLayout.setVisibility(View.VISIBLE);
		fileListLayout.setVisibility(View.GONE);
		
		// Picking a storage entry lists its url through showFileList, which builds a fresh
		// adapter.
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 

				FileInfo item=(FileInfo)parent.getItemAtPosition(position);
				File dir=new File(item.getUrl());
				showFileList(dir);
			}
		});
		
	}
	/**
	 * Lists f into the existing fileAdapter, used when moving up or down inside the file pane;
	 * unlike showFileList it keeps the adapter and listeners, so showFileList must have run first.
	 * It then scrolls to the row last pushed on selectedPositions and pops it.
	 */
	private void showDirectory(File f) {
		currentDir = f;
		updateAddressBar();
		
		File[] files = currentDir.listFiles();
		
		// An empty or unreadable directory (listFiles gives null) becomes a single "." entry under
		// its parent, so the list is never empty; for "/sdcard/Empty" that entry's path is
		// "/sdcard/.".
		if (files == null || files.length == 0) {
			
			currentFiles = new File[]{new File(f.getParentFile(), ".")};
			
		} else {
			
			currentFiles = files;
			// Sorting happens before filterFiles, which then receives the sorted array.
			FileUtils.sortFiles(currentFiles,extFilter);
			
		}
		currentFiles = FileUtils.filterFiles(currentFiles, new String[]{"video/*"});
		
		fileAdapter.setFiles(currentFiles);
		
		// selectedPositions acts as a stack of first-visible rows; the top one is consumed here.
		if(selectedPositions != null && selectedPositions.size() >0){
			
			fileListView.setSelection(selectedPositions.get(selectedPositions.size()-1).intValue());
			selectedPositions.remove(selectedPositions.size()-1);
			
		}
	}
	/**
	 * 根据路径显示文件列表
	 */
	private void showFileList(File dir){
		// Same listing steps as showDirectory, but this one also creates a new FileItemAdapter,
		// attaches the selection callback and item listeners, and switches to the file pane.
		currentDir = dir;
		updateAddressBar();
		File[] files = currentDir.listFiles();
		
		if (files == null || files.length == 0) {
			
			currentFiles = new File[]{new File(dir.getParentFile(), ".")};
			
		} else {
			
			currentFiles = files;
			FileUtils.sortFiles(currentFiles,extFilter);
			
		} 
		
		currentFiles = FileUtils.filterFiles(currentFiles, new String[]{"video/*"});
		fileAdapter= new FileItemAdapter(this, currentFiles);
		fileListView.setAdapter(fileAdapter);
		/**
		 * 监听ListView Item image change
		 */
		fileAdapter.setCallback(new FileSelectionListener() {
			@Override
			public void onSelectionChanged(Object event) {
				
				completeBtn.setText("完成("+selectedFiles.size()+")");
				
				float totalSize = 0.0f;
				for(int i=0;i<selectedFiles.size();i++){
					totalSize += (float) selectedFiles.get(i).getSize();
				}
				
				// With nothing selected, or only zero-length files, the total is 0 and the fixed
				// zero label is used instead of a formatted size.
				if(totalSize >0){
					haveChoiceTv.setText("已选("+ FileUtils.formatSize(totalSize)+")");
				}else{
					haveChoiceTv.setText("已选(0B)");
				}
			}
		});
	
		fileListView.setOnItemClickListener(this);
		fileListView.setOnItemLongClickListener(this);
		
		fileListLayout.setVisibility(View.VISIBLE);
		dirListLayout.setVisibility(View.GONE);
	}
	private void updateAddressBar() {
		try {
			// The canonical path resolves "." segments, so the placeholder entry "/sdcard/." shows
			// as "/sdcard"; on IOException the bar keeps its old text and the error is logged.
			addressBarText.setText(currentDir.getCanonicalPath());
		} catch (IOException e) {
			Log.e("FileManager", e.getMessage(), e);
		}
	}
	 
	/**
	 * 监听事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is always consumed, so leaving goes through goBack; other keys get the
		// default handling.
		boolean b = false;
		//手机的后退键.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			b = true;
		} else
			b = super.onKeyDown(keyCode, event);

		return b;
	}

	/**
	 * 以默认应用程序打开文件
	 */
	private void openFile(File f) {
		
		Intent intent=new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = FileUtils.getMimeType(f.getName());
		 
		if ("*/*".equals(type)) {
			
			Toast.makeText(this, "无法识别文件类型", Toast.LENGTH_SHORT).show();
			
		}else{
			
			intent.setDataAndType(Uri.fromFile(f), type);
			startActivity(intent);
			Toast.makeText(this, f.getPath(), Toast.LENGTH_SHORT).show();
			
		}
		
	}
	@Override
	public void onClick(View v) 
	{  
		if (v.getId() == R.id.btn_fanhui) {//返回
			goBack();
		}
	}
	/**
	 * With currentDir null the activity finishes; at a storage root it returns to the root list
	 * and clears currentDir, so the next back finishes; otherwise the parent is listed in the same
	 * adapter.
	 */
	private void goBack() {
		if (currentDir == null) {
			finish();
		
		}else{
			
			if (isRootPath(currentDir)) { 
				dirListLayout.setVisibility(View.VISIBLE);
				fileListLayout.setVisibility(View.GONE);
				currentDir=null;
			}else{
				showDirectory(currentDir.getParentFile());
			}
		}
	}
	/**
	 * True when f's path string equals a root entry url exactly, such as "/" for phone memory;
	 * comparison is by plain path, not canonical path.
	 */
	private boolean isRootPath(File f){
		boolean b=false;
		if(rootItems!=null){
			
			for(int i=0;i<rootItems.size();i++){
				if(f.getPath().equals(rootItems.get(i).getUrl())){
					b=true;
				}
			}
		}
		return b;
	}
	
	/**
	 * FileItemAdapter calls this after each selection change, passing selectedFiles.
	 */
	public interface FileSelectionListener {
		public void onSelectionChanged(Object data);
	}

	/**
	 * 文件夹列表 显示适配器
	 */
	private class StorageListAdapter extends BaseAdapter{ 
		
		/**
		 * Root list rows reuse the file item layout with the folder icon and arrow shown and the
		 * checkbox and notice hidden.
		 */
		private List<FileInfo> items;
		LayoutInflater inflater;
		
		public StorageListAdapter(Context context,List<FileInfo> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() { 
			return items.size();
		}
		@Override
		public Object getItem(int position) {  
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {  
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {  
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.act_file_manage_item, null);
			FileInfo item = items.get(position);
			ImageView image = (ImageView) view.findViewById(R.id.image_file_pic);
			TextView text = (TextView) view.findViewById(R.id.text_file_name);
			ImageView checkbox = (ImageView) view.findViewById(R.id.iv_checkbox);
			TextView fileNotice = (TextView) view.findViewById(R.id.file_notice_tv);
            ImageView arr_iv = (ImageView) view.findViewById(R.id.arr_iv);
			//显示真所见
			arr_iv.setVisibility(View.VISIBLE);
			fileNotice.setVisibility(View.GONE);
			image.setImageResource(R.drawable.file_folder);
			checkbox.setVisibility(View.GONE); 
			text.setText(item.getName());
			return view;
		}
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
		// Directory taps descend in the file pane and push the first visible row onto
		// selectedPositions; file taps toggle selection.
		File file = currentFiles[position];
		
		if (file.isDirectory()) {
			showDirectory(file);
			selectedPositions.add(fileListView.getFirstVisiblePosition());
		} else { 
			File f=(File)parent.getItemAtPosition(position);
			String name = f.getName();
			fileAdapter.toggleSelection(f, name);
		}
		
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) { 
		// Long press opens regular files and always returns true, which consumes the event so no
		// item click follows; directories are ignored.
		File file = currentFiles[position];
		if (file.isFile()) {
			openFile(file);
		}
		return true;
	}
	/**
	 * File pane adapter over a File array; it draws rows and performs every toggle of
	 * selectedFiles, redrawing and notifying the callback afterwards.
	 */
	private class FileItemAdapter extends BaseAdapter{ 
		private File[] files;
		LayoutInflater inflater;
		FileSelectionListener callback;
		public void setCallback(FileSelectionListener callback) {
			this.callback = callback;
		}
		/**
		 * Removes the file if isSelected matches it, otherwise records name, path, lowercase
		 * extension and length; "Clip.MP4" gets type "mp4", and a name with no dot gets the whole
		 * name lowercased since lastIndexOf gives -1.
		 */
		public void toggleSelection(File file,String name){ 
			FileInfo f = new FileInfo();
			if(isSelected(file)){ 
				deselect(file);
			}else{
				f.setName(name);
				f.setUrl(file.getPath());
				f.setType(file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length()).toLowerCase());
				f.setSize(file.length());
				selectedFiles.add(f);
			} 
			notifyDataSetChanged();
			if(callback != null){
			    
				callback.onSelectionChanged(selectedFiles);
				
			}
		}
		public FileItemAdapter(Context context,File[] files) { 
			for(int i=files.length-1;i>=0;i--) { 
				if(files[i]==null)
				    continue;
			}
			this.files = files;  
			inflater = LayoutInflater.from(context);
		}
		/**
		 * Swaps rows without touching listeners; showDirectory relies on this.
		 */
		public void setFiles(File[] files) {
			this.files = files;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() { 
			return files.length;
		}
		@Override
		public Object getItem(int index) { 
			return files[index];
		}
		@Override
		public long getItemId(int index) {  
			return index;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
		    // 先加载布局
			View view = inflater.inflate(R.layout.act_file_manage_item, null);
			// 获取布局中的组件
			File f = files[position];
			ImageView image = (ImageView) view.findViewById(R.id.image_file_pic);
			TextView text = (TextView) view.findViewById(R.id.text_file_name);
			ImageView checkbox = (ImageView) view.findViewById(R.id.iv_checkbox);
			TextView fileNotice = (TextView) view.findViewById(R.id.file_notice_tv);
			//显示真所见
			ImageView arr_iv = (ImageView) view.findViewById(R.id.arr_iv);
	 
			// Files get a type icon, checkbox state, size and modified date, and a checkbox click
			// that toggles like a row tap; directories get the folder icon and arrow with no
			// checkbox; a null entry leaves the row unfilled.
			if(f != null){
				
				if(f.isFile()){
					
					final String name = f.getName();
					loadFileIcon(image,f);
					updateCheckState(checkbox,f);
					final File file = f;
					checkbox.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) { 
							toggleSelection(file, name); 
						}
					});
					//显示真所见
					arr_iv.setVisibility(View.INVISIBLE);
					//fileNotice显示文件大小,时间
					fileNotice.setText(FileUtils.formatSize(f.length())+"   "+DataUtil.formatDate(new Date(f.lastModified()), "yyyy/MM/dd"));
					fileNotice.setVisibility(View.VISIBLE);
				}else{
					checkbox.setVisibility(View.GONE);
					String[] children = f.list();
					if (children == null || children.length == 0) { 
						image.setImageResource(R.drawable.file_folder);
					}else{  
						image.setImageResource(R.drawable.file_folder); 
					}
					arr_iv.setVisibility(View.VISIBLE);
					fileNotice.setVisibility(View.GONE);
				}
				
				text.setText(f.getName());
			}
			
			return view;
		}
	} 
	private void loadFileIcon(ImageView image,File f){
		
		// Images are loaded from their path by ImageLoaderHelper, and any exception there falls
		// back to file_other, as do unmatched types.
		String type = FileUtils.getMimeType(f.getName());
		 
		if("image/*".equalsIgnoreCase(type)){

			try {
                ImageLoaderHelper.getInstance().displayImage(this,f.getPath(),image);
			}catch (Exception ex){
				image.setImageResource(R.drawable.file_other);
			}

		}else if("audio/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_audio);

		}else if("video/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_video);
			
		}else if("txt/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_other);
			
		}else if("zip/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_zip_rar);
			
		}else if("docx/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_word);
			
		}else if("ppt/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_ppt);
			
		}else if("xls/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_xls);
			
		}else if("pdf/*".equalsIgnoreCase(type)){
			
			image.setImageResource(R.drawable.file_pdf);
			
		}else{
			
			image.setImageResource(R.drawable.file_other);
		}
	}
	private void updateCheckState(ImageView checkbox,File f){
		
		// Called from getView, so each redraw after notifyDataSetChanged reflects the current
		// selection.
		if(isSelected(f)){
			checkbox.setBackgroundResource(R.drawable.icon_file_selected);
		}else{
			checkbox.setBackgroundResource(R.drawable.icon_file_unselected);
		}
	}
	private boolean isSelected(File f){
		
		// Needs both name and path to match, so equal names in different directories count
		// separately.
		boolean b=false;
		for(int i=0;i<selectedFiles.size();i++){
			FileInfo file = selectedFiles.get(i);
			if(f.getName().equals(file.getName()) && f.getPath().equals(file.getUrl())){
				b=true;
			}
		}
		
		return b;
	}
	private void deselect(File f){
		
		// Removes entries that match on both name and path.
		for(int i=0;i<selectedFiles.size();i++){
			FileInfo file = selectedFiles.get(i);
			if(f.getName().equals(file.getName()) && f.getPath().equals(file.getUrl())){
				selectedFiles.remove(file);
			}
		}
	}

	/**
	 * Scroll positions pushed when descending and popped by showDirectory.
	 */
	List<Integer> selectedPositions = new ArrayList<Integer>();
	
}
