/*
 * STAND-IN for the speech service (speech-api.example/index.cgi, and the demo's speech-service.example) and the
 * backend op ya_consilia_nlp. The speech stand-in can't hear: each new sentence (imei_no + start_time) takes the next
 * text queued with say() (for a run: -Dspeech="sentence|sentence"); its parts answer cumulative partials
 * (CHARS_PER_PART characters per part of about a second of audio) and its last part (sequence_no < 0) the whole text,
 * as GBK JSON {status, amount, content[], message}. The NLP op reads a record's fields out of the posted transcript
 * with plain rules.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Never decodes the posted audio: the bytes after voice_content= are only counted against
 * voice_length, so the same queued text comes back whatever is recorded, unlike a real recognizer,
 * which transcribes the sound.
 */
public class VoiceOps {

    private static final int CHARS_PER_PART = 4;
    private static final String PREFIX = "voice_content=";
    private static final Pattern KEYWORD = Pattern.compile("患者|病人|姓名|诊断为|诊断|病名|症状|主诉|症见|辨证|证型|处方|方药|用药");
    private static final Pattern DATE = Pattern.compile("(?:(\\d{4})年)?(\\d{1,2})月(\\d{1,2})[日号]");
    private static final Pattern AGE = Pattern.compile("(\\d{1,3}|[一二三四五六七八九十百]+)岁");
    private static final Pattern SEX = Pattern.compile("(男|女)(?![贞])");
    private static final Pattern NAME = Pattern.compile("^([\\u4e00-\\u9fa5&&[^男女]]{1,4}?)(?=[，,。、；;\\s\\d男女]|$)");
    private static final String UNIT = "克|g|钱|枚|片|个|粒";
    /** A herb with its dose: digits with an optional unit, or a Chinese numeral with a unit (so 三七 stays a name). */
    private static final Pattern HERB = Pattern.compile("([\\u4e00-\\u9fa5]+?)(?:(\\d+(?:\\.\\d+)?)(" + UNIT + ")?|([一二三四五六七八九十百]+)(" + UNIT + "))");
    private static final String PUNCT = "[\\s：:，,。、；;]+";

    public static void register(StubServer s) {
        s.routes.put("speech-api.example/index.cgi", r -> recognize(s, r));
        s.routes.put("speech-service.example/index.cgi", r -> recognize(s, r));
        s.ops.put("ya_consilia_nlp", VoiceOps::nlp);
        String said = System.getProperty("speech");
        if (said != null) say(s, said.split("\\|"));
    }

    /** Queues what the next sentences "say" (replacing anything still queued); a sentence with nothing queued says "". */
    public static void say(StubServer s, String... sentences) {
        Queue<String> q = queue(s);
        q.clear();
        for (String t : sentences) q.add(t);
    }

    private static Queue<String> queue(StubServer s) {
        return s.state("", "speech_queue", ConcurrentLinkedQueue::new);
    }

    // ---- speech ----
    private static StubServer.Resp recognize(StubServer s, StubServer.Req r) {
        byte[] b = r.body;
        int audio = b.length - PREFIX.length();
        if (!"POST".equals(r.method) || audio < 0 || !new String(b, 0, PREFIX.length(), StandardCharsets.ISO_8859_1).equals(PREFIX)) {
            return speech(3, null, "voice_content expected");
        }
        String imei = r.p("imei_no", ""), start = r.p("start_time", "");
        if (imei.isEmpty() || start.isEmpty() || r.i("voice_length", -1) != audio) {
            return speech(3, null, "bad imei_no, start_time or voice_length");
        }
        Map<String, String> sentences = s.state("", "speech_sentences", ConcurrentHashMap::new);
        String text = sentences.computeIfAbsent(imei + "/" + start, k -> {
            String t = queue(s).poll();
            return t == null ? "" : t;
        });
        int seq = r.i("sequence_no", 0);
        return speech(0, seq < 0 ? text : text.substring(0, Math.min(text.length(), seq * CHARS_PER_PART)), "");
    }

