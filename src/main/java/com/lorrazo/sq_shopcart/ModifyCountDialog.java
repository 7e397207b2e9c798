/*
 * Shows a centered dialog for typing a new quantity for one shopping-cart row and saves it to the
 * server. The caller must pass the row map through setItemData before show(), because onCreate
 * fills the field from it. The OK button checks the typed number against the purchase limit, then
 * the stock, then zero. Only a number that passes all three is posted via saveNumber. On a result
 * code of 0 the dialog refreshes the cart list of the SqShopCartActivity it was built on, so its
 * context must be that activity.
 */
package com.lorrazo.sq_shopcart;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_products.R;

import java.util.HashMap;
import java.util.Map;

public class ModifyCountDialog extends Dialog {

	EditText numberEdit;
	
	private Map<String,Object> itemData;
	public void setItemData(Map<String, Object> itemData) {
		this.itemData = itemData;
	}
	private int dialogWidth;
	private Context context;

	public ModifyCountDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = LayoutInflater.from(context).inflate(
				R.layout.dlg_modify_number, null);
		setContentView(v);

		WindowManager m = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高

		// The width is the screen width less 50dp on each side; e.g. a 1080px screen at density 3
		// gives 1080 - 2*150 = 780px.
		dialogWidth = d.getWidth() - DataUtil.dpToPx(context, 50.0F) * 2;

		Window win = this.getWindow();
		WindowManager.LayoutParams attr = win.getAttributes();
		attr.width = dialogWidth;
		win.setGravity(Gravity.CENTER);
		win.setAttributes(attr);
		
		bindViews(v);
		
	}

	private void bindViews(View v) {
		 numberEdit = (EditText) v.findViewById(R.id.et_num);
		// Pre-fills the current quantity, defaulting to 1 when the row has none, and puts the
		// cursor after it.
		numberEdit.setText(""+ DataUtil.getIntOrDefault(itemData.get("商品数量"),1));
		numberEdit.setSelection(numberEdit.getText().length());
		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty or non-numeric entry counts as 0.
				int number;
				try {
					number = Integer.parseInt(numberEdit.getText().toString().trim());
				} catch (NumberFormatException e) {
					number = 0;
				}
				// A missing purchase limit or one of 0 means no limit.
				int xiangou = DataUtil.getIntOrDefault(itemData.get("限购"), 0);
				// The order of checks matters: with limit 3, stock 10 and entry 5 the limit
				// message wins; with no limit, stock 4 and entry 5 the stock message shows. Each
				// rejection shows a message and dismisses the dialog.
				if(xiangou > 0 && xiangou <number){
					UserApp.showMessage("最大限购为"+ xiangou);
					dismiss();
				}else{
					 int kucun = DataUtil.getIntOrDefault(itemData.get("库存"), 0);
					 if(kucun < number){
						UserApp.showMessage("商品剩余库存为" + kucun);
						 dismiss();
					 }else{
						if(number == 0){
							UserApp.showMessage("商品数量不能小于一件！");
							dismiss();
						}else{
							// Only on this path does the dialog stay open; it closes in the loader
							// callback once the server answers with code 0.
							saveNumber(DataUtil.getString(itemData.get("ID")),number);
						}
					 }
				}
			}
		});
	}

	private void saveNumber(String itemId,int number) {
		CtUrlDataLoader dlder = new CtUrlDataLoader();
		dlder.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			
			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				// On any other result code nothing is shown and the dialog stays open.
				if(dataLoader.resultCode.equals("0")){
					UserApp.showMessage("修改成功！");
					((SqShopCartActivity)context).listFragment.refreshList(true);
					dismiss();
				}
			}
			
			@Override
			public void onDataError(String err) {
				UserApp.showAlert(context, "错误", err);
			}
			
			@Override
			public void onDataCanceled() {
				
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		dlder.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=ModifyAndSave";
		Map<String,Object> map = new HashMap<String, Object>();
		// The new quantity is posted as a string under the main-record quantity field, and the row
		// ID identifies which cart entry to change.
		map.put("main.商品数量", String.valueOf(number));
		map.put("itemId", itemId);
		dlder.postParams = map;
        dlder.init(context,1);
        dlder.showProgress = false;
		dlder.loadData();
	}
}
