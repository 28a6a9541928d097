/*
 * Displays the user's profile and edits it field by field. init binds each row to onClick, builds
 * a gender picker, a birthday picker limited to 1900 through the current year, and a photo-source
 * dialog, then fills the views from the UserInfo in the intent, or from an empty one. Gender and
 * birthday are saved here through save, which sends a one-field JSON object to set_userinfo; the
 * text fields and the area are handed to EditUserInfoActivity with a "from" code. An
 * ImageUploadEvent supplies a new avatar URL, which is saved the same way. An ok reply posts
 * UserInfoChangeEvent, which this activity also receives, so the screen is refilled; EventBus
 * registration lasts from onCreate to onDestroy.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.callback.OptionCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.OptionDialog;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.common.ImagePickerActivity;
import com.evrovan.medicinelib.dialog.DateTimePicker;
import com.evrovan.medicinelib.dialog.OptionsPicker;
import com.evrovan.medicinelib.message.ImageUploadEvent;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserInfoActivity extends CommonActivity implements View.OnClickListener,
        ResponseCallBack, OptionCallback {
    /**
     * The same key carries the UserInfo extra into this screen and into EditUserInfoActivity.
     */
    public static final String USERINFO = "userInfo";

    private View mBack;

    private View mHeadBtn, mNickBtn, mStatusBtn, mGenderBtn, mAgeBtn, mAreaBtn, mHospitalBtn, mSpecializeBtn;
    private NetWorkImageView mHeadIcon;
    private TextView mNickName, mStatus, mGender, mAge, mArea, mHospital, mSpecialize;

    private UserInfo userInfo;
    /**
     * Filled once by the static block and shared by all instances. The values "1" (male) and "0"
     * (female) are parsed to int in setGender.
     */
    private static ArrayList<OptionsPicker.Option> genderOptions = new ArrayList<>();

    /**
     * dateFormat is the stored and sent form, such as "19900305"; showFormat is only for display.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat showFormat;
    private DateTimePicker dateTimePicker;
    private OptionsPicker genderPicker;
    private OptionDialog<String> optionDialog;

    /**
     * The current save request; save marks the previous one stopped before replacing it.
     */
    private AsyncNetWorkTask task;

    static {
        genderOptions.add(new OptionsPicker.Option("男", "1"));
        genderOptions.add(new OptionsPicker.Option("女", "0"));
    }

    private SharedPreferences mPreferences;

    /**
     * Set by the ImageUploadEvent handler and never cleared. Any later ok reply, such as one for a
     * gender save, applies the same URL again.
     */
    private String headUrl;
    private static final String PAGE_NAME = "编辑资料";
    private static final String PAGE = "UserInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        init();
        // Registration comes after init, so any delivered event finds the views and the model in
        // place.
        EventBus.getDefault().register(this);

    }

    private void init() {
        mBack = findViewById(R.id.back);
        if (null != mBack) mBack.setOnClickListener(this);
        // The preferences file is named by AppConfig.UID; the avatar URL is stored there under
        // "head_url".
        mPreferences = getSharedPreferences(AppConfig.UID, MODE_PRIVATE);
        mHeadBtn = findViewById(R.id.head_container);
        mHeadBtn.setOnClickListener(this);
        mNickBtn = findViewById(R.id.nick_container);
        mNickBtn.setOnClickListener(this);
        mStatusBtn = findViewById(R.id.status_container);
        mStatusBtn.setOnClickListener(this);
        mGenderBtn = findViewById(R.id.gender_container);
        mGenderBtn.setOnClickListener(this);
        mAgeBtn = findViewById(R.id.birthday_container);
        mAgeBtn.setOnClickListener(this);
        mAreaBtn = findViewById(R.id.area_container);
        mAreaBtn.setOnClickListener(this);
        mHospitalBtn = findViewById(R.id.hospital_container);
        mHospitalBtn.setOnClickListener(this);
        mSpecializeBtn = findViewById(R.id.specialize_container);
        mSpecializeBtn.setOnClickListener(this);

        mHeadIcon = (NetWorkImageView) findViewById(R.id.head_icon);
        mHeadIcon.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
        mNickName = (TextView) findViewById(R.id.nickname);
        mStatus = (TextView) findViewById(R.id.status);
        mGender = (TextView) findViewById(R.id.gender);
        mAge = (TextView) findViewById(R.id.birthday);
        mArea = (TextView) findViewById(R.id.area);
        mHospital = (TextView) findViewById(R.id.hospital);
        mSpecialize = (TextView) findViewById(R.id.specialize);
        // A missing extra becomes an empty UserInfo, so later getters and setters always have an
        // object to work on.
        userInfo = (UserInfo) getIntent().getSerializableExtra(USERINFO);
        if (null == userInfo) {
            userInfo = new UserInfo();
        }
        genderPicker = new OptionsPicker(this, "性别", genderOptions, new OptionsPicker.OnOptionSelectListener() {
            @Override
            public void onOptionSelect(OptionsPicker.Option option) {
                setGender(option);
            }
        });
        genderPicker.setFocusable(true);
        // Recolors the picker's cancel and submit buttons.
        decorateOptionsPopupWindow(genderPicker);

        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        showFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        dateTimePicker = new DateTimePicker(this, TimePopupWindow.Type.YEAR_MONTH_DAY,
                new TimePopupWindow.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date) {
                        setDate(date);
                    }
                });
        dateTimePicker.setRange(1900, Calendar.getInstance().get(Calendar.YEAR));
        dateTimePicker.setFocusable(true);
        decorateTimePopupWindow(dateTimePicker);

        // Index 0 is the camera and index 1 is the album; onOptionSelected maps them to picker
        // types.
        optionDialog = new OptionDialog<>(this, this, new String[]{"拍照","从手机相册选择"});
        fillUserInfo(userInfo);
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        } else if (v == mGenderBtn) {
            // The current sex is passed as text, for example "1", so it can match an option value.
            genderPicker.showAtLocation(v, Gravity.BOTTOM, 0, 0, String.valueOf(userInfo.getSex()));
            UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "gender", "性别", "", "", null);
        } else if (v == mAgeBtn) {
            if (null != userInfo) {
                Date date = new Date();
                try {
                    // A null or malformed birthday throws, the exception is caught, and the picker
                    // opens on today's date.
                    date = dateFormat.parse(userInfo.getBirthday());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dateTimePicker.showAtLocation(v, Gravity.BOTTOM, 0, 0, date);
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "birthday", "生日", "", "", null);
            }
        } else if (v == mAreaBtn) {
            UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "location", "地区", "", "", null);
            // The area row opens the edit screen at the PROVINCE step instead of going through the
            // generic branch below.
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            intent.putExtra("from", EditUserInfoActivity.PROVINCE);
            intent.putExtra(USERINFO, userInfo);
            startActivity(intent);
        } else if (v == mHeadBtn) {
            UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "head_icon", "头像", "", "", null);
            optionDialog.show();
        } else {
            // "from" tells the edit screen which field is being edited
            int from = EditUserInfoActivity.NORMAL;
            // Any view not matched here keeps the NORMAL code.
            if (v == mHospitalBtn) {
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "hospital", "医院", "", "", null);
                from = EditUserInfoActivity.HOSPITAL;
            } else if (v == mStatusBtn) {
                from = EditUserInfoActivity.IDENTITY;
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "identity", "身份", "", "", null);
            } else if (v == mSpecializeBtn) {
                from = EditUserInfoActivity.MAJOR;
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "major", "专攻", "", "", null);
            } else if (v == mNickBtn) {
                from = EditUserInfoActivity.NICKNAME;
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "nickname", "昵称", "", "", null);
            }
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            intent.putExtra("from", from);
            intent.putExtra(USERINFO, userInfo);
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // An ok reply applies an uploaded headUrl to the model and the icon, then posts the
        // updated userInfo. This activity is registered too, so it receives its own event and
        // refills the screen.
        String code = DefaultGsonUtil.getAsString((JsonObject) data, "code", null);
        if ("ok".equals(code)) {
            if (headUrl != null) {
                userInfo.setHeadurl(headUrl);
                mHeadIcon.setUrl(headUrl);
            }
            EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
        }
    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        // Failures only show a toast. Changes already applied by setGender or setDate to the model
        // and the views stay in place.
        Toast.makeText(this, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces the model with the one carried by the event and refills every view; this also runs
     * for the event posted by onSuccess.
     */
    public void onEventMainThread(UserInfoChangeEvent event) {
        userInfo = event.getUserInfo();
        fillUserInfo(userInfo);
    }

    public void onEventMainThread(ImageUploadEvent event) {
        ArrayList<String> urls = event.getUrls();
        // Empty results are ignored, and only the first URL is used.
        if (urls == null || urls.size() == 0)
            return;
        String url = urls.get(0);
        if (url == null || !url.startsWith("http://"))
            return;
        headUrl = url;
        // commit writes the preference synchronously before the save request starts.
        mPreferences.edit().putString("head_url", url).commit();
        JsonObject content = new JsonObject();
        content.addProperty("headurl", headUrl);
        save(content.toString());
    }

    private void fillUserInfo(UserInfo userInfo) {
        // An empty head URL leaves whatever image the icon already shows.
        if (null != userInfo.getHeadurl() && userInfo.getHeadurl().length() > 0) {
            mHeadIcon.setUrl(userInfo.getHeadurl());
        }
        if (null != userInfo.getNickname() && userInfo.getNickname().length() > 0) {
            mNickName.setText(userInfo.getNickname());
        } else {
            // An empty nickname shows a fixed placeholder name.
            mNickName.setText("无名氏");
        }

        mStatus.setText(userInfo.getIdentity());
        // A sex of -1 means unset and leaves the gender text as it was; 0 shows female, and any
        // other value shows male.
        if (userInfo.getSex() != -1) {
            mGender.setText(userInfo.getSex() == 0 ? "女" : "男");
        }

        try {
            // A birthday that fails to parse is caught, and the previous text stays.
            if (null != userInfo.getBirthday() && userInfo.getBirthday().length() > 0) {
                Date date = dateFormat.parse(userInfo.getBirthday());
                mAge.setText(showFormat.format(date));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setArea(userInfo);

        mHospital.setText(userInfo.getHospital());
        mSpecialize.setText(userInfo.getMajor());
    }

    /**
     * Shows the most specific non-empty level: city before province before country. For example,
     * country and province set with an empty city shows the province, and all three empty shows
     * "".
     */
    private void setArea(UserInfo userInfo) {
        String area = "";
        if (null != userInfo.getCountry() && userInfo.getCountry().length() > 0) {
            area = userInfo.getCountry();
        }
        if (null != userInfo.getProvince() && userInfo.getProvince().length() > 0) {
            area = userInfo.getProvince();
        }
        if (null != userInfo.getCity() && userInfo.getCity().length() > 0) {
            area = userInfo.getCity();
        }
        mArea.setText(area);
    }

    private void setGender(OptionsPicker.Option option) {
        // A null selection clears sex to -1, without saving or updating the view.
        if (null == option) {
            userInfo.setSex(-1);
        } else {
            mGender.setText(option.name);
            userInfo.setSex(Integer.parseInt(option.value));
            JsonObject content = new JsonObject();
            content.addProperty("sex", userInfo.getSex());
            save(content.toString());
        }
    }

    private void setDate(Date date) {
        Date now = new Date();
        // A date equal to now is accepted. A future date is rejected with a toast, and nothing
        // changes.
        if (!date.after(now)) {
            // For example, 5 March 1990 becomes "19900305" for the server and "1990年03月05日" for
            // display.
            String birthday = dateFormat.format(date);
            mAge.setText(showFormat.format(date));
            userInfo.setBirthday(birthday);
            JsonObject content = new JsonObject();
            content.addProperty("birthday", birthday);
            save(content.toString());
        } else {
            Toast.makeText(this, "请选择正确的日期", Toast.LENGTH_SHORT).show();
        }
    }

    private void save(String content) {
        // Each save starts a new request, so quick successive edits leave only the newest one
        // tracked in task.
        if (task != null) task.setStopped(true);
        try {
            task = new AsyncNetWorkTask(
                    new MedicalRecordResponseCallback(this),
                    AppUtil.getTcmUrl("set_userinfo", "&content="
                            + URLEncoder.encode(content, "utf-8")));
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both picker types use the same button ids, btnCancel and btnSubmit, so one routine recolors
     * either.
     */
    private void decorate(View parentView) {
        Button btnCancel = (Button) parentView.findViewById(R.id.btnCancel);
        int bgFontColor = getResources().getColor(R.color.corlorBaseFont);
        btnCancel.setTextColor(bgFontColor);
        Button btnSubmit = (Button) parentView.findViewById(R.id.btnSubmit);
        btnSubmit.setTextColor(bgFontColor);
    }

    private void decorateTimePopupWindow(TimePopupWindow optionsPw) {
        View parentView = optionsPw.getContentView();
        decorate(parentView);
    }

    private void decorateOptionsPopupWindow(OptionsPopupWindow optionsPw) {
        View parentView = optionsPw.getContentView();
        decorate(parentView);
    }

    /**
     * The request code is passed as an extra, not through startActivityForResult. upload_url tells
     * the picker to upload the image as binary jpg data.
     */
    private void getImage(int type, int requestCode) {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("type_src", type);
        intent.putExtra("upload_url",
                AppUtil.getTcmUrl("yun_file_upload",
                        "&content_type=binary&binary_type=MsgPic&file_suffix=jpg"));
        startActivity(intent);
    }


    @Override
    public void onOptionSelected(int index) {
        // Both choices use request code 2; any index other than 0 picks the album.
        if (index==0) getImage(ImagePickerActivity.CODE_CAMERA, 2);
        else getImage(ImagePickerActivity.CODE_ALBUM, 2);
    }
}
