/*
 * Entry screen for starting a broadcast. It shows a blurred copy of a bitmap passed in by the
 * caller and offers an audio route and a picture route. The audio route opens the audio screen
 * unless AudioHelper reports a call in progress. The picture route checks the user's level, then a
 * bottom dialog lets the user take a photo or pick one from the gallery. onActivityResult turns
 * the camera or gallery answer into resultUri, hands it to the picture-create screen and finishes,
 * and onDestroy recycles both bitmaps.
 */
package com.jt.iwala.live.live;

import android.app.Activity;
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
import com.jt.iwala.core.api.RuntimeState;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.util.ImageUtils;

/**
 * 发布直播Activity
 */
public class ReleaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which IntimateListActivity returns the comma-joined friend uids.
     */
    public final static String EXTRA_FRIENDS_ID = "friends_id";
    /**
     * The camera is asked to write its photo to this file URI, and the camera result is read back
     * from it.
     */
    public static Uri tempImageUri = Uri.parse("file:///sdcard/temp.jpg");
    private ImageView blurImageView;
    private Bitmap blurBitmap;
    private Bitmap sourceBitmap;
    private EditText contentEditText;
    private View cameraView, galleryView;
    private Dialog pickerDialog;
    /**
     * Request codes matched in onActivityResult to tell a camera answer from a gallery answer.
     */
    private final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;
    private Uri resultUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_live);
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    private void initViews(){
        findViewById(R.id.btn_goto_audio_create).setOnClickListener(this);
        findViewById(R.id.btn_goto_picture_create).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        blurImageView = (ImageView) this.findViewById(R.id.blur_image_view);
        // The blur is built only when the caller passed a "bitmap" extra. Otherwise the image view
        // stays empty and both bitmap fields stay null.
        sourceBitmap = getIntent().getParcelableExtra("bitmap");
        if (null != sourceBitmap){
            blurBitmap = ImageUtils.blur(sourceBitmap,0.4f,4);
            blurImageView.setImageBitmap(blurBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_goto_audio_create:
                // Starting an audio broadcast is refused while AudioHelper.status is TALKING.
                // Otherwise this screen closes after opening the audio screen.
                if(AudioHelper.status == AudioHelper.AudioStatus.TALKING){
                    ToastUtils.show(this,getString(R.string.tips_when_talking));
                }else{
                    IntentUtils.openMyAudio(this);
                    finish();
                }
                break;
            case R.id.btn_goto_picture_create:
                // level_desc is parsed with Integer.valueOf, so it must be numeric text. A user
                // below RuntimeState.pictureLiveMinLevel gets a toast naming the required level.
                if(RuntimeState.pictureLiveMinLevel > Integer.valueOf(HeydoApplication.instance.getUserInfo().getUser().getLevel_desc())){
                    //等级太小
                    ToastUtils.show(this, getString(R.string.tips_level_low,RuntimeState.pictureLiveMinLevel));
                }
                else {
                    showPickerDialog();
                }
                break;
            case R.id.btn_one:
                // The camera is launched only when external storage is mounted, since its output
                // goes to tempImageUri. The dialog is dismissed in both cases.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    ToastUtils.show(ReleaseActivity.this, "请确认已经插入SD卡");
                }
                pickerDialog.dismiss();
                break;
            case R.id.btn_two:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
                pickerDialog.dismiss();
                break;
            case R.id.btn_cancel:
                pickerDialog.dismiss();
                break;
        }
    }

    private void showPickerDialog(){
        // The dialog is created once and reused, and its three buttons route back to this
        // activity's onClick.
        if (null == pickerDialog){
            pickerDialog = new Dialog(this, R.style.dialog_style_bottom);
            pickerDialog.setContentView(R.layout.portrait_select_dialog);
            pickerDialog.findViewById(R.id.btn_one).setOnClickListener(this);
            pickerDialog.findViewById(R.id.btn_two).setOnClickListener(this);
            pickerDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        pickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // Any result other than RESULT_CANCELED is taken as a photo written to
                // tempImageUri. The thumbnail in the "data" extra is saved only when tempImageUri
                // is null.
                if (resultCode != Activity.RESULT_CANCELED) {
                    resultUri = tempImageUri;
                    if (resultUri == null) {
                        Bundle extras = data.getExtras();
                        if (extras == null)
                            return;
                        Bitmap bitmap = (Bitmap) (extras.get("data"));
                        resultUri = Uri.parse(ImageUtils.saveBitmap(bitmap));
                    }
                } else {
                    return;
                }
                break;
            case REQUEST_GALLERY:
                if (data != null) {
                    // The gallery returns the chosen image's URI. A null intent means nothing was
                    // chosen, and the screen stays open.
                    resultUri = data.getData();
                }else {
                    return;
                }
                break;
        }
        // Reached after either handled request, and also for any other request code, with whatever
        // resultUri currently holds.
        IntentUtils.gotoPictureCreate(this,resultUri);
        finish();
    }

    @Override
    protected void initViews(View topbarView) {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both bitmaps are recycled here, so they must not be used after destroy.
        if (null != blurBitmap){
            blurBitmap.recycle();
        }
        if (null != sourceBitmap){
            sourceBitmap.recycle();
        }
    }
}
