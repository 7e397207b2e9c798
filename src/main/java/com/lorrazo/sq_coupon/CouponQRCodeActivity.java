/*
 * Builds a query-string text from the receiveId, type and id extras and encodes it with ZXing as a
 * 480-pixel square QR code. The code is copied module by module into a bitmap shown in iv_qrcode.
 * tv_code shows the receiveId, or the encoder's error message if encoding throws.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.R;

/**
 * 券码: the QR code the shop scans to use a received coupon (receiveId, type, id).
 */
public class CouponQRCodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_coupon_qrcode);
		CtActEnvHelper.createCtTagUI(this, null, null);
		// A missing extra is joined into the text as "null" by string concatenation.
		String code = "receiveId=" + getIntent().getStringExtra("receiveId")
				+ "&type=" + getIntent().getStringExtra("type")
				+ "&id=" + getIntent().getStringExtra("id");
		CtActEnvHelper.setViewValue(this, "tv_code", getIntent().getStringExtra("receiveId"));
		try {
			int size = 480;
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
			Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
			// A set matrix cell becomes a black pixel and the rest white, so RGB_565 is enough for
			// the two colours.
			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
					bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(bmp);
		} catch (WriterException e) {
			CtActEnvHelper.setViewValue(this, "tv_code", e.getMessage());
		}
	}
}
