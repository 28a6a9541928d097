package com.evrovan.medicalrecord.detect;

import android.text.TextUtils;

import com.evrovan.medicinelib.util.IOUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the playable video of a page: loads the page and collects the video file urls its tags
 * name (src, href, data-src ending in .mp4, .m3u8, .flv, .webm), relative ones resolved.
 */
public class Detect {

    public interface Listeners {
        void onSuccess(List<ResultData> resultData);

        void onError(String message, Throwable e);
    }

    private static final Pattern VIDEO = Pattern.compile(
            "(?:src|href|data-src)\\s*=\\s*[\"']([^\"']+\\.(?:mp4|m3u8|flv|webm)(?:\\?[^\"']*)?)[\"']",
            Pattern.CASE_INSENSITIVE);

    /** The page's videos; throws when the page can't be loaded or names none. */
    public static List<ResultData> detect(Resource resource) throws IOException {
        String page = load(resource);
        URL base = new URL(resource.getUrl());
        List<String> videos = new ArrayList<>();
        Matcher m = VIDEO.matcher(page);
        while (m.find()) {
            String video = new URL(base, m.group(1).replace("&amp;", "&")).toString();
            if (!videos.contains(video)) {
                videos.add(video);
            }
        }
        if (videos.isEmpty()) {
            throw new IOException("no video in " + resource.getUrl());
        }
        List<ResultData> result = new ArrayList<>();
        result.add(new ResultData(videos));
        return result;
    }

    private static String load(Resource resource) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resource.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (!TextUtils.isEmpty(resource.getReferer())) {
                conn.setRequestProperty("Referer", resource.getReferer());
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + resource.getUrl());
            }
            return new String(IOUtil.readFromConn(conn), "utf-8");
        } finally {
            conn.disconnect();
        }
    }
}
