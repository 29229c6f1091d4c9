/*
 * A process-wide single MediaPlayer wrapper. getInstance lazily builds one instance with
 * double-checked locking and keeps the first context it is given. playAudio plays a local file
 * through its file descriptor and reports start, completion or error to an optional listener.
 * PauseAudio records the position so that ResumeAudio can seek back to it.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayManage {
    /**
     * volatile so that double-checked locking in getInstance never exposes a half-built instance.
     */
    private static volatile AudioPlayManage singleton;
    private Context mcontext;

    private MediaPlayer mPlayer;

    /**
     * Position in milliseconds saved by PauseAudio; it is 0 until the first pause, so ResumeAudio
     * would then seek to the start.
     */
    int length;

    private AudioPlayManage(Context ct){
        mcontext = ct;
    }
    /**
     * Later calls return the existing instance and ignore ct.
     */
    public static AudioPlayManage   getInstance(Context ct) {
        if(singleton == null) {
            synchronized(AudioPlayManage.class) {
                if(singleton == null) {
                    singleton = new AudioPlayManage(ct);
                }
            }
        }
        return singleton;
    }

    public void playAudio(final String FilePath, final audioplayListener al){
        // The player is created once and reused for every file.
        if (mPlayer == null) { //if == null new,
            mPlayer = new MediaPlayer();
        }
        final FileInputStream fis;
        try {
            mcontext.getCacheDir();
            File tempMp3 = new File(FilePath);
            fis = new FileInputStream(tempMp3);

            // reset puts the player back to idle, so setDataSource is allowed even after earlier
            // playback.
            mPlayer.reset();
            // Plays from the stream's descriptor; the stream stays open until the completion
            // listener closes it.
            mPlayer.setDataSource(fis.getFD());
            mPlayer.prepare();//缓冲
            mPlayer.start();//开始或恢复播放
            if(al != null) al.onStartPlay();//播放事件

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(al != null) al.onComplete();//完成事件
                    try {
                        if (fis != null) fis.close();//关闭流
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            // Any failure (missing file, prepare error) reaches the listener only as its message
            // text.
            if(al !=null) al.onError(ex.getMessage());//Error事件
        }

    }

    public boolean IsPlayerPlaying(){
        boolean _isPlaying = false;
        if (mPlayer != null) {
            if(mPlayer.isPlaying()){
                _isPlaying =true;
            }
        }
        return _isPlaying;
    }

    public void StopAudio(){ //停止
        if (mPlayer != null) {
            // A paused player is not playing, so StopAudio leaves it paused.
            if(mPlayer.isPlaying()){
                mPlayer.stop();
                mPlayer.reset();
            }
        }
    }

    public void PauseAudio(){ //暫停
        if (mPlayer != null) {
            if(mPlayer.isPlaying()){
                mPlayer.pause();
                length = mPlayer.getCurrentPosition();

            }
        }
    }

    public void ResumeAudio(){ // 重新開始
        if (mPlayer != null) {
            mPlayer.seekTo(length);
            mPlayer.start();//重新开始播放音频
        }
    }

    /***
     * AudioPlay Listener.
     */
    public interface  audioplayListener{
        void onComplete();
        void onError(String errTxt);
        void onStartPlay();
    }
}
