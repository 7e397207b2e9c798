package com.lorrazo.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlParserIntf;

public class UrlActions {
	public static void openUrl(Context ctx, String url)
	{
		try
		{
			Uri uri = Uri.parse(url);
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch(Throwable t)
		{
			UserApp.showMessage(UserApp.formatResString("ba_appurl_exec_url_error", "执行URL出错 - %s ：%s", url, t.getMessage()));
		}
	}
	public static void openMarket(Context ctx, String pkgName)
	{
		openUrl(ctx, "market://details?id=" + pkgName);
	}
	public static void callPhone(Context context, String pNo)
	{
		// Null, blank or the literal text null means no number, so nothing happens.
		if(pNo==null || pNo.trim().length()==0 || "null".equals(pNo.trim()))
			return;
		if(!pNo.contains(";")) {
			Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + pNo));
			try {
				context.startActivity(phoneIntent);
			}catch(Throwable e){
				UserApp.showMessage("拨打电话出错：" + e.getMessage());
			}
			return;
		}
		// String.split keeps empty middle entries but drops trailing ones: "1;;2;" gives three
		// entries, the second one empty.
		String[] phoneNumbers = pNo.split(";");
		showDialChoice(context, phoneNumbers, "请选择一个号码");
	}

	private static void showDialChoice(Context context, String[] phoneNumbers, String title)
	{
		AlertDialog.Builder choice = UserApp.createAlertBuilder(context);
		choice.setTitle(title);
		choice.setItems(phoneNumbers,new DialChoiceListener(phoneNumbers,context));
		UserApp.showDialog(choice.create());
	}

	public static class TelUrlParser implements AppUrlParserIntf
	{
		public String getParserName()
		{
			return "CallTelUrlParser";
		}

		public String getDescribe()
		{
			return "用于拨打电话号码";
		}

		public String getSampleUrl()
		{
			return "app://tel/?tel=13800112233";
		}

		public String getUrlProtocol()
		{
			return "app://tel/";
		}

		public boolean isMyUrl(String url)
		{
			return url.startsWith(getUrlProtocol());
		}

		public boolean gotoUrl(Context ctx, String url)
		{
			// Only a URL without the prefix returns false; every other case returns true, even
			// with no number. A null url throws in isMyUrl.
			if(!isMyUrl(url))return false;
			String pNo = NetUtil.getUrlParam(url, "tel");
			if(pNo==null || pNo.trim().length()==0 || "null".equals(pNo.trim()))
				return true;
			// A single number is shown as a one-item dialog titled 拨打电话 instead of being dialled
			// at once; a list goes through callPhone's choice dialog.
			if(!pNo.contains(";"))
				showDialChoice(ctx, new String[]{pNo}, "拨打电话");
			else
				callPhone(ctx, pNo);
			return true;
		}
	}
}
