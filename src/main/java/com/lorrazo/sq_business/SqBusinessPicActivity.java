/*
 * Shows a grid of pictures passed in as a serialized map whose "data" entry is a list of picture
 * maps, and opens ImageActivity at the tapped picture. The PIC_TYPE extra is read once in
 * loadIntentData, before the grid is built. It picks one of three modes, which decides how each
 * entry becomes an image address (a server URL from "ID", a local "path", or a mix of both) and
 * whether a long click may delete. Each deletion removes the entry from picList, notifies the
 * adapter and is recorded, so returnResult can hand needRefresh and the deleted positions back to
 * the caller.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_events.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqBusinessPicActivity extends Activity{
	/**
	 * Values of the PIC_TYPE extra; any other value, including the default 0 when the extra is
	 * missing, makes taps do nothing and leaves long-click deletion off.
	 */
	public static int MODE_NET=1,MODE_LOCAL=2,MODE_NET_AND_LOCAL=3;
	private Context context;
	private GridView gridView;
	private PicGridAdapter adapter;
	private List<Map<String,Object>> picList;
	private int picType;
	/**
	 * Set to true by the first deletion and sent back as the needRefresh result extra.
	 */
	private boolean needRefresh=false;
	// positions of pictures removed by long click, returned to the caller
	private List<String> deletedItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initGridView, because the adapter and listeners read the picList and
		// picType set here, and the delete dialog uses the context set here.
		loadIntentData();
		setContentView(R.layout.act_sq_business_pic);
		// urlExecListener is a field initialized at construction, so it is already set here, and
		// it routes this UI's commands to handleUrlCommand.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "全部图片");
		initGridView();
	}
	
	private void loadIntentData(){
		context=this;
		Intent intent=getIntent();
		picType=intent.getIntExtra("PIC_TYPE", 0);
		String picData=intent.getStringExtra("PIC_DATA");
		// Without PIC_DATA, picList stays null and is handed to the adapter as it stands.
		if(picData!=null){
			picList=(List<Map<String, Object>>) DataUtil.strToMap(picData).get("data");
		}
		// 0 is the getIntExtra default, so this warns when PIC_TYPE is missing, but setup still
		// continues.
		if(picType==0){
			UserApp.showShortToast(this, "imgs_show_state获取失败");
		}
	}
	
	private void initGridView(){
		gridView=(GridView) findViewById(R.id.gv_pic);
		adapter=new PicGridAdapter(this, picList, picType);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The mode is checked on each tap, and each goto method rebuilds the address lists
				// for the whole picList, not just the tapped entry.
				if(picType==MODE_NET){
					gotoNetImage(picList, position);
				}
				else if(picType==MODE_LOCAL){
					gotoLocalImage(picList, position);
				}
				else if(picType==MODE_NET_AND_LOCAL){
					gotoNetAndLocalImage(picList, position);
				}
				
			}
		});
		// Only local pictures get the delete-on-long-click dialog.
		if(picType==MODE_LOCAL){
			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					Dialog dialog=UserApp.createAlertBuilder(context).setTitle("提示")
							.setMessage("删除图片？").setPositiveButton("确定", new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									picList.remove(position);
									adapter.notifyDataSetChanged();
									needRefresh=true;
									if(deletedItems==null){
										deletedItems=new ArrayList<>();
									}
									// The position is stored as text and refers to the list as it
									// stood at this deletion, after any earlier removals. For
									// example, deleting position 2 and then position 0 of a
									// four-item list records "2" and "0", which are items 3 and 1
									// of the original list.
									deletedItems.add(position+"");
								}
							}).setNegativeButton("取消", null).create();
					UserApp.showDialog(dialog);
					// Returning true consumes the long click, so onItemClick does not also fire
					// for it.
					return true;
				}
			});
		}
	}
	
	private void gotoNetAndLocalImage(List<Map<String,Object>> picList,int position){
		ArrayList<String> imgUrlList=new ArrayList<>();
		ArrayList<String> imgUrlList2=new ArrayList<>();
		// 1 = local file, 0 = server image
		ArrayList<Integer> imgSignList=new ArrayList<>();
		for(int i=0;i<picList.size();i++){
			String imgUrl="";
			// Entries that carry a customField key are local: their path goes into images and an
			// empty string into images2, so all three lists stay aligned index by index with
			// picList.
			if(picList.get(i).containsKey("customField")){
				imgUrl=DataUtil.objToStr(picList.get(i).get("path"));
				imgSignList.add(1);
				imgUrlList2.add("");
			}
			else{
				// Server entries are built from the entry's ID, with sizeType 2 in images and
				// sizeType 3 in images2.
				imgUrl=UserApp.getServerBaseUrl()+"ct/cv.nx?cvId=12901&itemId="+picList.get(i).get("ID")+"&sizeType=2&addparam_P_IMGDN=1";
				imgUrlList2.add(UserApp.getServerBaseUrl()+"ct/cv.nx?cvId=12901&itemId="+picList.get(i).get("ID")+"&sizeType=3&addparam_P_IMGDN=1");
				imgSignList.add(0);
			}
			imgUrlList.add(imgUrl);
		}
		Intent intent = new Intent(this,ImageActivity.class);
		Bundle bundle=new Bundle();
		Log.i("SqBusinessPicActivity", "gotoNetAndLocalImageAct: "+imgUrlList.size()+":"+imgUrlList2.size()+":"+imgSignList.size());
		bundle.putStringArrayList("images", imgUrlList);
		bundle.putStringArrayList("images2",imgUrlList2);
		bundle.putIntegerArrayList("sign", imgSignList);
		bundle.putString("type", "netAndlocal");
		// pos is one-based: tapping the first cell (position 0) sends 1.
		bundle.putInt("pos", position+1);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void gotoNetImage(List<Map<String,Object>> picList,int position){
		ArrayList<String> imgUrlList=new ArrayList<String>();
		ArrayList<String> imgUrlList2=new ArrayList<String>();
		for(int i=0;i<picList.size();i++){
			String imgUrl=UserApp.getServerBaseUrl()+"ct/cv.nx?cvId=12901&itemId="+picList.get(i).get("ID")+"&sizeType=1&addparam_P_IMGDN=1";
			String imgUrl1=UserApp.getServerBaseUrl()+"ct/cv.nx?cvId=12901&itemId="+picList.get(i).get("ID")+"&sizeType=2&addparam_P_IMGDN=1";
			String imgUrl2=UserApp.getServerBaseUrl()+"ct/cv.nx?cvId=12901&itemId="+picList.get(i).get("ID")+"&sizeType=3&addparam_P_IMGDN=1";
			// As in the mixed mode, images gets the sizeType 2 address and images2 the sizeType 3
			// address for each ID.
			imgUrlList.add(imgUrl1);
			imgUrlList2.add(imgUrl2);
		}
		Intent intent = new Intent(this,ImageActivity.class);
		Bundle bundle=new Bundle();
		bundle.putStringArrayList("images", imgUrlList);
		bundle.putStringArrayList("images2", imgUrlList2);
		bundle.putString("type", "net");
		bundle.putInt("pos", position+1);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void gotoLocalImage(List<Map<String,Object>> picList,int position){
		ArrayList<String> imgUrlList=new ArrayList<String>();
		for(int i=0;i<picList.size();i++){
			String imgUrl=DataUtil.objToStr(picList.get(i).get("path"));
			imgUrlList.add(imgUrl);
		}
		Intent intent = new Intent(this,ImageActivity.class);
		Bundle bundle=new Bundle();
		// Local mode sends only the paths, with no images2 or sign list.
		bundle.putStringArrayList("images", imgUrlList);
		bundle.putString("type", "local");
		bundle.putInt("pos", position+1);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view , String commandString) {
			return handleUrlCommand(view,commandString);
		}
	};
	
	private boolean handleUrlCommand(View view,String urlCmd){
		boolean bRet=false;
		// Only the return command is acted on, and only in local mode. Since bRet is never
		// changed, this returns false for every command.
		if(urlCmd.startsWith("cmd://return/")){
			if(picType==MODE_LOCAL) returnResult();
		}
		return bRet;
	}
	
	/**
	 * deletedItems is still null when nothing was deleted, and it is passed here as it stands.
	 */
	private void returnResult(){
		Intent intent=new Intent();
		intent.putExtra("needRefresh", needRefresh);
		intent.putStringArrayListExtra("delItems", (ArrayList<String>)deletedItems);
		setResult(RESULT_OK, intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the result in every mode, not only local, and does so before super handles the
		// key, so the result is in place before the activity finishes.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			returnResult();
		}
		return super.onKeyDown(keyCode, event);
	}
}
