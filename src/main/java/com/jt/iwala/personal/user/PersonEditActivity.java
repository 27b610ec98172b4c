/*
 * Lets the user edit their own profile fields. The user entity and tag list arrive as intent
 * extras and fill a column of label/value rows. Each row opens a follow-up screen: a portrait
 * dialog leading to camera or gallery, then system crop and upload; a date picker; an attribute
 * editor; or a tag editor. Results come back through onActivityResult, which updates the matching
 * row and the held user. Portrait and birthday changes also push the whole profile to the server
 * in a signed request, and the current user and tags are set as this activity's result.
 */
package com.jt.iwala.personal.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.personal.me.PersonalEditAttributeActivity;
import com.jt.iwala.util.AppCleaner;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PersonEditActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView headImage;// 头像

    private View portraitItem;
    private View nicknameItem;
    private View genderItem;
    private View birthdayItem;
    private View bloodTypeItem;
    private View emotionalItem;
    private View occupationItem;
    private View areaItem;
    private View descItem;
    private View labelItem;

    private TextView nicknameText;
    private TextView genderText;
    private TextView birthdayText;
    private TextView unusedText;
    private TextView bloodTypeText;
    private TextView emotionalText;
    private TextView occupationText;
    private TextView areaText;
    private TextView descText;
    private TextView labelText;

    private Dialog portraitDialog;

    /**
     * Request code of the profile update request, matched in onRequestSuccess.
     */
    private static final int SAVE_RESULT = 1;

    // 1.从相册选择
    public static final int REQUEST_PICK_IMAGE = 100;
    // 2.拍照
    public static final int REQUEST_CAPTURE_IMAGE = 101;
    // 3。剪切
    public static final int REQUEST_CROP_IMAGE = 102;



    private String headPath;// 保存到本地的头像路径
    /**
     * Last cropped bitmap handed back by the crop screen, kept after it is saved.
     */
    private Bitmap headBitmap;

    /**
     * Camera output target; the capture branch of onActivityResult crops from this URI whenever it
     * is non-null, instead of reading a thumbnail from the result.
     */
    public static Uri TEMP_IMAGE_URI = Uri.parse("file:///sdcard/temp.jpg");

    /**
     * Folder where saveBitmap writes head.png.
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory() + "/iwala/";

    private UserEntity user;
    /**
     * Only the tag count is shown; the list itself is passed to TagEditActivity and replaced by
     * what it returns.
     */
    private ArrayList<String> tags;

    /**
     * Created on first use and reused, so later opens only reset its date.
     */
    private DatePickerDialog birthdayDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_edit);
        // user must be present because bindViews dereferences it straight away; tags may be null,
        // which leaves the label row at its default text.
        user = getIntent().getParcelableExtra("user");
        tags = getIntent().getStringArrayListExtra("tags");
        // findViews must run first because bindViews reads the row views it assigns.
        findViews();
        bindViews();
        AppCleaner.clean(getApplicationContext());
    }


    private void findViews() {
        portraitItem = findViewById(R.id.edit_portrait_item);
        nicknameItem = findViewById(R.id.edit_nickname_item);
        genderItem =  findViewById(R.id.edit_gender_item);
        birthdayItem =  findViewById(R.id.edit_birthday_item);
        bloodTypeItem = findViewById(R.id.edit_bloodtype_item);
        emotionalItem =  findViewById(R.id.edit_emotional_item);
        occupationItem =  findViewById(R.id.edit_occupation_item);
        areaItem =  findViewById(R.id.edit_area_item);
        descItem = findViewById(R.id.edit_desc_item);
        labelItem =  findViewById(R.id.edit_label_item);

        ((TextView)findViewById(R.id.center_text)).setText(R.string.str_edit);
        // The back arrow goes through the same onClick switch as the rows.
        findViewById(R.id.img_back_btn).setOnClickListener(this);
    }

    /**
     * Every row layout reuses the ids edit_label and edit_desc, so each value TextView is looked
     * up inside its own row and kept in a field for later updates from onActivityResult.
     */
    protected void bindViews() {
        ((TextView)portraitItem.findViewById(R.id.edit_label)).setText(R.string.str_portrait);
        headImage = (SimpleDraweeView) portraitItem.findViewById(R.id.user_head);
        // The large logo wins; poster is the fallback when the logo is empty.
        if (!TextUtils.isEmpty(user.getLogo_big())) {
            headImage.setImageURI(Uri.parse(user.getLogo_big()));
        } else {
            headImage.setImageURI(Uri.parse(user.getPoster()));
        }


        TextView label;
        label = (TextView) nicknameItem.findViewById(R.id.edit_label);
        nicknameText = (TextView) nicknameItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_nickname);
        if (!TextUtils.isEmpty(user.getNickname()))
            nicknameText.setText(user.getNickname());

        label = (TextView) genderItem.findViewById(R.id.edit_label);
        genderText = (TextView) genderItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_gender);
        // Gender is shown only when set, and its text comes from isMan() rather than the raw
        // value.
        if (!TextUtils.isEmpty(user.getGender()))
            genderText.setText(user.isMan() ? R.string.sex_man : R.string.sex_woman);

        label = (TextView) birthdayItem.findViewById(R.id.edit_label);
        birthdayText = (TextView) birthdayItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_birth_date);
        if (!TextUtils.isEmpty(user.getBirth_date()))
            birthdayText.setText(user.getBirth_date());

        label = (TextView) bloodTypeItem.findViewById(R.id.edit_label);
        bloodTypeText = (TextView) bloodTypeItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_blood_type);
        if (!TextUtils.isEmpty(user.getBlood_type()))
            bloodTypeText.setText(user.getBlood_type());

        label = (TextView) emotionalItem.findViewById(R.id.edit_label);
        emotionalText = (TextView) emotionalItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_emotional);
        if (!TextUtils.isEmpty(user.getEmotional()))
            emotionalText.setText(user.getEmotional());

        label = (TextView) occupationItem.findViewById(R.id.edit_label);
        occupationText = (TextView) occupationItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_occupation);
        if (!TextUtils.isEmpty(user.getOccupation()))
            occupationText.setText(user.getOccupation());

        label = (TextView) areaItem.findViewById(R.id.edit_label);
        areaText = (TextView) areaItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_area);
        if (!TextUtils.isEmpty(user.getArea()))
            areaText.setText(user.getArea());

        label = (TextView) descItem.findViewById(R.id.edit_label);
        descText = (TextView) descItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_desc);
        if (!TextUtils.isEmpty(user.getDesc()))
            descText.setText(user.getDesc());

        label = (TextView) labelItem.findViewById(R.id.edit_label);
        labelText = (TextView) labelItem.findViewById(R.id.edit_desc);
        label.setText(R.string.str_personal_label);
        // Shows the tag count with a suffix; a null or empty list leaves the layout's default
        // text.
        if (tags != null && tags.size() != 0)
            labelText.setText(String.valueOf(tags.size()) + "个");

        portraitItem.setOnClickListener(this);
        nicknameItem.setOnClickListener(this);
        genderItem.setOnClickListener(this);
        birthdayItem.setOnClickListener(this);
        bloodTypeItem.setOnClickListener(this);
        emotionalItem.setOnClickListener(this);
        occupationItem.setOnClickListener(this);
        areaItem.setOnClickListener(this);
        descItem.setOnClickListener(this);
        labelItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Most attribute rows pass their own int to startAttributeEdit, and that int doubles as
        // the request code, so onActivityResult can tell which row to refresh.
        switch (v.getId()) {
            case R.id.edit_portrait_item:
                showPortraitDialog();
                break;
            case R.id.edit_nickname_item:
                startAttributeEdit(16);
                break;
            case R.id.edit_gender_item:
                startAttributeEdit(17);
                break;
            case R.id.edit_birthday_item:
                showBirthdayPicker();
                break;
            case R.id.edit_bloodtype_item:
                startAttributeEdit(24);
                break;
            case R.id.edit_emotional_item:
                startAttributeEdit(25);
                break;
            case R.id.edit_occupation_item:
                startAttributeEdit(26);
                break;
            case R.id.edit_area_item:
                startAttributeEdit(18);
                break;
            case R.id.edit_desc_item:
                startAttributeEdit(19);
                break;
            case R.id.edit_label_item:
                startTagEdit();
                break;
            case R.id.img_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private void showPortraitDialog() {
        // Built once and reused; the listener is attached only on this first build.
        if (portraitDialog == null) {
            portraitDialog = new Dialog(this, R.style.dialog_style_bottom);
            portraitDialog.setContentView(R.layout.portrait_select_dialog);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent;
                    switch (v.getId()) {
                        case R.id.btn_one:
                            // The camera writes the full image to TEMP_IMAGE_URI, so it needs
                            // mounted external storage; otherwise a toast is shown and nothing
                            // starts. The dialog closes either way.
                            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_IMAGE_URI);
                                startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                            } else {
                                ToastUtils.show(PersonEditActivity.this, "请确认已经插入SD卡");
                            }
                            portraitDialog.dismiss();
                            break;
                        case R.id.btn_two:
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, REQUEST_PICK_IMAGE);
                            portraitDialog.dismiss();
                            break;
                        case R.id.btn_cancel:
                            portraitDialog.dismiss();
                            break;
                        default:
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

    private void showBirthdayPicker() {
        int[] date;
        // An empty birth date falls back to a fixed default year, month and day.
        if (TextUtils.isEmpty(user.getBirth_date())) {
            date = new int[] {1970, 1, 1};
        } else {
            date = parseDate(user.getBirth_date());
        }
        if (birthdayDialog == null) {
            birthdayDialog = new DatePickerDialog(this, R.style.dialog_style_bottom, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Adds one back to the zero-based month and joins the parts without zero
                    // padding, so a month of three is stored as 3 rather than 03; parseDate reads
                    // this format back. The profile is then sent at once.
                    user.setBirth_date(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    birthdayText.setText(user.getBirth_date());
                    updateUserInfo();
                }
            }, date[0], date[1] - 1, date[2]);

            try {
                // The latest selectable date is fixed and applied only when the dialog is first
                // built.
                birthdayDialog.getDatePicker().setMaxDate(new SimpleDateFormat("yyyy-MM-dd").parse("2005-12-31").getTime());
            } catch (ParseException e) {
                Logger.e("biwei", e.toString());
            }
        } else {
            // A reused dialog is reset to the current birth date, which may have changed since it
            // was built.
            birthdayDialog.updateDate(date[0], date[1] - 1, date[2]);
        }
        birthdayDialog.show();
    }

    /**
     * Splits a year-month-day string on '-' and parses the first three parts in order; fewer than
     * three parts or a non-numeric part throws.
     */
    private int[] parseDate(String birthDate) {
        String[] split = birthDate.split("-");
        int[] date = new int[3];
        for (int i = 0; i < date.length; i++) {
            date[i] = Integer.valueOf(split[i]);
        }
        return date;
    }

    @Override
    protected int getLayoutId() {
        // getLayoutId returns 0 and getTitleText returns null; the layout comes from the
        // setContentView call in onCreate.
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
    public void finish() {
        super.finish();
    }

    /**
     * The same value goes out as attribute_value and as the request code, along with the user as a
     * Parcelable; the default branch of onActivityResult reads a user back under that same key.
     */
    private void startAttributeEdit(int value) {
        Intent intent = new Intent(this, PersonalEditAttributeActivity.class);
        Bundle b = new Bundle();
        b.putInt("attribute_value", value);
        intent.putExtras(b);
        intent.putExtra("user", (Parcelable) user);
        startActivityForResult(intent, value);
    }

    /**
     * 27 is the tag editor's request code, checked directly in onActivityResult.
     */
    private void startTagEdit() {
        Intent intent = new Intent(PersonEditActivity.this, TagEditActivity.class);
        intent.putExtra("tags", tags);
        startActivityForResult(intent, 27);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pick branch checks only for missing data, not resultCode.
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            cropImage(uri);
        } else if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            // The camera was given an EXTRA_OUTPUT URI, so the full image is at that URI; the
            // thumbnail path below runs only if the URI is null, saving the 'data' bitmap to
            // head.png and cropping that file.
            if (TEMP_IMAGE_URI == null) {
                Bundle extras = data.getExtras();
                if (extras == null)
                    return;
                Bitmap bitmap = (Bitmap) extras.get("data");
                headPath = saveBitmap(bitmap);
                cropImage(Uri.parse(headPath));
            } else {
                cropImage(TEMP_IMAGE_URI);
            }
        } else if (requestCode == REQUEST_CROP_IMAGE) {// 从剪切图片返回的数据
            if (data == null) {
                return;
            }
            if (data != null) {
                // 拿到剪切数据
                headBitmap = data.getParcelableExtra("data");
                // cropImage asks for return-data, so the cropped bitmap comes back in the 'data'
                // extra; without it nothing is saved or uploaded.
                if (headBitmap == null) {
                    return;
                }
                headPath = saveBitmap(headBitmap);
                Logger.e("biwei","mSelectHeadPath is " + headPath);

                // After the upload, the callback takes the URL from Logger.url and puts it in the
                // header view, logo_big and poster, then sends the whole profile so the server
                // stores the new picture.
                ImageUtils.uploadImage(this, headPath, new ImageUtils.ImageCallback() {
                    @Override
                    public void run() {
                        super.run();
                        headImage.setImageURI(Uri.parse(Logger.url));
                        user.setLogo_big(Logger.url);
                        user.setPoster(Logger.url);
                        updateUserInfo();
                    }
                }, null, false);

            }
        } else  if (requestCode == 27) {
            if (data == null) {
                return;
            }
            if (data.getStringArrayListExtra("tags") != null) {
                tags = data.getStringArrayListExtra("tags");
                // An empty returned list shows the str_not_set_price text instead of a count.
                if (tags.size() != 0)
                    labelText.setText(String.valueOf(tags.size()) + "个");
                else
                    labelText.setText(R.string.str_not_set_price);
            }
        } else {
            // Every other code is an attribute edit; the returned user replaces the held one
            // before the row matching the request code is refreshed.
            if (data == null || data.getParcelableExtra("user") == null) {
                return;
            }
            user = data.getParcelableExtra("user");
            switch (requestCode) {
                case 16:
                    nicknameText.setText(user.getNickname());
                    break;
                case 17:
                    genderText.setText(user.isMan() ? R.string.sex_man : R.string.sex_woman);
                    break;
                case 18:
                    areaText.setText(user.getArea());
                    break;
                case 19:
                    descText.setText(user.getDesc());
                    break;
                case 24:
                    bloodTypeText.setText(user.getBlood_type());
                    break;
                case 25:
                    emotionalText.setText(user.getEmotional());
                    break;
                case 26:
                    occupationText.setText(user.getOccupation());
                    break;
                default:
                    break;
            }
        }
        // Skipped by every early return above. Otherwise the caller gets the current user and
        // tags.
        setResult(RESULT_OK, new Intent().putExtra("user", (Parcelable) user).putExtra("tags", tags));
    }

    /**
     * Sends the system crop action for the given image with a 1:1 box; the answer arrives in
     * onActivityResult under REQUEST_CROP_IMAGE.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent();
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 280);// 输出图片大小
        intent.putExtra("outputY", 280);
        // return-data makes the crop screen hand the bitmap back in the result Intent, which the
        // crop branch of onActivityResult reads.
        intent.putExtra("return-data", true);
        intent.putExtra("circleCrop", false);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * 保存bitmap到本地
     *
     * @param bitmap
     */
    public String saveBitmap(Bitmap bitmap) {
        // A null bitmap yields an empty string instead of a path.
        if (bitmap == null)
            return "";
        File f = new File(IMAGE_DIR);
        if (!f.exists()) {
            // mkdir creates only the last folder of IMAGE_DIR.
            f.mkdir();
        }
        // Every save overwrites the same head.png, so a newer picture replaces the older one.
        File saveFile = new File(IMAGE_DIR + "head.png");
        if (!saveFile.exists()) {
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(saveFile);
            // PNG is lossless and ignores the quality argument, so 100 has no effect on the
            // output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned even when creating or writing the file failed, since those errors
        // are only printed.
        return IMAGE_DIR + "head.png";
    }

    /**
     * Sends every editable field from user in one signed request, not just the one that changed.
     * The request time is the server timestamp plus the seconds since the last launch.
     */
    private void updateUserInfo() {
        String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.NICK_NAME, user.getNickname());
        // Gender goes out as 1 for a man and 2 otherwise.
        params.put(Constants.ParamKeys.SEX, user.isMan() ? "1" : "2");
        params.put(Constants.ParamKeys.AREA, user.getArea());
        params.put(Constants.ParamKeys.DESC, user.getDesc());
        params.put(Constants.ParamKeys.POSTER, user.getPoster());
        params.put(Constants.ParamKeys.BLOOD_TYPE, user.getBlood_type());
        params.put(Constants.ParamKeys.BIRTH_DATE, user.getBirth_date());
        params.put(Constants.ParamKeys.OCCUPATION, user.getOccupation());
        params.put(Constants.ParamKeys.EMOTIONAL, user.getEmotional());
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        String url = SignUtils.sign(Constants.ApiUrls.UPDATE_USER_INFO, params, ts);
        newRequest().url(url).requestCode(SAVE_RESULT).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String resultContent) {
        super.onRequestSuccess(requestCode, resultContent);
        switch (requestCode) {
            case SAVE_RESULT:
                // Only a successful profile update refreshes the activity result with the current
                // user and tags.
                setResult(RESULT_OK, new Intent().putExtra("user", (Parcelable) user).putExtra("tags", tags));
                break;
            default:
                break;
        }
    }
}
