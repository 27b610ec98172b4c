/*
 * Wraps an IM sound message as a chat row. It either adopts a received message or builds an
 * outgoing one whose sound element holds raw bytes or a file path. bind draws a speaker icon and
 * the duration into the row's message container. Tapping the container fetches the sound bytes
 * asynchronously, writes them to a new audio file, plays that file through the shared AudioPlayer,
 * and animates the icon until the player reports completion. Every method reads the sound from
 * element 0 of the wrapped message, so that element must be a TIMSoundElem.
 */
package com.jt.iwala.message;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.message.adapter.ChatAdapter;
import com.jt.iwala.util.AudioPlayer;
import com.jt.iwala.util.FileUtil;
import com.jt.iwala.core.utils.ToastUtils;
import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceMessage extends ChatItem {
    private static final String TAG = "VoiceMessage";

    public VoiceMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Builds an outgoing message with one sound element that carries the recorded bytes and the
     * duration, which bind later shows as it stands.
     */
    public VoiceMessage(long duration, byte[] data) {
        message = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setData(data);
        elem.setDuration(duration);
        message.addElement(elem);
    }

    /**
     * Same as the byte-array constructor, except that the element points at an audio file on disk
     * instead of holding the data.
     */
    public VoiceMessage(long duration, String path) {
        message = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setPath(path);
        elem.setDuration(duration);
        message.addElement(elem);
    }

    @Override
    public void bind(final ChatAdapter.ChatViewHolder holder, Context context){
        try {
            LinearLayout container = new LinearLayout(HeydoApplication.instance);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            final ImageView voiceIcon = new ImageView(HeydoApplication.instance);
            // The drawable is chosen by sender so the icon faces the bubble's side. The cast below
            // needs that background to be an AnimationDrawable, and any failure there ends in the
            // catch block.
            voiceIcon.setBackgroundResource(message.isSelf()?R.drawable.right_voice:R.drawable.left_voice);
            final AnimationDrawable voicePlay = (AnimationDrawable)voiceIcon.getBackground();

            TextView voiceDuration = new TextView(HeydoApplication.instance);
            voiceDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            voiceDuration.setTextColor(HeydoApplication.instance.getResources().getColor(R.color.font_10));
            // The duration is shown unconverted with a trailing mark, so a duration of 5 reads
            // "5’".
            voiceDuration.setText(String.valueOf(((TIMSoundElem) message.getElement(0)).getDuration()) + "’");

            // Converts 18dp by 14dp to pixels for the icon; at a density of 2.0 this gives 36 px
            // high by 28 px wide.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());

            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(width, height);

            // Own messages place the duration text before the icon, and peer messages place the
            // icon first. The 10 px left margin always goes on whichever view comes second, to
            // keep a gap between the two.
            if(message.isSelf()){
                container.addView(voiceDuration);
                iconParam.setMargins(10,0,0,0);
                voiceIcon.setLayoutParams(iconParam);
                container.addView(voiceIcon);
            }else {
                voiceIcon.setLayoutParams(iconParam);
                container.addView(voiceIcon);
                textParam.setMargins(10,0,0,0);
                voiceDuration.setLayoutParams(textParam);
                container.addView(voiceDuration);
            }

            prepareLayout(holder);
            getMessageContainer(holder).addView(container);

            // The listener sits on the whole message container, so a tap anywhere on the bubble
            // starts playback.
            getMessageContainer(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVoice(voicePlay);
                }
            });

            finishBind(holder);
        } catch (Exception e) {
            ToastUtils.show(HeydoApplication.instance, "出现未知错误");
        }
    }

    @Override
    public void recycle()
    {

    }

    @Override
    public String getSummary(){
        return HeydoApplication.instance.getString(R.string.summary_voice);
    }

    private void playVoice(final AnimationDrawable voicePlay){
        TIMSoundElem voice = (TIMSoundElem) message.getElement(0);
        // Fetching the sound is asynchronous. Only onSuccess leads to playback and animation;
        // onError does nothing.
        voice.getSound(new TIMValueCallBack<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                play(bytes);
            }

            @Override
            public void onError(int code, String desc) {

            }

            public void play(byte[] bytes){
                try {
                    // Each tap writes the fetched bytes to a newly created audio file, and the
                    // player then reads that file back through a stream.
                    File file = FileUtil.createFile(FileUtil.FileType.AUDIO);
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes);
                    fos.close();

                    FileInputStream fis = new FileInputStream(file);
                    AudioPlayer.getInstance().play(fis);
                    // The animation starts only after play has been called on the stream.
                    voicePlay.start();

                    AudioPlayer.getInstance().setOnCompletionListener(new AudioPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion() {
                            // Stopping alone would freeze the icon on its current frame, so it is
                            // reset to frame 0, the idle look.
                            voicePlay.stop();
                            voicePlay.selectDrawable(0);
                        }
                    });
                }catch (IOException e){

                }
            }
        });
    }
}
