/*
 * Plays one voice clip at a time through a single static MediaPlayer shared by every caller. play
 * sets the source, prepares synchronously and starts, then swaps the row's duration view for its
 * progress bar until completion or stop restores them. stop acts only on a player that is playing.
 * The callers in this package call stop before play, since setting a source needs the player reset
 * to its idle state.
 */
package com.lorrazo.sq_life.alarm;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;

import com.lorrazo.chatvoice.VoiceInfo;

import java.io.IOException;

public class VoicePlayer {

    private static MediaPlayer player = new MediaPlayer();
    private static VoiceInfo playingVoice;
    private static View playingView;
    private static ProgressBar playingProgressBar;

    private static AnimationDrawable animation = null;



    /**
     * 播放声音
     *
     * @param voice
     *            语音的实体类对象
     * @param path
     *            声音文件的路径
     * @param playView
     *            该View是一个文本控件，内容是显示语音的时长
     * @param progressBar
     *            该进度条在播放状态，表示加载中
     */
    public synchronized static void play(final VoiceInfo voice, String path, View playView,
                                      ProgressBar progressBar) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        try {
            player.setDataSource(path);
            playingVoice = voice;
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.reset();
            throw e;
        }
        if (playingVoice != null) {
            playingVoice.setPlay(true);
        }
        int currentIndex = player.getCurrentPosition();
        int max = player.getDuration();
        playingView = playView;
        playingProgressBar = progressBar;
        // 在播放状态，进度条显示，语音时长控件隐藏
        if (playingView != null) {
            playingView.setVisibility(View.GONE);
        }
        if (playingProgressBar != null) {
            playingProgressBar.setVisibility(View.VISIBLE);
        }
        if(animation != null) {
            animation.start();
        }
        // Each call replaces the previous listener. On completion it resets the player and
        // restores the views stored in the static fields above, which belong to the clip that was
        // playing.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.reset();
                if (playingView != null) {
                    playingView.setVisibility(View.VISIBLE);

                }
                if (playingProgressBar != null) { // 进度条置为不可见
                    playingProgressBar.setVisibility(View.GONE);
                }
                if (playingVoice != null) {
                    playingVoice.setPlay(false);
                }
            }
        });

    }


    public static void stop() {
        // Pauses, stops and resets only while a clip is playing; a clip that already finished was
        // reset by the completion listener.
        if (player != null && player.isPlaying()) {
            player.pause();
            player.stop();
            player.reset();
            if (playingView != null) {
                playingView.setVisibility(View.VISIBLE);

            }
            if (playingProgressBar != null) { // 进度条置为不可见
                playingProgressBar.setVisibility(View.GONE);
            }
        }
        // The voice's play flag is cleared even when nothing was playing.
        if (playingVoice != null) {
            playingVoice.setPlay(false);
        }
    }
}
