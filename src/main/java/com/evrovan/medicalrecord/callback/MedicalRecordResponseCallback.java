/*
 * Adapts raw network responses to a ResponseCallBack. The bytes are decoded as UTF-8; an empty
 * body becomes an empty JsonObject, and any other body is parsed as a JSON object. A top-level
 * "credit" object shows a grade toast before the wrapped callback gets the parsed root. Parse
 * failures and other throwables go to onFailure, which forwards them to the wrapped callback.
 */
package com.evrovan.medicalrecord.callback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

/**
 * 接口请求回调
 */
public class MedicalRecordResponseCallback implements AsyncNetWorkTask.Callback {

    /**
     * May be null; every forward checks for that, so parsing and the grade toast still happen but
     * nothing is passed on.
     */
    private ResponseCallBack callBack;

    public MedicalRecordResponseCallback(ResponseCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onSuccess(byte[] response, String url, int requestCode) {
        try {
            String result = new String(response, AppConfig.UTF8ENCODE);
            if ("".equals(result)) {
                if (callBack != null) {
                    callBack.onSuccess(new JsonObject(), url, requestCode);
                }
            } else {
                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(result);
                // Gson throws if the body is valid JSON but not an object, such as an array; the
                // catch below turns that into onFailure.
                JsonObject rootObject = root.getAsJsonObject();

                String code = DefaultGsonUtil.getAsString(rootObject, "code", null);
                if (code != null && AppConfig.ERROR.equals(code)) {
                    DefaultGsonUtil.getAsString(rootObject, "errno", null);
                }

                JsonObject gradeJsonObject = DefaultGsonUtil.getAsJsonObject(rootObject, "credit", null);
                if (gradeJsonObject != null) {
                    // Missing fields fall back to an empty message, zero points and an empty level
                    // name before the toast is shown.
                    String msg = DefaultGsonUtil.getAsString(gradeJsonObject, "msg", "");
                    int points = DefaultGsonUtil.getAsInt(gradeJsonObject, "points", 0);
                    String levelName = DefaultGsonUtil.getAsString(gradeJsonObject, "level_name", "");
                    AppUtil.showGradeToast(msg, points, levelName);
                }
                if (callBack != null) {
                    callBack.onSuccess(rootObject, url, requestCode);
                }
            }
        } catch (Throwable throwable) {
            // This catches Throwable, so errors thrown inside callBack.onSuccess also land here.
            // Any such error is passed on to onFailure.
            throwable.printStackTrace();
            onFailure(throwable, url, requestCode);
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int requestCode) {
        if (callBack != null) {
            callBack.onFailure(error, url, requestCode);
        }
    }
}
