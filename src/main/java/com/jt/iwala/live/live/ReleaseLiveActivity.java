/*
 * Offers two ways to start a live: audio, or a picture taken with the camera or picked from the
 * gallery. A bitmap passed in the starting intent is shown blurred as the background. The picture
 * path first checks the user's level against a runtime minimum, then opens a bottom dialog whose
 * buttons send clicks back to the same onClick. The chosen image URI comes back through
 * onActivityResult, goes to picture-live creation, and the activity finishes. Both bitmaps are
 * recycled in onDestroy.
 */
package com.jt.iwala.live.live;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.core.api.RuntimeState;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.util.ImageUtils;

/**
 * 类说明 create live
 */
public class ReleaseLiveActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_FRIENDS_ID = "friends_id";
    /**
     * The camera intent is told to write its photo here through EXTRA_OUTPUT, and a successful
     * capture result takes this URI as the selected image.
     */
    public static Uri TEMP_IMAGE_URI = Uri.parse("file:///sdcard/temp.jpg");
    private ImageView blurImageView;
    private Bitmap sourceBitmap;
    private Bitmap blurredBitmap;
    private View headerView;
    private View footerView;
    /**
     * Created on the first picture click and reused afterwards; btn_one, btn_two and btn_cancel
     * exist only inside it, so their onClick cases can dismiss it without a null check.
     */
    private Dialog portraitDialog;
    private Uri selectedImageUri;
    /**
     * These request codes let onActivityResult tell a camera result from a gallery result.
     */
    private final int CAPTURE_REQUEST_CODE = 1;
    private final int PICK_REQUEST_CODE = 2;
    private EditText contentInput;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initViews(View contentView) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate sets the layout and calls the private no-argument initViews itself, rather than
        // relying on the base-class layout and view hooks.
        setContentView(R.layout.activity_release_live);
        initViews();
    }


    private void initViews() {
        findViewById(R.id.btn_goto_audio_create).setOnClickListener(this);
        findViewById(R.id.btn_goto_picture_create).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        blurImageView = (ImageView) findViewById(R.id.blur_image_view);
        // The "bitmap" extra may be absent; then nothing is drawn into blurImageView.
        sourceBitmap = getIntent().getParcelableExtra("bitmap");
        if (sourceBitmap != null) {
        	
            // The blurred copy is kept in its own field so onDestroy can recycle it along with the
            // source.
            blurredBitmap = ImageUtils.blur(sourceBitmap, 0.4f, 4);
            blurImageView.setImageBitmap(blurredBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_goto_audio_create:
                // During an audio call the user is refused and stays here; otherwise the audio
                // screen opens and this one finishes, so it does not stay behind in the back
                // stack.
                if (AudioHelper.status == AudioHelper.AudioStatus.TALKING) {
                    ToastUtils.show(ReleaseLiveActivity.this, getString(R.string.tips_when_talking));
                } else {
                    IntentUtils.openMyAudio(this);
                    finish();
                }
                break;
            case R.id.btn_goto_picture_create:
            	int levelLow = RuntimeState.pictureLiveMinLevel;
            	// level_desc is parsed as an integer, so non-numeric text throws
            	// NumberFormatException. For example, a minimum of 5 and a level of 3 shows the
            	// tip with 5 and returns without opening the dialog.
            	int level = Integer.valueOf(HeydoApplication.instance.getUserInfo().getUser().getLevel_desc()).intValue();
            	if(levelLow > level){
            		ToastUtils.show(ReleaseLiveActivity.this, getString(R.string.tips_level_low,levelLow));
            		return;
            	}
                showPortraitDialog();
                break;
            case R.id.btn_one:
                String status = Environment.getExternalStorageState();
                // The camera is launched only while external storage is mounted; either way the
                // dialog is dismissed.
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_IMAGE_URI);
                    startActivityForResult(intent, CAPTURE_REQUEST_CODE);
                } else {
                    ToastUtils.show(ReleaseLiveActivity.this, "请确认已经插入SD卡");
                }
                portraitDialog.dismiss();
                break;
            case R.id.btn_two:
                Intent intentTwo = new Intent(Intent.ACTION_PICK);
                intentTwo.setType("image/*");
                startActivityForResult(intentTwo, PICK_REQUEST_CODE);
                portraitDialog.dismiss();
                break;
            case R.id.btn_cancel:
                portraitDialog.dismiss();
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    private void showPortraitDialog() {
        if (portraitDialog == null) {
            portraitDialog = new Dialog(ReleaseLiveActivity.this, R.style.dialog_style_bottom);
            portraitDialog.setContentView(R.layout.portrait_select_dialog);
            portraitDialog.findViewById(R.id.btn_one).setOnClickListener(this);
            portraitDialog.findViewById(R.id.btn_two).setOnClickListener(this);
            portraitDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        portraitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_REQUEST_CODE:
                if (data != null) {
                    // A pick result with no intent, for example after a cancel, returns without
                    // starting creation.
                    selectedImageUri = data.getData();
                } else return;
                break;
            case CAPTURE_REQUEST_CODE:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                // A capture that was not cancelled always uses the fixed temporary file as the
                // image.
                selectedImageUri = TEMP_IMAGE_URI;
                if (selectedImageUri == null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = (Bitmap) extras.get("data");
                        String photoPath = ImageUtils.saveBitmap(photo);
                        selectedImageUri = Uri.parse(photoPath);
                    } else return;
                }
                break;
        }
        // Both cases that reach their break end up here, so creation starts with the chosen URI
        // and this screen closes.
        IntentUtils.startPictureLiveCreate(ReleaseLiveActivity.this, selectedImageUri);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycled here, so neither bitmap may be used after destruction.
        if (blurredBitmap != null)
            blurredBitmap.recycle();
        if (sourceBitmap != null)
            sourceBitmap.recycle();
    }
}
