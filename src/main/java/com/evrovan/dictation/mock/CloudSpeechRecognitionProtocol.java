/*
 * Sends recognition requests over HTTP. getResponse turns one VoiceSentence part into a POST
 * request. Its query string, built by formatQueryParam, carries a device identifier, the type
 * number, a timestamp, the part sequence number and the data length. Its body is the text
 * voice_content= followed by the raw audio bytes. The last part of a sentence goes out with a
 * negative sequence number, which also selects the longer read timeout in openConnection. A 200
 * reply is read as GBK text, and any other status or exception is folded into the returned
 * Response with an error code instead of being thrown.
 */
package com.evrovan.dictation.mock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.speech.framework.recognition.ISpeechRecognitionProtocol;
import com.evrovan.speech.framework.recognition.VoiceSentence;
import com.evrovan.speech.framework.util.LogUtil;
import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语音识别协议.
 */
public class CloudSpeechRecognitionProtocol implements ISpeechRecognitionProtocol {
    /* 读取服务器返回内容的缓冲区大小 */
    private static final int REPLY_LENGTH = 2600;
    /* 用来接收http请求的超时时间 */
    private static int CONNECTION_TIME_OUT = 20000;
    /**
     * Intermediate parts wait up to 8 s for a reply, while the final part, marked by a negative
     * sequence number, waits up to 20 s.
     */
    private static int READ_TIME_OUT = 8000;
    private static int FINAL_READ_TIME_OUT = 20000;
    private static int MAX_ENCRYPT_STR_LEN = 1025;
    /* api版本 */
    private static int API_VERSION = 1914;
    /* 网络请求返回状态码错误 */
    private static int ERROR_NETWORK_RESPONSE_STATUS_CODE_ERROR = -2004;
    /**
     * These become the Response's senCode. -2004 means a non-200 status with no exception, so
     * success stays true. -2005 means an exception was thrown and success is false.
     */
    private static int ERROR_EXCEPTION_DURING_HTTP_REQUEST = -2005;

    private final String mHttpAddress;
    private final String mVoiceTypeNo;
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;
    /**
     * Returned as the part size, so each part holds one second of audio.
     */
    private final int mBytesPerSecond;

