/*
 * Collects the new account's profile after SMS registration: nickname, password, gender, birthday
 * and an optional head image. Gender defaults to female, and the birthday and the default head
 * URLs for each gender come from the intent extras set by the registration step. The finish button
 * uses its selected state to mean not ready: both text watchers clear it only when the nickname is
 * non-empty and the password has at least 8 characters, and onClick submits only then. A custom
 * head is chosen through a dialog that starts the camera or gallery; onActivityResult sends the
 * result to the system crop activity and then uploads the cropped bitmap, whose URL is stored in
 * userEntity. submitInfo sends everything signed, and a successful reply hands the parsed user
 * info to onUserLoggedIn.
 */
package com.jt.iwala.personal.login;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.utils.PasswordEncrypter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.live.avatar.ImLoginManager;
import com.jt.iwala.personal.LoginBaseActivity;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * 设置个人信息
 *
 */
public class SetPersonalInfoActivity extends LoginBaseActivity implements View.OnClickListener{
    public static final int REQUEST_PICK_IMAGE = 100;
    public static final int REQUEST_CAPTURE_IMAGE = 101;
    public static final int REQUEST_CROP_IMAGE = 102;
    /**
     * The camera writes the full photo to this URI, and onActivityResult crops it from here.
     */
    public static  Uri TEMP_IMAGE_URI = Uri.parse("file:///sdcard/temp.jpg");
    /**
     * Cropped and captured bitmaps are saved under this directory before they are uploaded.
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory() + "/iwala/";

    private Dialog portraitDialog;
    private SimpleDraweeView headImage;
    private EditText nickNameInput;
    private EditText passwordInput;
    private View finishButton;
    private TextView birthdayText;
    private View maleLayout;
    private View femaleLayout;
    private TextView idFaultHint;
    private String birthday;
    private String femaleHeadUrl;
    private boolean nickNameFilled;
    private boolean passwordFilled;
    private DatePickerDialog birthdayPicker;
    private String headPath;
    private Bitmap headBitmap;
    private ImLoginManager imLoginManager;
    private UserInfo savedUserInfo;
    /**
     * 0x67 is 103, kept apart from the image request codes 100 to 102 because they arrive through
     * different callbacks but share one int space.
     */
    private final int REQUEST_SAVE_INFO = 0x67;
    /**
     * Holds the chosen gender, birthday and uploaded image URLs between the click handlers, the
     * upload callback and submitInfo.
     */
    private UserEntity userEntity = new UserEntity();

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initViews(View rootView) {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_personal_info);
        Intent intent = getIntent();
        birthday = intent.getStringExtra("birthday");
        femaleHeadUrl = intent.getStringExtra("head_url_female");

        // Matches the female layout selected in initViews, so the defaults and the UI agree before
        // any tap.
        userEntity.setSexIsMan(false);
        userEntity.setPoster(femaleHeadUrl);

        imLoginManager = new ImLoginManager(getApplicationContext(),this);

