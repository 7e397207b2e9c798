package com.lorrazo.maps.ar;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera when the surface is created, sizes and starts the preview when it changes, and
 * releases it when the surface is destroyed.
 */
public class CameraPreview implements SurfaceHolder.Callback {

	private Camera camera;//相机

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Retrieve the camera parameters
		Camera.Parameters parameters = camera.getParameters();

		// Find the most optimal supported size for the preview
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();// 获取摄像头尺寸
		Camera.Size optimalSize = null;
		double minimumDiff = Double.MAX_VALUE;// 初始最小为最大double值
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				double sizeRatio = (double) s.width / s.height;
				// First pass keeps only sizes with about a 3:2 ratio (1.45 to 1.55), then prefers
				// the height closest to 320.
				if (Math.abs(sizeRatio - 1.5) <= 0.05) {
					if (Math.abs(s.height - 320) < minimumDiff) {// 选高度最接近320的尺寸
						optimalSize = s;
						minimumDiff = Math.abs(s.height - 320);
					}
				}
			}
			// If no size is near 3:2, picks the height closest to 320 from all sizes. If sizes is
			// null, optimalSize stays null.
			if (optimalSize == null) {
				minimumDiff = Double.MAX_VALUE;
				for (Camera.Size s : sizes) {
					if (Math.abs(s.height - 320) < minimumDiff) {
						optimalSize = s;
						minimumDiff = Math.abs(s.height - 320);
					}
				}
			}
		}

		// Set the new preview size
		parameters.setPreviewSize(optimalSize.width, optimalSize.height);
		camera.setParameters(parameters);

		// Set the camera 's display
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			// Something happened - release the camera
			camera.release();
		}

		// Start the preview
		camera.startPreview();
	}

	// surface被创建时候被调用
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		camera = Camera.open();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// 停止预览并且释放资源
		camera.stopPreview();
		// After release, the camera field still holds the released instance until the next
		// surfaceCreated.
		camera.release();
	}

}