    /**
     * Constructor.
     * @param httpAddress http协议目标地址
     * @param ctx Context
     * @param voiceTypeNo type_no (请按照openapi上的定义传递不同类型的值)
     * @param bytesPerSecond 每秒的字节数
     */
    public CloudSpeechRecognitionProtocol(String httpAddress, Context ctx, String voiceTypeNo, int bytesPerSecond) {
        mHttpAddress = httpAddress;
        mContext = ctx;
        mVoiceTypeNo = voiceTypeNo;
        mBytesPerSecond = bytesPerSecond;

        /* services */
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 将网络返回的InputStream转成String.
     */
    private String inputStream2String(InputStream in, String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader inRead = new InputStreamReader(in, encoding);
        char buf[] = new char[REPLY_LENGTH];
        // Reads up to 2600 chars at a time and stops at end of stream, when read returns -1.
        for (int readLen; (readLen = inRead.read(buf)) > 0;) {
            sb.append(buf, 0, readLen);
        }
        inRead.close();
        return sb.toString();
    }

    /**
     * 构造请求的查询参数.
     */
    private String formatQueryParam(VoiceSentence voiceSentence, int sqlNo){
        // The identifier is computed again for every request. On older SDKs it can come from the
        // random fallback, and then it differs between requests.
        String imei = getPhoneIMEI();

        /**
         * imei_no：设备标识。
         * type_no：定义识别的动作，请参考openapi中的定义
         * area：识别的领域
         * base_no：定义识别语法用的词库，没有词库传""
         * start_time：当前语音内容的开始时间
         * sequence_no：当前语音内容的序号，最后一份为负数。
         * voice_length：当前这个语音内容的长度，特指放在HTTP Body中的原始语音数据的长度。
         * result_amount:返回结果的个数
         * net_type：手机当前的网络类型
         * cancel:正常情况下传递0
         * v：api版本
         **/
        String uriSuffix = String.format("imei_no=%s&type_no=%s&area=%d&base_no=%s" +
                        "&start_time=%s&sequence_no=%d&voice_length=%d&result_amount=%d&cancel=%d&v=%d&net_type=wifi&partial=1",
                imei, mVoiceTypeNo, 0, "", String.valueOf(voiceSentence.getTimeStamp()), sqlNo, voiceSentence.getVoiceData().length, 5, 0, API_VERSION);

        // area 0, an empty base_no, result_amount 5, cancel 0, net_type=wifi and partial=1 are
        // fixed. For example, part 3 of an ending sentence with 16000 bytes yields
        // sequence_no=-3&voice_length=16000. A null getVoiceData() throws inside getResponse's try
        // block and is reported as -2005.
        return uriSuffix;
    }

    /**
     * Sends a HTTP POST request to get SpeechResult.
     * @param voiceSentence voice sentence
     * @return response of this request
     */
    @Override
    public Response getResponse(VoiceSentence voiceSentence) {
        String replyContent = "";
        boolean success = true;
        int sqlNo = voiceSentence.getPartSeq();
        if (voiceSentence.isSentenceEnd()) {
            // abs then negate forces the number negative whatever its sign: 4 and -4 both become
            // -4. A part number of 0 stays 0, so it is sent as non-final and gets the shorter
            // timeout.
            sqlNo = Math.abs(sqlNo) * -1;
        }
        // Stays -1 when the request fails before a status code is read.
        int responseStatusCode = -1;
        Exception exception = null;
        int senCode = -1;
        byte[] data = voiceSentence.getVoiceData();

        HttpURLConnection urlConn = null;
        String contentPrefix = "voice_content=";
        InputStream tmpIn = null;
        try {
            String uriSuffix = formatQueryParam(voiceSentence, sqlNo);

            /* 目标地址 */
            String postURI = mHttpAddress + '?' + uriSuffix;
            LogUtil.log(postURI);

            /* 打开一个HttpURLConnection连接 */
            URL url = new URL(postURI);
            urlConn = openConnection(url, sqlNo);

    /* 为HttpURLConnection连接创建一个输出流 */
            DataOutputStream tmpOut = new DataOutputStream(urlConn.getOutputStream());

   /* 写请求的内容 */
            tmpOut.writeBytes(contentPrefix);
            // With null or empty data, only the voice_content= prefix is sent.
            if(data != null && data.length > 0) {
                tmpOut.write(data);
            }

  /* 关闭输出流 */
            tmpOut.flush();
            tmpOut.close();

   /* 取得服务器返回的状态码 */
            responseStatusCode = urlConn.getResponseCode();
            // Only a 200 reply is read. Any other status leaves replyContent empty and success
            // true, with senCode -2004.
            if (responseStatusCode == HttpURLConnection.HTTP_OK) {
    /* 读取服务器端返回的内容并转为字符串 */
                tmpIn = urlConn.getInputStream();
                replyContent = inputStream2String(tmpIn, "GBK");
                tmpIn.close();
            } else {
                senCode = ERROR_NETWORK_RESPONSE_STATUS_CODE_ERROR;
            }
        } catch (Exception e) {
            success = false;
            exception = e;
            senCode = ERROR_EXCEPTION_DURING_HTTP_REQUEST;
        } finally {
            if (urlConn != null) {
                // Runs on every path, including after an exception, so the connection is released
                // whether or not a reply was read.
                urlConn.disconnect();   //断开HttpURLConnection
            }
        }
        LogUtil.log("success:" + success + ",replyContent->" + replyContent);
        ISpeechRecognitionProtocol.Response response =
                new ISpeechRecognitionProtocol.Response(success, responseStatusCode, senCode, exception, replyContent);

        return response;
    }

    /**
     * 每个语音分片的字节数.
     */
    @Override
    public int voicePartSizeInBytes() {
        return mBytesPerSecond;
    }

    /**
     * max voice pack count (1 pack here means 1000 millisecond).
     */
    @Override
    public int maxPartCount(long voiceLengthInMillis) {
        // Ceiling division of milliseconds into one-second parts: 1000 ms gives 1 and 1001 ms
        // gives 2. Since -1/1000 truncates to 0, a length of 0 ms also gives 1.
        return (int) ((voiceLengthInMillis - 1) / 1000 + 1);
    }

    /**
     * 打开HttpUrlConnection.
     * @param url URL
     * @return HttpURLConnection
     * @throws IOException IOException
     */
    private HttpURLConnection openConnection(URL url, int sequenceNo) throws IOException {
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setRequestMethod("POST");
        urlConn.setConnectTimeout(CONNECTION_TIME_OUT);
        // A negative sequence number marks the final part, which gets FINAL_READ_TIME_OUT.
        if (sequenceNo < 0) {
            urlConn.setReadTimeout(FINAL_READ_TIME_OUT);
        } else {
            urlConn.setReadTimeout(READ_TIME_OUT);
        }
        urlConn.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply reaches getResponse as a non-200 status and
        // is reported as -2004.
        urlConn.setInstanceFollowRedirects(false);
        urlConn.addRequestProperty("Accept-Charset", "GBK");
        // The connection is opened here, before getResponse writes the body through
        // getOutputStream.
        urlConn.connect();
        return urlConn;
    }

    @SuppressWarnings("unused")
    private String getEncScookie() {
        String cookie = CookieGenerator.getCookie(mContext, mTelephonyManager, mConnectivityManager);

        EncryptIMEInterface encInterface = EncryptIMEInterface.getInterface();
        byte[] encScookieBytes = new byte[MAX_ENCRYPT_STR_LEN];
        int encDataLen = encInterface.encryptSource(cookie.getBytes(), encScookieBytes);

        String ret = new String(encScookieBytes).substring(0, encDataLen);
        return ret;
    }

    /**
     * 获取手机唯一标示符IMEI.
     * @return IMEI
     */
    private String getPhoneIMEI() {
        String imeiNum = null;
        boolean isNull = true;
        // From SDK 23 the android_id setting is returned as is, without the isValidIMEI check.
        if (Build.VERSION.SDK_INT >= 23) {
            imeiNum = Settings.Secure.getString(mContext.getContentResolver(), "android_id");
        } else {

            // 获取IMEI号，IMEI是唯一的;需要权限：<uses-permission
            // android:name="android.permission.READ_PHONE_STATE"/>
            TelephonyManager thm = null;
            try {
                thm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String tmpIMEI = null;
            if (thm != null) {
                tmpIMEI = thm.getDeviceId();
                // isNull only records that a TelephonyManager was obtained. A null device ID still
                // reaches isValidIMEI, which rejects it as empty.
                isNull = false;
            }

            // 1 compute IMEI
            if (!isNull && isValidIMEI(tmpIMEI)) {
                imeiNum = tmpIMEI;
            } else {
                try {
                    // The fallback reads Build.SERIAL by reflection. Any failure leaves imeiNum
                    // null and goes on to the random branch.
                    Class<?> clazz = Class.forName("android.os.Build");
                    Field serial = clazz.getField("SERIAL");
                    imeiNum = (String) serial.get(clazz);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // 3 对于模拟器
                if (imeiNum == null || imeiNum.length() == 0
                        || imeiNum.equalsIgnoreCase("9774d56d682e549c")) {
                    // use random
                    Random ram = new Random(System.nanoTime());
                    // A missing serial, an empty one, or one equal to the listed value is replaced
                    // by 15 random decimal digits. The generator is seeded with nanoTime, so the
                    // value differs on each call.
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < 15; i++) {
                        String str = String.valueOf((Math.abs(ram.nextInt())) % 10);
                        sb.append(str);
                    }
                    imeiNum = sb.toString();
                }
            }
        }

        return imeiNum;
    }

    /**
     * 验证IMEI是否有效.
     * @param imei IMEI
     * @return true或false
     */
    private static boolean isValidIMEI(String imei){
        // Rejects null, empty, all '0' or all '*'. Accepts 15 decimal digits, or a letter A to F
        // followed by 13 hex digits, or 8 hex digits, or 11 decimal digits. Hex matches ignore
        // case. For example, "123456789012345" passes and "000000000000000" fails.
        boolean isValid = false;
        // null & length
        if (!TextUtils.isEmpty(imei)) {
            // 全0
            Pattern pattern1 = Pattern.compile("0+|\\*+");
            Matcher matcher1 = pattern1.matcher(imei);
            if (!matcher1.matches()) {
                if (imei != null) {
                    Pattern p = Pattern.compile("\\d{15}");
                    Matcher m = p.matcher(imei);
                    isValid = m.matches();
                    if (!isValid) {
                        Pattern p2 = Pattern.compile("[A-F][0-9A-F]{13}", Pattern.CASE_INSENSITIVE);
                        Matcher m2 = p2.matcher(imei);
                        isValid = m2.matches();
                        if (!isValid) {
                            Pattern p3 = Pattern.compile("([0-9A-F]{8})|\\d{11}", Pattern.CASE_INSENSITIVE);
                            Matcher m3 = p3.matcher(imei);
                            isValid = m3.matches();
                        }
                    }
                }
            }
        }
        return isValid;
    }
}