        initViews();
    }

    private void initViews() {
        findViewById(R.id.img_back_btn).setOnClickListener(this);
        ((TextView)findViewById(R.id.center_text)).setText(R.string.title_register_personal_info);

        finishButton = findViewById(R.id.button_finish);
        // Selected means the form is incomplete; it starts that way because both fields are empty.
        finishButton.setSelected(true);
        finishButton.setOnClickListener(this);

        headImage = (SimpleDraweeView) findViewById(R.id.user_head_image);
        headImage.setOnClickListener(this);

        nickNameInput = (EditText) findViewById(R.id.et_register_nick_name);
        passwordInput = (EditText) findViewById(R.id.et_register_password);
        birthdayText = (TextView) findViewById(R.id.register_user_birthday);
        birthdayText.setOnClickListener(this);
        maleLayout = findViewById(R.id.male_layout);
        femaleLayout = findViewById(R.id.female_layout);
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);

        idFaultHint = (TextView) findViewById(R.id.tv_id_fault_hint);
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty nickname enables the finish button only if the password is already
                // long enough; clearing it disables the button again.
                if(s.length() > 0){
                    nickNameFilled = true;
                    if(passwordFilled) {
                        finishButton.setSelected(false);
                    }
                }else{
                    nickNameFilled = false;
                    finishButton.setSelected(true);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The password needs 8 or more characters; with a nickname present, typing the 8th
                // character enables the button and deleting back to 7 disables it.
                if(s.length() >= 8){
                    passwordFilled = true;
                    if(nickNameFilled){
                        finishButton.setSelected(false);
                    }
                }else{
                    finishButton.setSelected(true);
                    passwordFilled = false;
                }
            }
        });
        headImage.getHierarchy().setPlaceholderImage(R.drawable.nv_zhuce);
        birthdayText.setText(birthday);
        femaleLayout.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_head_image:
                showPortraitDialog();
                break;

            case R.id.male_layout:
                maleLayout.setSelected(true);
                femaleLayout.setSelected(false);
                userEntity.setSexIsMan(true);
                // Changing gender also changes the placeholder head and, through isMan, which
                // default head URL submitInfo sends when no image was uploaded.
                headImage.getHierarchy().setPlaceholderImage(R.drawable.nan_zhuce);
                break;

            case R.id.female_layout:
                maleLayout.setSelected(false);
                femaleLayout.setSelected(true);
                userEntity.setSexIsMan(false);
                headImage.getHierarchy().setPlaceholderImage(R.drawable.nv_zhuce);
                break;

            case R.id.register_user_birthday:
                showBirthdayPicker();
                break;

            case R.id.button_finish:
                // An incomplete form, marked by the selected state, ignores the tap.
                if(!finishButton.isSelected()){
                    submitInfo();
                }
                break;

            case R.id.img_back_btn:
                finish();
                break;
        }
    }

    /**
     * The timestamp is server time plus seconds elapsed since the last launch; the head URL is the
     * uploaded image if there is one, else the default head extra for the chosen gender, and the
     * password is sent only as PasswordEncrypter output.
     */
    private void submitInfo() {
        // 获取服务器校准后的请求时间戳
        String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        // Gender is sent as "1" for man and "2" otherwise. The head URL is the uploaded image, else
        // the extra passed for that gender.
        params.put(Constants.ParamKeys.GENDER, userEntity.isMan() ? "1" : "2");
        params.put(Constants.ParamKeys.HEAD_URL, userEntity.getLogo_big() != null ? userEntity.getLogo_big() : userEntity.isMan() ? getIntent().getStringExtra("head_url_male") : getIntent().getStringExtra("head_url_female"));
        params.put(Constants.ParamKeys.NICK_NAME, nickNameInput.getText().toString());
        params.put(Constants.ParamKeys.BIRTHDAY, birthday);
        params.put(Constants.ParamKeys.PASSWORD, PasswordEncrypter.encrypt(passwordInput.getText().toString()));
        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        String url = SignUtils.sign(Constants.ApiUrls.SAVE_PERSONAL_INFO_URL, params, currentTimeStamp);
        newRequest().url(url).requestCode(REQUEST_SAVE_INFO).build().execute();
    }

    @Override
    public void onRequestSuccess(int type, String responseString) {
        super.onRequestSuccess(type, responseString);
        switch (type){
            case REQUEST_SAVE_INFO:
                savedUserInfo = ResponseParser.parseUserInfo(responseString);
                // On failure the server error is shown in idFaultHint and the user stays on the
                // form.
                if(savedUserInfo.isSucc()){
                    onUserLoggedIn(savedUserInfo);
                }else{
                    idFaultHint.setText(savedUserInfo.getError());
                    idFaultHint.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /**
     * Birthdays are stored as "year-month-day" with a 1-based month, and DatePicker months are
     * 0-based, hence the minus one here and plus one in onDateSet: "1995-3-7" opens March 7, and
     * picking month index 2 writes "1995-3-7" back.
     */
    private void showBirthdayPicker() {
        int[] birthdayArr;
        if(TextUtils.isEmpty(birthday)){
            birthdayArr = new int[]{1970, 1, 1};
        }else {
            birthdayArr = parseBirthday(birthday);
        }
        // The dialog is built once and reused; later calls only move it to the current birthday.
        if(birthdayPicker == null) {
            birthdayPicker = new DatePickerDialog(this, R.style.dialog_style_bottom,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    birthday = year + "-" + (month + 1) + "-" + day;
                    userEntity.setBirth_date(birthday);
                    birthdayText.setText(userEntity.getBirth_date());
                }
            }, birthdayArr[0], birthdayArr[1] - 1, birthdayArr[2]);

            try {
                // Dates after 2005-12-31 cannot be picked; a ParseException here is only logged,
                // leaving no limit set.
                birthdayPicker.getDatePicker().setMaxDate(new SimpleDateFormat("yyyy-MM-dd").parse("2005-12-31").getTime());
            } catch (ParseException e) {
                Logger.e("devtag",e.toString());
            }
        }else{
            birthdayPicker.updateDate(birthdayArr[0],birthdayArr[1] - 1, birthdayArr[2]);
        }
        birthdayPicker.show();

    }

    /**
     * Splits on "-" and reads the first three parts as integers, so "1990-07-15" gives {1990, 7,
     * 15}; fewer than three parts or a non-numeric part throws.
     */
    private int[] parseBirthday(String birthday){
        String[] arrBirthday = birthday.split("-");
        int[] birthdayIntArr = new int[3];
        for(int i = 0, len = birthdayIntArr.length; i < len; i++){
            birthdayIntArr[i] = Integer.valueOf(arrBirthday[i]);
        }
        return birthdayIntArr;
    }

    private void showPortraitDialog() {
        // The dialog and its listener are built on first use and kept for later calls.
        if(portraitDialog == null) {
            portraitDialog = new Dialog(this, R.style.dialog_style_bottom);
            portraitDialog.setContentView(R.layout.portrait_select_dialog);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.btn_one:
                            // The camera needs mounted external storage, since its output goes to
                            // TEMP_IMAGE_URI; otherwise a toast is shown and no camera starts.
                            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_IMAGE_URI);
                                startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE);
                            } else {
                                ToastUtils.show(SetPersonalInfoActivity.this, "请确认已经插入SD卡");
                            }
                            portraitDialog.dismiss();
                            break;

                        case R.id.btn_two:
                            Intent pickIntent = new Intent(Intent.ACTION_PICK);
                            pickIntent.setType("image/*");
                            startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
                            portraitDialog.dismiss();
                            break;

                        case R.id.btn_cancel:
                            portraitDialog.dismiss();
                            break;
                    }
                }
            };
            portraitDialog.findViewById(R.id.btn_one).setOnClickListener(listener);
            portraitDialog.findViewById(R.id.btn_two).setOnClickListener(listener);
            portraitDialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);

        }
        portraitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked image goes to cropping whenever an intent comes back; the crop reply is handled
        // in the REQUEST_CROP_IMAGE branch below.
        if(requestCode == REQUEST_PICK_IMAGE){
            if (data != null) {
                cropImage(data.getData());
            }
        } else if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            // Normally the photo at TEMP_IMAGE_URI is cropped; only if that field has been set to
            // null is the "data" bitmap from the extras saved and cropped instead.
            Uri mUri = TEMP_IMAGE_URI;
            if (mUri == null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Bitmap bitmap = (Bitmap) bundle.get("data");
                    headPath = ImageUtils.saveBitmap(IMAGE_DIR, bitmap);
                    cropImage(Uri.parse(headPath));
                }
            } else {
                cropImage(mUri);
            }
        } else if(requestCode == REQUEST_CROP_IMAGE){
            if (data != null) {

                if (data != null) {
                    // The crop activity returns the bitmap in the "data" extra because cropImage
                    // asks for return-data.
                    headBitmap = data.getParcelableExtra("data");
                    if (headBitmap != null) {
                        headPath = ImageUtils.saveBitmap(IMAGE_DIR, headBitmap);
                        Logger.e("devtag", "mSelectHeadPath is " + headPath);
                        // After the upload, the callback reads the image URL from Logger.url,
                        // shows it in headImage and stores it as logo_big and poster so submitInfo
                        // sends it.
                        ImageUtils.uploadImage(this, headPath, new ImageUtils.ImageCallback() {
                            @Override
                            public void run() {
                                super.run();
                                headImage.setImageURI(Uri.parse(Logger.url));
                                userEntity.setLogo_big(Logger.url);
                                userEntity.setPoster(Logger.url);
                            }
                        }, null, false);
                    }
                }

            }
        }
    }

    /**
     * Asks the system crop activity for a square 1:1 crop scaled to 280 by 280 pixels, and its
     * reply comes back to onActivityResult as REQUEST_CROP_IMAGE.
     */
    public void cropImage(Uri uri ) {
        Intent intent = new Intent();
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 280);
        intent.putExtra("outputY", 280);
        intent.putExtra("return-data", true);
        intent.putExtra("circleCrop", false);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }
}
