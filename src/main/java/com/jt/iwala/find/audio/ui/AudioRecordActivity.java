/*
 * Records a short audio clip, lets the user play it back or record again, and submits it. The
 * record button moves through RecordState: UNSTART starts, RECORDING stops, FINISHED submits.
 * Submitting first sends a signed request for upload info. The reply then drives a FileUploadTask
 * on the Tencent UploadManager. On success the remote URL and duration go back to the caller. The
 * recording lives behind the static AudioMediaUtils calls and is deleted and released in
 * onDestroy.
 */
package com.jt.iwala.find.audio.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.entity.UploadInfoEntity;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.util.SignUtils;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.FileUploadTask;

import java.util.HashMap;

/**
 * 录音的activity
 *
 */
public class AudioRecordActivity extends BaseActivity implements View.OnClickListener{

	private static final int REQUEST_UPLOAD = 1;
	private TextView statusText;
	private ImageView recordButton;
	private View reRecordButton;
	private TextView playButton;
	/**
	 * Wall-clock milliseconds when recording began, used to compute durationSeconds.
	 */
	private long startTime;
	private String recordUrl;
	/**
	 * Length sent back with the URL, rounded up by stopRecording.
	 */
	private int durationSeconds;

	private UploadManager uploadManager;

	/**
	 * Toggled on every play click and cleared by the completion listener when playback ends.
	 */
	private boolean isPlaying;

