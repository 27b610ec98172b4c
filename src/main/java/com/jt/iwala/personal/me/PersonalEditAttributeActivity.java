/*
 * Lets the user edit one profile attribute, chosen by the integer "attribute_value" extra, and
 * send the whole profile back to the server. initData reads that code and the "user" parcelable,
 * then refreshViews shows one of three panels: a text field, a single-choice list or the portrait
 * view. The title bar's save action runs saveUserInfo, which compares the panel against its
 * starting value, copies userEntity into updatedUser, writes the edited field and fires a signed
 * update request. A successful reply stores updatedUser in the application's UserInfo and posts a
 * UserInfoEvent. For portraits, an upload signature is fetched first, and a picked or captured
 * image is cropped and uploaded so that save can send the resulting URL.
 */
package com.jt.iwala.personal.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.f1llib.requestdata.FProtocol;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.event.user.UserInfoEvent;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.ui.view.PhotoPicker;
import com.jt.iwala.util.SignUtils;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener so the clear button and the portrait view share one onClick, which
 * dispatches on the view id.
 */
public class PersonalEditAttributeActivity extends BaseActivity  implements View.OnClickListener{

    private static final String TAG = PersonalEditAttributeActivity.class.getSimpleName();
    /**
     * Used twice: as the EditText length filter and again as the limit in checkNickname. The area
     * filter is the literal 10, and occupation gets no filter from this class.
     */
    private static final int NICKNAME_MAX_LENGTH = 16;
    private static final int DESC_MAX_LENGTH = 32;
    /**
     * These codes tell the replies apart in onRequestSuccess and onRequestFailed, so they must
     * stay distinct.
     */
    private static final int REQUEST_UPDATE_USER = 32;
    private static final int REQUEST_USER_INFO = 33;
    private static final int REQUEST_UPLOAD_SIGN = 34;

    /**
     * -1 when the extra key is missing, and the field default 0 when the intent has no extras.
     * Both fall to the default branch of refreshViews, so no panel is shown.
     */
    private int attributeType;
    private RelativeLayout editLayout;
    private LinearLayout portraitLayout;
    private RelativeLayout listLayout;
    private ListView optionListView;
    private EditText editText;
    private LinearLayout cleanLayout;
    private SimpleDraweeView portraitView;
    private PhotoPicker photoPicker;
    private View rootLayout;
    private Bitmap headBitmap;
    private UserEntity userEntity;
    /**
     * Stays null until saveUserInfo gets past isChanged. finish returns it as the "user" result
     * extra, so an unchanged close hands back null.
     */
    private UserEntity updatedUser;
    /**
     * The text-panel value at entry. isChanged compares the current EditText contents against it.
     */
    private String originalValue;
    /**
     * Starts as the current poster URL and is replaced by the upload result. Save writes it to
     * logo, poster and logo_big.
     */
    private String posterUrl;
    private boolean hasEdited = false;
    /**
     * Set only by a successful upload. It is the only change signal isChanged uses for the
     * portrait panel.
     */
    private boolean portraitChanged = false;
    /**
     * Local file holding the last saved bitmap. It is deleted after a successful profile update.
     */
    private String selectHeadPath;
    /**
     * Positions in options. Both are -1 when the stored value is not in the list.
     */
    private int selectedIndex;
    private int originalIndex;
    /**
     * Null until the REQUEST_UPLOAD_SIGN reply arrives. uploadImage does nothing while it is
     * empty.
     */
    private String uploadSign = null;
    PhotoUploadTask uploadTask = null;
    /**
     * Upload callbacks post through this handler because they touch views, which must happen on
     * the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    UploadManager uploadManager = null;
    List<String> options;

    @Override
    protected int getLayoutId() {
        return R.layout.personal_edit_attribute_activity;
    }

    @Override
    protected String getTitleText() {
        String strTitle = "";
        // Reads the extra directly rather than attributeType. Codes 20–22 share the portrait
        // title. 23 and 27 get titles, but refreshViews shows no panel for them.
        switch (getIntent().getIntExtra("attribute_value", -1)) {
            case 16:
                strTitle = getString(R.string.personal_attribute_nickname);
                break;
            case 17:
                strTitle = getString(R.string.personal_attribute_sex);
                break;
            case 18:
                strTitle = getString(R.string.personal_attribute_area);
                break;
            case 19:
                strTitle = getString(R.string.personal_attribute_desc);
                break;
            case 20:
            case 21:
            case 22:
                strTitle = getString(R.string.personal_attribute_portrait);
                break;
            case 23:
                strTitle = getString(R.string.personal_attribute_constellation);
                break;
            case 24:
                strTitle = getString(R.string.personal_attribute_bloodtype);
                break;
            case 25:
                strTitle = getString(R.string.personal_attribute_emotional);
                break;
            case 26:
                strTitle = getString(R.string.personal_attribute_occupation);
                break;
            case 27:
                strTitle = getString(R.string.personal_attribute_label);
                break;
        }
        return strTitle;
    }

    @Override
    protected void initViews(View container) {
        rootLayout = findViewById(R.id.personal_attribute_root_layout);
        editLayout = (RelativeLayout) findViewById(R.id.personal_attribute_edit_layout);
        portraitLayout = (LinearLayout) findViewById(R.id.personal_attribute_portrait_layout);
        listLayout = (RelativeLayout) findViewById(R.id.personal_attribute_list_layout);
        optionListView = (ListView) findViewById(R.id.list);
        editText = (EditText) findViewById(R.id.personal_edit_attribute_nickname);
        cleanLayout = (LinearLayout) findViewById(R.id.personal_edit_attribute_clean);
        portraitView = (SimpleDraweeView) findViewById(R.id.person_attribute_portrait);
        cleanLayout.setOnClickListener(this);
        portraitView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Both the type and the user must be set before refreshViews, which dereferences
        // userEntity in every panel case.
        if (getIntent() != null && getIntent().getExtras() != null) {
            attributeType = getIntent().getExtras().getInt("attribute_value", -1);
        }
        userEntity = getIntent().getParcelableExtra("user");
        refreshViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // uploadManager is created only in initPortrait, so it is null for non-portrait
        // attributes. A pending task is cancelled by id before the manager is closed.
        if (uploadManager != null) {
            if (uploadTask != null) {
                uploadManager.cancel(uploadTask.getTaskId());
            }
            uploadManager.close();
        }
    }

    /**
     * 显示编辑布局
     *
     * @param layout
     *            指定的试图布局
     */
    private void showLayout(View layout) {
        // Hides all three panels first so that exactly one is visible. isChanged decides which
        // comparison applies from these visibilities.
        editLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        portraitLayout.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
    }

