/*
 * Keeps one MP3 recorder and two MediaPlayers in static fields: a looping ring tone, and a player
 * for either the local recording or a remote URL. Recording and every later lookup use the same
 * path, the string formed by appending recordFileName to the app's files directory path.
 * startRecording and stopRecording share the lazily created recorder. playRecording and playUrl
 * each replace the shared player, which the pause, resume, stop, duration and release calls then
 * act on.
 */
package com.jt.iwala.find.audio.presents;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;

import com.czt.mp3recorder.MP3Recorder;
import com.f1llib.utils.Logger;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.ToastUtils;

import java.io.File;
import java.io.IOException;

public class AudioMediaUtils {

    /**
     * Created on the first startRecording, reused by later calls, and set to null by release.
     */
    public static MP3Recorder recorder;

    public static String recordFileName = "record.mp3";
    public static MediaPlayer player;
    public static MediaPlayer ringPlayer;

    /**
     * On the first call the player comes from MediaPlayer.create, which returns it ready to start.
     * Later calls call prepare first, because stopRing's stop() leaves the player needing prepare
     * before start. A prepare failure is only logged, and start is still called.
     */
    public static void playRing(Context context){
        if(ringPlayer == null) {
            ringPlayer = MediaPlayer.create(context, R.raw.ring);
        } else {
            try {
                ringPlayer.prepare();
            } catch (Exception e) {
                Logger.e("biwei", e.toString() + "when play ring");
            }
        }
        ringPlayer.setLooping(true);
        ringPlayer.start();
    }

    public static void stopRing(){
        if(ringPlayer!=null && ringPlayer.isPlaying()){
            ringPlayer.stop();
        }
    }

    /**
     * reset puts the player back to idle, so resumePlaying cannot continue it afterwards. A paused
     * player is not playing, so it is left untouched.
     */
    public static void stopPlaying() {
        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
        }
    }

    public static void pausePlaying() {
        if (player != null) {
            player.pause();
        }
    }

    public static void resumePlaying() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Returns true only when recorder.start() returns without an IOException. The storage check
     * looks at external storage state and shows a toast when it is not mounted.
     */
    public static boolean startRecording(Context context) {
        boolean start = false;
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            ToastUtils.show(context, "请确认已经插入SD卡");
        } else {
            try {
                if(recorder == null) {
                    // The target file is fixed when the recorder is built, and later calls reuse
                    // that recorder.
                    recorder = new MP3Recorder(new File(context.getFilesDir()+ recordFileName));
                }
                recorder.start();
                start = true;
            } catch (IOException e) {
               Logger.e("biwei", e.toString());
            }

        }
        return start;
    }

    public static boolean stopRecording(Context context) {
        if (recorder != null) {
            if (recorder.isRecording()) {
                recorder.stop();
            }
        }
        // Reports whether the file exists, so a file left by an earlier recording also yields
        // true.
        return new File(context.getFilesDir() + recordFileName).exists();
    }

    public static void playRecording(Context context, MediaPlayer.OnCompletionListener listener) {
        player = new MediaPlayer();

        try {
            player.setDataSource(context.getFilesDir() + recordFileName);
            // prepare is synchronous. Looping and the completion listener are set after playback
            // has started.
            player.prepare();
            player.start();
            player.setLooping(false);
            player.setOnCompletionListener(listener);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(context, "播放失败");
        }

    }

    public static void playUrl(Context context, String url, MediaPlayer.OnCompletionListener listener, MediaPlayer.OnErrorListener errorListener) {
        // A null or empty URL shows the failure toast and returns without replacing the current
        // player.
        if(TextUtils.isEmpty(url)) {
            ToastUtils.show(context, "播放失败");
            return;
        }
        player = new MediaPlayer();
        player.setVolume(0.8f, 0.8f);
        try {
            player.setDataSource(url);
            // Synchronous prepare on a URL blocks the calling thread until the source is ready.
            player.prepare();
            player.start();
            player.setOnCompletionListener(listener);
            player.setOnErrorListener(errorListener);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(context, "播放失败");
        }

    }

    public static int getPlayerDuration() {
        // Duration in milliseconds, or 0 when no player exists.
        return player==null?0:player.getDuration();

    }

    public static void release(){
        if(player!=null){
            player.stop();
            player.release();
            player = null;
        }
        // The recorder reference is only dropped here; it is not stopped.
        if(recorder!=null){
            recorder = null;
        }

    }

    public static void deleteRecording(Context context) {
        File file = new File(context.getFilesDir()+recordFileName);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns null rather than a File when nothing has been recorded yet.
     */
    public static File getRecordingFile(Context context) {
       File file = new File(context.getFilesDir() + recordFileName);
       if(!file.exists()){
          return null;
       }
       return file;
    }
}
