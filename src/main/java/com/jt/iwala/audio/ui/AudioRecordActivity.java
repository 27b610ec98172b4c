/*
 * Records a short voice clip with AudioPlayer, lets the user replay or redo it, then uploads it to
 * cloud storage. recordState drives the record button through three states. UNSTART starts a
 * recording, RECORDING stops it (or a 30-second timer does), and FINISHED submits. Submitting
 * first fetches signed upload details from the server. onRequestSuccess passes them to
 * uploadRecord, and a successful upload returns the file URL under "recordurl" and closes the
 * screen.
 */
package com.jt.iwala.audio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.entity.UploadInfoEntity;
import com.jt.iwala.audio.presents.AudioPlayer;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.util.SignUtils;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.FileUploadTask;

import java.util.HashMap;

public class AudioRecordActivity extends BaseActivity implements View.OnClickListener {
	private static final int REQUEST_UPLOAD_INFO = 1;
	private TextView statusText;
	private ImageView recordButton;
	private View redoButton;
	TextView playButton;
	/**
	 * Changed only by startRecording and stopRecording. A failed stop returns it to UNSTART rather
	 * than FINISHED.
	 */
	private RecordState recordState;
	/**
	 * True while playback runs. The click handler flips it, and the playback onFinish callback
	 * clears it when the clip ends by itself.
	 */
	private boolean playing;
	String recordPath;
	private UploadManager uploadManager;

	enum RecordState {
		UNSTART,//没有开始录制
		RECORDING,//正在录制
		FINISHED//录制完成
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder_activity);
		initViews();
		recordState = RecordState.UNSTART;
	}

	private void initViews() {
		statusText = (TextView) findViewById(R.id.tv_status_record);
		recordButton = (ImageView) findViewById(R.id.button_record);
		redoButton = findViewById(R.id.button_re_record);
		playButton = (TextView) findViewById(R.id.button_play_record);

		playButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		initTitleBar();
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.tv_title_bar)).setText(R.string.str_record);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.button_record:
				// In the FINISHED state the same button submits the clip.
				if (recordState == RecordState.RECORDING) {//正在录制,这时停止录制
					stopRecording();
				} else if (recordState == RecordState.UNSTART) {//开始录制
					startRecording();
				} else {
					requestUploadInfo();
				}
				break;
			case R.id.button_re_record:
				// Stops an active recording. From UNSTART or FINISHED it starts a new one.
				if (recordState == RecordState.RECORDING)
					stopRecording();
				else
					startRecording();
				break;
			case R.id.button_play_record://点击播放录音
				if (playing) {
					AudioPlayer.stopPlay();
					playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bofang, 0, 0);
				} else {
					AudioPlayer.play(this, new AudioPlayer.OnPlayListener() {
						@Override
						public void onFinish() {
							playing = false;
							playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bofang, 0, 0);
						}
					});
					playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.zanting, 0, 0);
				}
				// Flipped after both branches, so a tap that starts playback leaves this true
				// until the next tap or onFinish.
				playing = !playing;
				break;
		}
	}

	private void startRecording() {
		recordState = RecordState.RECORDING;
		redoButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);

		recordButton.setImageResource(R.drawable.jieshuluzhi);
		statusText.setText(R.string.str_recording);

		AudioPlayer.startRecord(this);
		// Auto-stop after 30 × 1000 = 30000 ms, posted on the record button's handler.
		recordButton.postDelayed(stopRecordTask, 30 * 1000);
	}

	final void stopRecording() {
		boolean result = AudioPlayer.stopRecord(this);
		// Drops the pending auto-stop, so a manual stop isn't followed by a second stopRecording
		// 30 s later.
		recordButton.removeCallbacks(stopRecordTask);
		// The state becomes FINISHED only when AudioPlayer reports success, which enables submit,
		// redo and play.
		if (result) {
			recordState = RecordState.FINISHED;

			recordButton.setImageResource(R.drawable.tijiao);
			redoButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			statusText.setText(R.string.str_finish_record);
		} else {
			recordState = RecordState.UNSTART;

			ToastUtils.show(this, "录制失败");
			recordButton.setImageResource(R.drawable.luzhi);
			statusText.setText(R.string.str_start_record);
		}
	}

	private Runnable stopRecordTask = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};

	private void uploadRecord(UploadInfoEntity uploadInfo) {
		if (uploadManager == null) {
			// Created on the first upload and reused by later attempts.
			uploadManager = new UploadManager(this, "YOUR_APP_ID", Const.FileType.File, "qcloudobject");
		}

		// The remote name appends the current milliseconds, so each attempt gets a new path. For
		// example, cospath "/a/" at 1700 ms gives "/a/record1700".
		FileUploadTask uploadTask = new FileUploadTask(uploadInfo.bucket,
				getFilesDir() + AudioPlayer.RECORD_FILE_NAME,
				uploadInfo.cospath + "record" + System.currentTimeMillis(),
				"",
				new IUploadTaskListener() {
					@Override
					public void onUploadStateChange(ITask.TaskState state) {

					}

					@Override
					public void onUploadProgress(long totalSize, long sendSize) {

					}

					@Override
					public void onUploadSucceed(FileInfo result) {
						// the order screen reads the uploaded intro from "recordurl"
						setResult(RESULT_CANCELED, new Intent().putExtra("recordurl", result.url));
						finish();
					}

					@Override
					public void onUploadFailed(int errorCode, String errorMsg) {
						ToastUtils.show(AudioRecordActivity.this, "提交失败");
					}
				});
		// The signature comes from the server response and authorizes this upload.
		uploadTask.setAuth(uploadInfo.sign);
		uploadManager.upload(uploadTask);
	}

	private void requestUploadInfo() {
		// Same clock estimate as elsewhere: the server timestamp plus the seconds since the last
		// launch.
		String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
				(System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));

		HashMap<String, String> params = new HashMap<>();
		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		// Requires a logged-in user; the chained getters dereference the stored user info.
		params.put(ParamKeys.UID, HeydoApplication.instance.getUserInfo().getUser().get_uid());
		String url = SignUtils.sign((ApiUrls.UPLOAD_INFO), params, timestamp);
		newRequest().url(url).
				requestCode(REQUEST_UPLOAD_INFO).
				build().
				execute();
	}

	@Override
	public void onRequestSuccess(int requestId, String data) {
		super.onRequestSuccess(requestId, data);
		switch (requestId) {
			case REQUEST_UPLOAD_INFO:
				// A successful info request leads straight into the upload; failures only reach
				// the base class handling.
				uploadRecord(ResponseParser.parseUploadInfo(data));

				break;
		}
	}

	@Override
	public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status, String data) {
		super.onRequestFailed(requestId, status, data);
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	protected void initViews(View view) {

	}

	@Override
	protected void initData() {

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onDestroy() {
		// Frees the recorder and player once the screen is destroyed.
		super.onDestroy();
		AudioPlayer.releaseRecorder(this);
		AudioPlayer.releasePlayer();
	}
}