    private void initPortrait() {
        // 22 opens the gallery with request code 3. 21 opens the camera, writing to
        // PhotoPicker.photoUri, with code 4. 20 only shows the current portrait. Both requests end
        // in a crop in onActivityResult.
        if (attributeType == 22) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 3);
        } else if (attributeType == 21) {
            // The camera path requires mounted external storage. Otherwise it only shows a toast
            // and launches nothing.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoPicker.photoUri);
                startActivityForResult(intent, 4);
            } else {
                ToastUtils.show(this, "请确认已经插入SD卡");
            }
        }
        String poster = userEntity.getPoster();
        // Seeding posterUrl means a save without a new upload sends the existing poster back
        // unchanged.
        posterUrl = userEntity.getPoster();
        if (!TextUtils.isEmpty(poster)) {
            portraitView.setImageURI(Uri.parse(poster));
        }
        getRightTitleView().setText(R.string.str_save);
        getRightTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });
        // Created here so that onActivityResult can use it when the pick or capture result returns
        // later.
        photoPicker = new PhotoPicker(PersonalEditAttributeActivity.this);
        // 请求上传签名，时间戳按服务器时间校正
        String file_id = "" + System.currentTimeMillis() / 1000;
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + ((System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime()));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("guid", DeviceUtils.getGuid());
        params.put("type", "upload");
        params.put("file_id", file_id);
        // Signs a GET over the URL template and params. The formatted URL must supply file_id,
        // guid, timestamp and signature in the template's placeholder order.
        String signUrl = SignUtils.sign("GET", Constants.ApiUrls.UPLOAD_SIGN_URL, params, timestamp);
        newRequest().url(String.format(Constants.ApiUrls.UPLOAD_SIGN_URL, file_id, DeviceUtils.getGuid(), timestamp, signUrl)).requestCode(REQUEST_UPLOAD_SIGN).build().execute();
        // Creates a new photo upload manager on each initPortrait call. onDestroy cancels its task
        // and closes it.
        uploadManager= new UploadManager(this, "YOUR_APP_ID",Const.FileType.Photo, "qcloudphoto");
    }

    @Override
    public void onRequestSuccess(int flag, String data) {

        switch (flag) {
            case REQUEST_UPDATE_USER:
                // Replaces the user inside the shared UserInfo with the confirmed copy, publishes
                // it on the default EventBus, deletes the temporary image file and closes the
                // screen.
                UserInfo userInfo = HeydoApplication.instance.getUserInfo();
                userInfo.setUser(updatedUser);
                HeydoApplication.instance.setUserInfo(userInfo);
                EventBus.getDefault().post(new UserInfoEvent(userInfo));
                deleteSelectedImage();
                finish();
                break;
            case REQUEST_USER_INFO:
                dismissLoading();
                // An unsuccessful parse keeps the previous userEntity, but the views are redrawn
                // either way.
                UserEntity user = ResponseParser.parseUserEntity(data);
                if (user.isSucc()) {
                    userEntity = user;
                }
                refreshViews();
                break;
            case REQUEST_UPLOAD_SIGN:
                // Stores the signature for uploadImage. A crop finished before this arrives is not
                // uploaded.
                uploadSign = ResponseParser.parseUploadSign(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int flag, FProtocol.NetDataProtocol.ResponseStatus status, String error) {
        // An update failure shows a toast and closes; finish still returns updatedUser as the
        // result extra. A signature request failure has no branch, so uploadSign stays null.
        switch (flag) {
            case REQUEST_UPDATE_USER:
                ToastUtils.show(this,R.string.update_uer_info_fail);
                finish();
                break;
            case REQUEST_USER_INFO:
                dismissLoading();
                refreshViews();
                break;
        }
    }

    /**
     * 根据传入的字段index 显示对应的布局
     *
     */
    protected void refreshViews() {
        // Passes the attribute code on so that initEditData and initListData can choose the length
        // filter or option set. The portrait codes also start the pick or capture flow.
        switch (attributeType) {
            case 16:
                showLayout(editLayout);
                initEditData(userEntity.getNickname(), 16);
                break;
            case 17:
                showLayout(listLayout);
                // Sex is passed as the resource text. initListData looks it up in its own literal
                // list, so a resource string that differs from the list entries yields index -1
                // and no checked row.
                initListData(userEntity.isMan() ? getString(R.string.sex_man) : getString(R.string.sex_woman), 17);
                break;
            case 18:
                showLayout(editLayout);
                initEditData(userEntity.getArea(), 18);
                break;
            case 19:
                showLayout(editLayout);
                initEditData(userEntity.getDesc(), 19);
                break;
            case 20:
            case 21:
            case 22:
                showLayout(portraitLayout);
                initPortrait();
                break;
            case 24:
                showLayout(listLayout);
                initListData(userEntity.getBlood_type(), 24);
                break;
            case 25:
                showLayout(listLayout);
                initListData(userEntity.getEmotional(), 25);
                break;
            case 26:
                showLayout(editLayout);
                initEditData(userEntity.getOccupation(), 26);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化edittext布局的数据
     *
     */
    private void initEditData(String value, int attribute) {
        // Each panel initializer wires the right title view as the save button.
        getRightTitleView().setText(R.string.str_save);
        getRightTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });

        // Nickname is limited to 16 characters, area to 10 and description to 32. Code 26 sets no
        // filter, so the EditText keeps any filters it already has.
        switch (attribute) {
            case 16:
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(NICKNAME_MAX_LENGTH) });
                break;
            case 18:
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
                break;
            case 19:
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(DESC_MAX_LENGTH) });
                break;
        }

        originalValue = value;
        if (editText != null) {

            editText.setText(value);
            // Puts the cursor after the last character. An empty value hides the clear button. A
            // non-empty value leaves the button as the layout set it, because the watcher is added
            // after setText.
            if (!TextUtils.isEmpty(value)) {//保证弹出时光标在编辑字符的末尾
                editText.setSelection(value.length());
            } else {
                showCleanButton(false);
            }
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            // Opens the soft keyboard 200 ms later, from the Timer's background thread rather than
            // the main thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    DeviceUtils.showSoftInput(PersonalEditAttributeActivity.this, editText);
                }
            }, 200);
            // Shows the clear button only while the field has text. Each call to initEditData adds
            // another watcher.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    showCleanButton(s.length() > 0);
                }

            });
        }
    }

    /**
     * 初始化ListView的数据
     * 初始化情感，血型，性别数据源
     */
    private void initListData(String dataTag, int index) {
        getRightTitleView().setText(R.string.str_save);
        getRightTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });

        // Each case fills options and sets both selectedIndex and originalIndex to the current
        // value's position. For example, blood type "AB" gives 3, and an unknown value gives -1
        // with no row checked.
        switch (index) {
            case 17: {
                options = Arrays.asList("男", "女");
                OptionAdapter adapter = new OptionAdapter(this, options);
                originalIndex = selectedIndex = options.indexOf(dataTag);
                adapter.setSelectedPosition(selectedIndex);
                optionListView.setAdapter(adapter);
                break;
            }
            case 24: {
                options = Arrays.asList("未知", "A", "B", "AB", "O");
                OptionAdapter adapter = new OptionAdapter(this, options);
                originalIndex = selectedIndex = options.indexOf(dataTag);
                adapter.setSelectedPosition(selectedIndex);
                optionListView.setAdapter(adapter);
                break;
            }
            case 25: {
                options = Arrays.asList("保密", "单身", "恋爱中", "已婚");
                OptionAdapter adapter = new OptionAdapter(this, options);
                originalIndex = selectedIndex = options.indexOf(dataTag);
                adapter.setSelectedPosition(selectedIndex);
                optionListView.setAdapter(adapter);
                break;
            }
        }
        // A click moves the check mark and records the position. isChanged compares it with
        // originalIndex.
        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //右边显示对勾
                ((OptionAdapter) optionListView.getAdapter()).setSelectedPosition(position);
                selectedIndex = position;
            }
        });
    }

    private void clearEditText() {
        if (editText != null) {
            // setText("") also fires the text watcher, which hides the button as well.
            editText.setText("");
            cleanLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 是否显示清楚按钮
     *
     */
    private void showCleanButton(boolean isShow) {
        if (cleanLayout != null) {
            cleanLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private void saveUserInfo() {
        // Checks the network first, then whether anything changed. An unchanged panel closes
        // without a request.
        if (!checkNetwork()) {
            return;
        }
        Logger.e("jdoe", "is change " + isChanged());
        if (!isChanged()) {
            finish();
            return;//如果没改过东西就退出
        }
        // Edits go into a clone, so userEntity keeps the server state until a reply confirms the
        // update.
        updatedUser = (UserEntity) userEntity.clone();
        if (userEntity.get_uid().equals("-1")) {

        }
        switch (attributeType) {
            case 16:
                // An invalid nickname aborts the save after checkNickname has shown its toast,
                // without closing the screen.
                if (checkNickname()) {
                    updatedUser.setNickname(editText.getText().toString());
                } else {
                    return;//昵称不合法，立即返回
                }
                break;
            case 17:
                // When no sex row matched and none was clicked, the clone keeps its existing sex.
                if (selectedIndex != -1) {//只有改变了或者有值时，才设置这个值
                    updatedUser.setSexIsMan(selectedIndex == 0);
                }
                break;
            case 18:
                // An emptied area, description or occupation is sent as a single space rather than
                // an empty string.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    updatedUser.setArea(" ");
                } else {
                    updatedUser.setArea(editText.getText().toString());
                }
                break;
            case 19:
                if (checkDesc()) {
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        updatedUser.setDesc(" ");
                    } else {
                        updatedUser.setDesc(editText.getText().toString());
                    }
                } else {
                    return;
                }
                break;
            case 24:
                // With no selection, blood type and emotional status are sent as an empty string.
                updatedUser.setBlood_type(selectedIndex == -1 ? "" : options.get(selectedIndex));
                break;
            case 25:
                updatedUser.setEmotional(selectedIndex == -1 ? "" : options.get(selectedIndex));
                break;
            case 26:
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    updatedUser.setOccupation(" ");
                } else {
                    updatedUser.setOccupation(editText.getText().toString());
                }
                break;
            case 20:
            case 21:
            case 22:
                updatedUser.setLogo(posterUrl);
                updatedUser.setPoster(posterUrl);
            updatedUser.setLogo_big(posterUrl);
            break;
        default:
            break;
        }
        // 按服务器时间校正的时间戳
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + ((System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime()));

        HashMap<String, String> params = new HashMap<String, String>();
        // Every profile field is sent, not just the edited one, so the request carries the full
        // cloned profile. Sex is encoded as "1" for man and "2" otherwise.
        params.put(Constants.ParamKeys.PERSONAL_NICKNAME, updatedUser.getNickname());
        params.put(Constants.ParamKeys.PERSONAL_SEX, updatedUser.isMan() ? "1" : "2");
        params.put(Constants.ParamKeys.PERSONAL_AREA, updatedUser.getArea());
        params.put(Constants.ParamKeys.PERSONAL_DESC, updatedUser.getDesc());
        params.put(Constants.ParamKeys.PERSONAL_LOGO, updatedUser.getPoster());
        params.put(Constants.ParamKeys.PERSONAL_BLOOD_TYPE, updatedUser.getBlood_type());
        params.put(Constants.ParamKeys.PERSONAL_BIRTHDATE, updatedUser.getBirth_date());
        params.put(Constants.ParamKeys.PERSONAL_OCCUPATION, updatedUser.getOccupation());
        params.put(Constants.ParamKeys.PERSONAL_EMOTIONAL, updatedUser.getEmotional());
        params.put(Constants.ParamKeys.PERSONAL_DEVICE, DeviceUtils.getGuid());
        // This overload's return value is used directly as the request URL, unlike the GET signing
        // in initPortrait, which returns a signature to format into the template.
        String signUrl = SignUtils.sign(Constants.ApiUrls.UPDATE_USER_URL, params, timestamp);
        newRequest().url(signUrl).requestCode(REQUEST_UPDATE_USER).build().execute();
    }

    /**
     * 检查网络
     *
     */
    private boolean checkNetwork() {
        boolean isAvailable = NetworkUtils.isNetworkAvailable(this);
        if (!isAvailable) {
            ToastUtils.show(this, R.string.str_no_network);
        }
        return isAvailable;
    }

    /**
     * 判断昵称是否为空或过长
     *
     */
    private boolean checkNickname() {

        if (editText != null) {
            String nickname = editText.getText().toString();
            // Rejects empty and whitespace-only names, such as "  ". The length check repeats the
            // input filter's limit. It returns false when there is no EditText.
            if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(nickname.trim())) {
                ToastUtils.show(this,R.string.personal_nickname_empty);
                return false;
            } else if (nickname.length() > NICKNAME_MAX_LENGTH) {
                ToastUtils.show(this, getString(R.string.personal_nickname_too_long, NICKNAME_MAX_LENGTH));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 判断Desc是否过长
     *
     */
    private boolean checkDesc() {
        if (editText != null) {
            String desc = editText.getText().toString();
            // An empty description passes. Only text longer than 32 characters is rejected.
            if (desc.length() > DESC_MAX_LENGTH) {
                ToastUtils.show(this, getString(R.string.personal_desc_too_long, DESC_MAX_LENGTH));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 判断用户是否有更改值
     *
     */
    private boolean isChanged() {
        if (userEntity == null) {
            return false;
        }
        boolean changeDataFlag = false;
        if (editText != null && editText.getVisibility() == View.VISIBLE) {
            String content = editText.getText().toString();
            // Counts as unchanged when the original is non-empty and equal to the content, or when
            // both are empty. For example, null and "" is unchanged, "a" and "a" is unchanged, and
            // "" and "b" is changed.
            changeDataFlag = !(!TextUtils.isEmpty(originalValue) && originalValue.equals(content) || TextUtils.isEmpty(originalValue) && TextUtils.isEmpty(content));
        }
        // Later checks overwrite earlier ones, so the list and portrait results win. getVisibility
        // reports only the EditText's own flag, not its hidden parent's.
        if (listLayout != null && listLayout.getVisibility() == View.VISIBLE) {
            changeDataFlag = originalIndex != selectedIndex;
        }
        if (portraitLayout != null && portraitLayout.getVisibility() == View.VISIBLE) {
            changeDataFlag = portraitChanged;
        }
        return changeDataFlag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_attribute_portrait:
                onPortraitClick();
                break;
            case R.id.personal_edit_attribute_clean:
                clearEditText();
                break;
        }

    }

    private void onPortraitClick() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("jdoe", "onActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: the returned URI is cropped whenever data is present, regardless of
        // resultCode.
        if (requestCode == 3) {
            if (data != null) {
                Uri image = data.getData();
                photoPicker.startCrop(image);
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            Uri photoUri = PhotoPicker.photoUri;
            // Without the shared output URI, the camera's thumbnail bitmap from the "data" extra
            // is saved to a file and that file is cropped.
            if (photoUri == null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap photo = (Bitmap) extras.get("data");
                    selectHeadPath = photoPicker.saveBitmap(photo);
                    photoPicker.startCrop(Uri.parse(selectHeadPath));
                }
            } else {
                photoPicker.startCrop(photoUri);
            }
        } else if (requestCode == PhotoPicker.REQUEST_CROP) {
            if (data != null) {
//				上传头像
                if (data != null) {
                    headBitmap = data.getParcelableExtra("data");
                    if (headBitmap != null) {
                        //选择图片后更新头像，上传时使用
                        selectHeadPath = photoPicker.saveBitmap(headBitmap);
                        portraitView.setImageURI(Uri.parse("file://" + selectHeadPath));
                        Logger.e("jdoe", "mSelectHeadPath is " + selectHeadPath);
                        //上传
                        uploadHead(selectHeadPath);
                    }
                }
            }
        }

    }

    /**
     * 删除不必要的图片，可能是裁剪图片
     *
     */
    private void deleteSelectedImage() {
        // Only the most recently saved file is deleted. Earlier intermediate files keep their
        // paths no longer.
        if (!TextUtils.isEmpty(selectHeadPath)) {//如果用户没有选择图片，mSelectHeadPath不存在
            File file = new File(selectHeadPath);
            file.delete();
        }
    }

    private void log(String str) {
        Logger.d("asmith---", str);
    }

    /**
     * 检查文件和token 开始上传
     *
     */
    private void uploadHead(String path) {
        log("uploadHead mFilePath= " + path);
        // An empty path only shows a toast.
        if (TextUtils.isEmpty(path)) {
            ToastUtils.show(this, "请先选择文件");
        } else {
            uploadImage(path);
        }
    }


    /**
     * 上传图片
     *
     */
    private void uploadImage(String path) {
        // Without a signature the method returns silently, with no loading indicator and no toast.
        if (!TextUtils.isEmpty(uploadSign)) {
            log("upLoadImg mFilePath " + path);
            showLoading(true);
            uploadTask = new PhotoUploadTask(path, new IUploadTaskListener() {
                @Override
                public void onUploadSucceed(final FileInfo result) {
                    log("upload succeed: " + result.url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the portrait as changed and keeps the returned URL for
                            // saveUserInfo. The preview switches to the remote image when a URL is
                            // present.
                            portraitChanged = true;
                            posterUrl = result.url;
                            dismissLoading();
                            if (result.url != null) {

                                portraitView.setImageURI(Uri.parse(result.url));
                            }
                        }
                    });

                }

                @Override
                public void onUploadStateChange(ITask.TaskState state) {
                }

                @Override
                public void onUploadProgress(long totalSize, long sendSize) {
                }

                @Override
                public void onUploadFailed(int errorCode, String errorMsg) {
                    Logger.e("jdoe", "errorcode is " + errorCode);
                    Logger.e("jdoe", "error message is " + errorMsg);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure restores the old poster in the view. posterUrl and
                            // portraitChanged keep their previous values.
                            dismissLoading();
                            ToastUtils.show(PersonalEditAttributeActivity.this, "上传结果:失败!");
                            if (userEntity.getPoster() != null)
                                portraitView.setImageURI(Uri.parse(userEntity.getPoster()));
                        }
                    });
                }
            });
            //set bucket name
            uploadTask.setBucket("hdlive");
            // The task is authorized with the signature fetched in initPortrait and handed to the
            // manager to run.
            uploadTask.setAuth(uploadSign);
            uploadManager.upload(uploadTask);
        }

    }

    @Override
    public void finish() {
        // Every close, including save, failure and no-change, reports RESULT_CANCELED with
        // updatedUser attached.
        setResult(RESULT_CANCELED, new Intent().putExtra("user", (Parcelable) updatedUser));
        super.finish();
    }

    static class OptionAdapter extends com.f1llib.adapter.BaseListAdapter<String> {
        /**
         * -1 means no row shows a check mark.
         */
        private int selectedPosition = -1;

        public OptionAdapter(Context context, List<String> dataset) {
            super(context, dataset);
        }

        @Override
        protected int getItemLayoutId(int position) {
            return R.layout.edit_option_item;
        }

        @Override
        protected void bindView(View view, int position) {
            View check = com.f1llib.adapter.ViewHolder.get(view,R.id.option_edit_selection);
            TextView textView = (TextView) com.f1llib.adapter.ViewHolder.get(view,R.id.option_edit_text);

            // INVISIBLE rather than GONE keeps every row's layout the same whether or not it is
            // checked.
            check.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
            textView.setText(getItem(position));
        }

        /**
         * notifyDataSetChanged redraws the rows so the check mark moves.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }
}