    private static StubServer.Resp speech(int status, String text, String message) {
        JsonObject o = new JsonObject();
        JsonArray content = new JsonArray();
        if (text != null && !text.isEmpty()) content.add(text);
        o.addProperty("status", status);
        o.addProperty("amount", content.size());
        o.add("content", content);
        o.addProperty("message", message);
        return StubServer.Resp.of(200, "application/json; charset=GBK", o.toString().getBytes(Charset.forName("GBK")));
    }

    // ---- nlp ----
    private static JsonElement nlp(StubServer.Req r) {
        String text = r.p("query", "").trim();
        if (text.isEmpty()) return StubServer.error(1, "no query");
        JsonObject c = new JsonObject();
        Matcher d = DATE.matcher(text);
        if (d.find()) {
            JsonObject date = new JsonObject();
            date.addProperty("year", d.group(1) == null ? "" : d.group(1));
            date.addProperty("month", String.valueOf(Integer.parseInt(d.group(2))));
            date.addProperty("day", String.valueOf(Integer.parseInt(d.group(3))));
            c.add("date", date);
        }
        String rest = DATE.matcher(text).replaceAll("");
        Matcher a = AGE.matcher(rest);
        if (a.find()) c.addProperty("age", String.valueOf(number(a.group(1))));
        Matcher sex = SEX.matcher(rest);
        c.addProperty("sex", sex.find() ? sex.group(1) : "");
        c.addProperty("name", "");
        c.addProperty("disease", "");
        c.addProperty("showing", "");
        c.addProperty("judge", "");
        JsonArray herbs = new JsonArray();
        Matcher k = KEYWORD.matcher(rest);
        List<int[]> at = new ArrayList<>();
        while (k.find()) at.add(new int[]{k.start(), k.end()});
        for (int i = 0; i < at.size(); i++) {
            String key = rest.substring(at.get(i)[0], at.get(i)[1]);
            String value = rest.substring(at.get(i)[1], i + 1 < at.size() ? at.get(i + 1)[0] : rest.length())
                    .replaceAll("^[\\s：:为是]+", "").replaceAll(PUNCT + "$", "");
            if (key.matches("患者|病人|姓名")) {
                Matcher n = NAME.matcher(value);
                if (n.find()) c.addProperty("name", n.group(1));
            } else if (key.startsWith("诊断") || key.equals("病名")) {
                c.addProperty("disease", value);
            } else if (key.matches("症状|主诉|症见")) {
                c.addProperty("showing", value);
            } else if (key.matches("辨证|证型")) {
                c.addProperty("judge", value);
            } else {
                for (String h : value.split(PUNCT)) {
                    Matcher m = HERB.matcher(h);
                    boolean dosed = false;
                    while (m.find()) {
                        dosed = true;
                        boolean digits = m.group(2) != null;
                        String unit = digits ? m.group(3) : m.group(5);
                        herbs.add(herb(m.group(1), String.valueOf(number(digits ? m.group(2) : m.group(4))), unit == null ? "" : unit));
                    }
                    if (!dosed && h.matches("[\\u4e00-\\u9fa5]+")) herbs.add(herb(h, "", ""));
                }
            }
        }
        c.add("herb", herbs);
        return StubServer.ok(c);
    }

    private static JsonArray herb(String name, String num, String unit) {
        JsonArray herb = new JsonArray();
        herb.add(name);
        herb.add(num);
        herb.add(unit);
        return herb;
    }

    /** Digits, or a Chinese numeral up to 百 (三十五 = 35). */
    private static Number number(String s) {
        if (s.matches("[\\d.]+")) return s.contains(".") ? (Number) Double.valueOf(s) : (Number) Integer.valueOf(s);
        int total = 0, digit = 0;
        for (char ch : s.toCharArray()) {
            int v = "零一二三四五六七八九".indexOf(ch);
            if (v >= 0) {
                digit = v;
            } else {
                total += Math.max(digit, 1) * (ch == '百' ? 100 : 10);
                digit = 0;
            }
        }
        return total + digit;
    }
}
