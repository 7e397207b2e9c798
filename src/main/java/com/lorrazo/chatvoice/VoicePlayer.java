/*
 * Plays one voice file at a time through a single static MediaPlayer shared by all callers,
 * swapping the caller's icon for a progress bar while audio runs. play loads and starts the file
 * and registers a completion listener that resets the player and restores the views. stop ends
 * playback early and restores the views the same way. The VoiceInfo passed to play has its play
 * flag set true on start and false on completion or stop.
 */
package com.lorrazo.chatvoice;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;

public class VoicePlayer {
	private static MediaPlayer player = new MediaPlayer();
	private static VoiceInfo currentVoice;
	private static AnimationDrawable animation = null;
	private static ImageView currentIcon = null;
	private static ProgressBar currentProgress = null;
	public synchronized static void play(VoiceInfo voice,String path,ImageView button,ProgressBar pbar) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		boolean prepared = false;
		try {
			// setDataSource needs the player in its idle state, so any previous playback must have
			// completed or been stopped first.
			player.setDataSource(path);
			currentVoice = voice;
			player.prepare();
			prepared = true;
		} finally {
			// If setting the source or preparing throws, reset returns the player to idle so the
			// next call can set a source, and the exception still propagates.
			if(!prepared)player.reset();
		}
		player.start();
		if(currentVoice!=null)currentVoice.setPlay(true);
		player.getCurrentPosition();
		player.getDuration();
		currentIcon = button;
		currentProgress = pbar;
		if(currentIcon!=null){
			currentIcon.setVisibility(View.GONE);
		}
		if(currentProgress!=null){
			currentProgress.setVisibility(View.VISIBLE);
		}
		if(animation!=null)animation.start();
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resetting on completion returns the player to idle, which the next play call
				// needs.
				player.reset();
				if(currentIcon!=null)currentIcon.setVisibility(View.VISIBLE);
				if(currentProgress!=null)currentProgress.setVisibility(View.GONE);
				if(currentVoice!=null)currentVoice.setPlay(false);
			}
		});
	}
	public static void stop()
	{
		// Only a player that is actively playing is stopped and reset. Otherwise nothing is reset,
		// but the voice's play flag is still cleared.
		if(player!=null && player.isPlaying()){
			player.pause();
			player.stop();
			player.reset();
			if(currentIcon!=null){
				currentIcon.setVisibility(View.VISIBLE);
			}
			if(currentProgress!=null){
				currentProgress.setVisibility(View.GONE);
			}
		}
		if(currentVoice!=null)currentVoice.setPlay(false);
	}
}
