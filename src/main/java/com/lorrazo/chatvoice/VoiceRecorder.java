/*
 * Records microphone audio as AMR narrowband into a hidden .record folder under the app storage
 * directory. startRecording builds a fresh recorder, creates any missing folders and starts
 * capture. stopRecording stops, releases and clears that recorder. Both return the wall-clock time
 * in milliseconds, so a caller can subtract the two values to get the recording length.
 */
package com.lorrazo.chatvoice;

import android.media.MediaRecorder;

import com.lorrazo.ba.app.UserApp;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
	private static MediaRecorder recorder = new MediaRecorder();
	/**
	 * start recording
	 * @param fileName
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public synchronized static long startRecording(String fileName) throws IllegalStateException, IOException {
		recorder  = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// The output format must be set before the output file and the encoder, because
		// MediaRecorder rejects other orders.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

        File mkdir = new File(UserApp.getAppStorageDir() + "/");
        if (!mkdir.exists()) mkdir.mkdirs();
		String fullpath = UserApp.getAppStorageDir() + "/.record/";
        File mkfolder = new File(fullpath);
        if (!mkfolder.exists()) mkfolder.mkdirs();
		recorder.setOutputFile(fullpath + fileName);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.prepare();
		recorder.start();
		return System.currentTimeMillis();
	}
	/**
	 * stop recording
	 * @throws Exception
	 */
	public synchronized static long stopRecording() throws Exception {
		// recorder is null after a stop, so a second stopRecording skips straight to the delay.
		if (recorder != null) {
			try {
				recorder.stop();
			} finally {
				// These run even when stop throws, so the recorder is released either way.
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		}
		// The 100 ms pause is included in the returned timestamp.
		Thread.sleep(100);
		return System.currentTimeMillis();
	}
}