	enum RecordState{
		UNSTART, RECORDING, FINISHED
	}
	private RecordState state;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder_activity);
		initViews();
		state = AudioRecordActivity.RecordState.UNSTART;
	}

	private void initViews(){
		statusText = (TextView) findViewById(R.id.tv_status_record);
		recordButton = (ImageView) findViewById(R.id.button_record);
		reRecordButton = findViewById(R.id.button_re_record);
		playButton = (TextView) findViewById(R.id.button_play_record);
		playButton.setOnClickListener(this);
		reRecordButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		initTitleBar();
	}

	private void initTitleBar(){
		TextView title = (TextView) findViewById(R.id.tv_title_bar);
		title.setText(R.string.str_record);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.button_play_record: //播放
				// When playing, the click stops playback and restores the play icon. Otherwise it
				// starts playback with a listener that resets the flag and icon when the clip
				// ends.
				if (isPlaying)
				{
					AudioMediaUtils.stopPlaying();
					playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bofang,0,0);
				}
				else
				{
					AudioMediaUtils.playRecording(this, new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp){
							isPlaying = false;
							playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bofang,0,0);
						}
					});
					playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.zanting,0,0);
				}
				// Flipped after either branch. If the clip ends on its own, the listener has
				// already set false, so the next click starts playback again.
				isPlaying = !isPlaying;
				break;
			case R.id.button_re_record: //重录
				// Stops a recording in progress; in any other state it starts a new recording.
				if (state == RecordState.RECORDING)
				{
					stopRecording();
				}
				else
				{
					startRecording();
				}
				break;
			case R.id.btn_back:
				finish();
				break;
			case R.id.button_record: //录制或者结束录制
				// While recording the click stops it, before recording it starts one, and once
				// finished it submits.
				if (state == RecordState.RECORDING)
				{
					stopRecording();
				}
				else if (state == RecordState.UNSTART)
				{
					startRecording();
				}
				else
				{
					requestUploadInfo();
				}
				break;
			default:
				break;
		}
	}

	private void startRecording(){
		state = RecordState.RECORDING;
		// While recording, re-record and play are hidden, so only the stop action is offered.
		reRecordButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		recordButton.setImageResource(R.drawable.jieshuluzhi);
		statusText.setText(R.string.str_recording);
		AudioMediaUtils.startRecording(this);
		// 录音最长30秒，到时自动结束
		recordButton.postDelayed(stopRecordTask,30*1000);
		startTime = System.currentTimeMillis();
	}

    /**
     * Posted on the record button's handler. stopRecording removes it, so a manual stop cancels
     * the automatic one.
     */
    private Runnable stopRecordTask = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

	private void stopRecording(){
		// The stop result decides whether the screen moves to FINISHED or back to UNSTART.
		final boolean isRecordSuccess = AudioMediaUtils.stopRecording(this);
		recordButton.removeCallbacks(stopRecordTask);
		// Whole elapsed seconds plus one. For example, 4.2 s gives 4 + 1 = 5 and 30.0 s gives 31.
		// It is computed even when the stop fails.
		durationSeconds = (int)((System.currentTimeMillis() - startTime)/1000)+1;
		if (isRecordSuccess)
		{
			state = RecordState.FINISHED;
			recordButton.setImageResource(R.drawable.tijiao);
			reRecordButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			statusText.setText(R.string.str_finish_record);
		}
		else
		{
			// On failure the state returns to UNSTART, so the next record click starts over.
			state = RecordState.UNSTART;
			ToastUtils.show(this, "录制失败");
			recordButton.setImageResource(R.drawable.luzhi);
			statusText.setText(R.string.str_start_record);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Runs on every exit, including after a successful upload, so the local file does not
		// outlive the screen.
		AudioMediaUtils.deleteRecording(this);
		AudioMediaUtils.release();
	}

	/**
	 * 上传录音
	 */
	private void uploadRecord(UploadInfoEntity info){
		// Created on the first submit and reused for later attempts.
		if (uploadManager == null)
		{
			uploadManager = new UploadManager(this, "YOUR_QCLOUD_APP_ID", Const.FileType.File, "qcloudobject");
		}
		// Uploads the local file (files dir plus recordFileName) to cospath + "record" + current
		// millis + ".mp3", so each attempt gets a new remote name.
		FileUploadTask task = new FileUploadTask(info.bucket,getFilesDir() + AudioMediaUtils.recordFileName,info.cospath + "record" + System.currentTimeMillis() + ".mp3","", new IUploadTaskListener (){
			@Override
			public void onUploadSucceed(FileInfo result){
				dismissLoading();
				String url = result.url;
				recordUrl = url;
				// Only a non-empty URL closes the screen; an empty one leaves it open with no
				// toast.
				if (!TextUtils.isEmpty(recordUrl))
				{
					ToastUtils.show(AudioRecordActivity.this, "提交成功");
					// The result code is RESULT_CANCELED. Callers read "recordurl" and
					// "extra_url_duration" from the extras.
					setResult(RESULT_CANCELED,new Intent().putExtra("recordurl", recordUrl).putExtra("extra_url_duration",durationSeconds));
					finish();
				}
				Logger.e("tester", "upload url is " + url);
			}

			@Override
			public void onUploadFailed(int retCode, String msg){
				dismissLoading();
				ToastUtils.show(AudioRecordActivity.this, "提交失败");
				Logger.e("tester", "upload fail code is " + retCode + "errorMsg is " + msg);
			}

			@Override
			public void onUploadProgress(long totalSize, long sendsize){
			}

			@Override
			public void onUploadStateChange(ITask.TaskState taskstate){

			}
		});
		// The signature from the upload-info reply must be set on the task before it is queued.
		task.setAuth(info.sign);
		uploadManager.upload(task);
	}

	/**
	 * 请求上传信息
	 */
	private void requestUploadInfo(){
		// Same time estimate as elsewhere: server timestamp plus local seconds since the last
		// launch time.
		String time = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
		HashMap<String,String> param = new HashMap<String, String>();
		param.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		// Needs a logged-in user, since the user id comes from the application's user info.
		param.put(Constants.ParamKeys.USER_ID, HeydoApplication.instance.getUserInfo().getUser().get_uid());
		String source = SignUtils.sign(Constants.ApiUrls.UPLOAD_INFO_URL, param, time);
		newRequest().url(source).requestCode(REQUEST_UPLOAD).build().execute();
	}

	@Override
	public void onRequestSuccess(int request, String data){
		super.onRequestSuccess(request, data);
		switch (request){
		case REQUEST_UPLOAD:
			// The parsed info is passed straight to uploadRecord; there is no separate step in
			// between.
			UploadInfoEntity info = ResponseParser.parseUploadInfo(data);
			uploadRecord(info);
			break;
		default :
			break;
		}
	}

	@Override
	public void onRequestFailed(int request, FProtocol.NetDataProtocol.ResponseStatus status, String errorInfo){
		// Nothing more happens on failure. The state stays FINISHED, so pressing the record button
		// again retries the request.
		super.onRequestFailed(request, status, errorInfo);

	}

	@Override
	public void finish(){
		super.finish();
	}

	/**
	 * The layout is set in onCreate, so these BaseActivity hooks carry no values.
	 */
	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	protected void initViews(View v) {
		
	}

	@Override
	protected void initData() {
		
	}
}
