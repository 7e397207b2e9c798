package com.lorrazo.qrcode_scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class ScanQRCodeActivity extends CtFragmentActivity {

    /**
     * Ties the picker started in handleExecUrl to the request-code check in onActivityResult.
     */
    private final int albumRequestCode = 11021;
    /**
     * Shared by the camera fragment and the album decode, so either source ends the activity the
     * same way.
     */
    CodeUtils.AnalyzeCallback resultListener = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap bitmap, String s) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS);
            bundle.putString(CodeUtils.RESULT_STRING, s);
            resultIntent.putExtras(bundle);
            ScanQRCodeActivity.this.setResult(RESULT_OK, resultIntent);
            ScanQRCodeActivity.this.finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // Failure still returns RESULT_OK, so callers must tell success from failure by the
            // RESULT_TYPE extra, not by the result code.
            bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED);
            bundle.putString(CodeUtils.RESULT_STRING, "");
            resultIntent.putExtras(bundle);
            ScanQRCodeActivity.this.setResult(RESULT_OK, resultIntent);
            ScanQRCodeActivity.this.finish();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scan_qrcode);
        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(resultListener);
        // replace targets a container in the layout set just above, so setContentView must run
        // before this transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_zxing_container, captureFragment).commit();
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity act, View view, String url) {
                return handleExecUrl(view, url);
            }
        });
    }

    private boolean handleExecUrl(View sender, String url) {
        // Only URLs with this prefix are consumed here, and the method returns false for any other
        // URL.
        if (url.startsWith("cmd://album/")) {
            Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // 打开文件浏览，选取图片文件
            innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            innerIntent.setType("image/*");
            startActivityForResult(innerIntent, albumRequestCode);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When no Intent comes back from the picker, decoding is skipped and the scanner stays
        // open.
        if (requestCode == albumRequestCode && data != null) {
            Uri uri = data.getData();
            try {
                String path = ImageUtil.getImageAbsolutePath(this, uri);
                CodeUtils.analyzeBitmap(path, resultListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
