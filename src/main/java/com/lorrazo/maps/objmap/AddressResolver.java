/*
 * resolve opens the optional dialog, then starts one reverse geocode, and the geocoder's answer or
 * error closes the dialog and reaches the callback. A cancel in the dialog sets cancelled, so a
 * late answer is dropped and only onCancel is reported. Each call resets cancelled and replaces
 * progressDialog.
 */
package com.lorrazo.maps.objmap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.ReverseGeocoder;

/**
 * 坐标转地址: asks ReverseGeocoder for its three-line form (mode 9: full address, nearby text,
 * city) and hands the lines on, an empty one as null. With loadingMessage set, a cancellable
 * progress dialog shows it until the answer comes.
 */
public class AddressResolver {

	public interface Callback {
		public void onAddress(String address1, String address2, String addrGps, String addrTag);
		public void onCancel();
		public void onError(String errorMessage);
	}

	public String loadingMessage;
	protected ProgressDialog progressDialog;
	protected boolean cancelled = false;

	public void resolve(Context context, double lon, double lat, final Callback callback) {
		// Cleared so that a cancel in an earlier call does not drop this call's answer.
		cancelled = false;
		if (loadingMessage != null) {
			progressDialog = UserApp.createProgressDialog(context);
			progressDialog.setMessage(loadingMessage);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelled = true;
					callback.onCancel();
				}
			});
			UserApp.showDialog(progressDialog);
		}
		ReverseGeocoder geocoder = new ReverseGeocoder(context, new ReverseGeocoder.AddressCallback() {
			@Override
			public void onAddress(String address) {
				if (cancelled) return;
				dismissProgress();
				// The -1 limit keeps empty trailing lines. For example, "A\n\nC" gives address1 A,
				// address2 and addrGps null, and addrTag C; a null answer gives four nulls.
				String[] lines = (address == null ? "" : address).split("\n", -1);
				callback.onAddress(line(lines, 0), line(lines, 1), line(lines, 1), line(lines, 2));
			}

			@Override
			public void onError(String msg) {
				if (cancelled) return;
				dismissProgress();
				callback.onError(msg);
			}
		});
		geocoder.geocode(new NmapGeoPoint(lon, lat), 9);
	}

	private static String line(String[] lines, int i) {
		// A missing line or an empty one becomes null.
		return (i < lines.length && lines[i].length() > 0) ? lines[i] : null;
	}

	protected void dismissProgress() {
		// Set to null after dismissing, so a second call does nothing.
		if (progressDialog != null) {
			UserApp.dismissDialog(progressDialog);
			progressDialog = null;
		}
	}
}
