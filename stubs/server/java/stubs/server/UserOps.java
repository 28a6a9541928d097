/*
 * STAND-IN for the backend's account ops: SMS codes, login by code / password / WeChat, logout, binding a phone or WeChat,
 * the profile and its choices, the place of a GPS fix, and feedback. Users start from stubs/server/data/user.json.
 * No SMS leaves this machine: the last code sent to a phone is kept for lastCode(phone) and printed to stdout.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps every account, login code, password and profile change only in this process's memory;
 * nothing is written back to user.json, so a restart brings back the users listed there, unlike a
 * real account backend, which stores its accounts.
 */
public class UserOps {

    /** The app's password hash: md5(password + this salt), hex. */
    private static final String SALT = "sfghfyllmx_rand";
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    private final JsonObject data = StubServer.data("user.json").getAsJsonObject();
    private final JsonArray levels = StubServer.data("common.json").getAsJsonObject().getAsJsonArray("levels");
    /** Users by iuid: phone, wechat (open id), sec (password hash), profile. */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(2001);
    private final Random random = new Random();
    private final StubServer s;

    /** The last SMS code sent to the phone, or null. */
    public static String lastCode(String phone) {
        return CODES.get(phone);
    }

    private UserOps(StubServer s) {
        this.s = s;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            String pw = u.remove("password").getAsString();
            u.addProperty("sec", pw.isEmpty() ? "" : md5(pw + SALT));
            points(u.get("iuid").getAsString()).set(u.remove("points").getAsInt());
            users.put(u.get("iuid").getAsString(), u);
        }
    }

    public static void register(StubServer s) {
        UserOps u = new UserOps(s);
        s.ops.put("get_authcode", u::authCode);
        s.ops.put("sf_login_code", u::loginCode);
        s.ops.put("sf_login_sec", u::loginSec);
        s.ops.put("sf_login_wechat", u::loginWechat);
        s.ops.put("sf_login_out", r -> u.users.containsKey(r.uid()) ? StubServer.ok() : StubServer.error(11, "no such user"));
        s.ops.put("sf_bind_phone", u::bindPhone);
        s.ops.put("sf_bind_wechat", u::bindWechat);
        s.ops.put("get_userinfo", u::getUserInfo);
        s.ops.put("set_userinfo", u::setUserInfo);
        s.ops.put("get_userinfo_config", r -> StubServer.ok(u.data.get("config")));
        s.ops.put("zyb_location", u::location);
        s.ops.put("zyb_feedback", u::feedback);
    }

    // ---- users ----
    private JsonObject byField(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonObject u : users.values()) {
            if (value.equals(u.get(field).getAsString())) return u;
        }
        return null;
    }

    private synchronized JsonObject newUser(String phone, String wechat) {
        JsonObject u = new JsonObject();
        String iuid = "u" + nextId.getAndIncrement();
        u.addProperty("iuid", iuid);
        u.addProperty("phone", phone);
        u.addProperty("wechat", wechat);
        u.addProperty("sec", "");
        JsonObject profile = new JsonObject();
        for (JsonElement k : data.getAsJsonArray("profile_keys")) profile.addProperty(k.getAsString(), "");
        profile.addProperty("sex", 0);
        u.add("profile", profile);
        users.put(iuid, u);
        return u;
    }

    private AtomicInteger points(String iuid) {
        return s.state(iuid, "points", AtomicInteger::new);
    }

    /** The login reply: the account ids at the top level, plus the credit of a new account. */
    private JsonObject loggedIn(JsonObject u, boolean isNew) {
        JsonObject o = StubServer.ok();
        String iuid = u.get("iuid").getAsString();
        o.addProperty("uid", iuid);
        o.addProperty("person_id", "p" + iuid.substring(1));
        o.addProperty("iuid", iuid);
        o.addProperty("verify_status", "0");
        if (isNew) {
            JsonObject grant = data.getAsJsonObject("new_user_credit");
            int p = grant.get("points").getAsInt();
            StubServer.credit(o, grant.get("msg").getAsString(), p, level(points(iuid).addAndGet(p)));
        }
        return o;
    }

    private String level(int points) {
        String name = "";
        for (JsonElement l : levels) {
            if (points >= l.getAsJsonObject().get("min").getAsInt()) name = l.getAsJsonObject().get("name").getAsString();
        }
        return name;
    }

    /** Checks and uses up the code sent to the phone; null when it matches. */
    private JsonObject useCode(String phone, String code) {
        String sent = CODES.get(phone);
        if (sent == null || !sent.equals(code)) return StubServer.error(13, "wrong code");
        CODES.remove(phone);
        return null;
    }

    // ---- ops ----
    /** uid = the phone number. */
    private JsonElement authCode(StubServer.Req r) {
        String phone = r.uid();
        if (!phone.matches("1\\d{10}")) return StubServer.error(1, "bad phone number");
        String code = String.format("%06d", random.nextInt(1000000));
        CODES.put(phone, code);
        System.out.println("[stand-in SMS] code for " + phone + ": " + code);
        return StubServer.ok();
    }

    /** Login (and first-time registration) by SMS code; an auth_sec sets the password too. */
    private JsonElement loginCode(StubServer.Req r) {
        String phone = r.uid();
        JsonObject err = useCode(phone, r.p("auth_code", ""));
        if (err != null) return err;
        JsonObject u = byField("phone", phone);
        boolean isNew = u == null;
        if (isNew) u = newUser(phone, "");
        if (!r.p("auth_sec", "").isEmpty()) u.addProperty("sec", r.p("auth_sec"));
        return loggedIn(u, isNew);
    }

    private JsonElement loginSec(StubServer.Req r) {
        JsonObject u = byField("phone", r.uid());
        if (u == null) return StubServer.error(11, "no such user");
        String sec = u.get("sec").getAsString();
        if (sec.isEmpty() || !sec.equals(r.p("auth_sec", ""))) return StubServer.error(12, "wrong password");
        return loggedIn(u, false);
    }

    /** uid = the WeChat open id; an unknown one gets a new account. */
    private JsonElement loginWechat(StubServer.Req r) {
        String openId = r.uid();
        // Any non-empty access_token is accepted and is never checked with WeChat, so any open id
        // can log in or get a new account here, unlike a real WeChat login, which validates the
        // token first.
        if (openId.isEmpty() || r.p("access_token", "").isEmpty()) return StubServer.error(2, "no WeChat account");
        JsonObject u = byField("wechat", openId);
        boolean isNew = u == null;
        if (isNew) u = newUser("", openId);
        return loggedIn(u, isNew);
    }

    /** uid = the user, bind_uid = the phone; the code must be the one sent to it. */
    private JsonElement bindPhone(StubServer.Req r) {
        JsonObject u = users.get(r.uid());
        if (u == null) return StubServer.error(11, "no such user");
        String phone = r.p("bind_uid", "");
        JsonObject other = byField("phone", phone);
        if (other != null && other != u) return StubServer.error(19, "phone bound to another user");
        JsonObject err = useCode(phone, r.p("auth_code", ""));
        if (err != null) return err;
        u.addProperty("phone", phone);
        u.addProperty("sec", r.p("auth_sec", ""));
        return StubServer.ok();
    }

    private JsonElement bindWechat(StubServer.Req r) {
        JsonObject u = users.get(r.uid());
        if (u == null) return StubServer.error(11, "no such user");
        String openId = r.p("bind_uid", "");
        if (openId.isEmpty() || r.p("access_token", "").isEmpty()) return StubServer.error(2, "no WeChat account");
        JsonObject other = byField("wechat", openId);
        if (other != null && other != u) return StubServer.error(18, "WeChat bound to another user");
        u.addProperty("wechat", openId);
        return StubServer.ok();
    }

    private JsonElement getUserInfo(StubServer.Req r) {
        JsonObject u = users.get(r.uid());
        if (u == null) return StubServer.error(11, "no such user");
        JsonObject c = u.getAsJsonObject("profile").deepCopy();
        c.addProperty("phone", u.get("phone").getAsString());
        c.addProperty("wechat", !u.get("wechat").getAsString().isEmpty());
        c.addProperty("secret", false);
        int p = points(r.uid()).get();
        c.addProperty("points", p);
        c.addProperty("level_name", level(p));
        List<?> favs = s.state(r.uid(), "favorites", ArrayList::new);
        c.addProperty("favorite_num", favs.size());
        return StubServer.ok(c);
    }

    /** content = a JSON object of the profile fields to change. */
    private JsonElement setUserInfo(StubServer.Req r) {
        JsonObject u = users.get(r.uid());
        if (u == null) return StubServer.error(11, "no such user");
        JsonObject change;
        try {
            change = JsonParser.parseString(r.p("content", "")).getAsJsonObject();
        } catch (Exception e) {
            return StubServer.error(2, "content is not a JSON object");
        }
        JsonObject profile = u.getAsJsonObject("profile");
        for (Map.Entry<String, JsonElement> kv : change.entrySet()) {
            if (!profile.has(kv.getKey())) return StubServer.error(2, "unknown field " + kv.getKey());
        }
        for (Map.Entry<String, JsonElement> kv : change.entrySet()) profile.add(kv.getKey(), kv.getValue());
        return StubServer.ok();
    }

    /** gps = lon,lat: overseas outside China's box, else the province and city of the nearest known place. */
    private JsonElement location(StubServer.Req r) {
        String[] ll = r.p("gps", "").split(",");
        double lon, lat;
        try {
            lon = Double.parseDouble(ll[0]);
            lat = Double.parseDouble(ll[1]);
        } catch (Exception e) {
            return StubServer.error(2, "bad gps");
        }
        JsonObject china = data.getAsJsonObject("china");
        JsonArray lons = china.getAsJsonArray("lon"), lats = china.getAsJsonArray("lat");
        JsonObject c = new JsonObject();
        if (lon < lons.get(0).getAsDouble() || lon > lons.get(1).getAsDouble()
                || lat < lats.get(0).getAsDouble() || lat > lats.get(1).getAsDouble()) {
            c.addProperty("inside", "0");
            return StubServer.ok(c);
        }
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double d = Math.pow(p.get("lon").getAsDouble() - lon, 2) + Math.pow(p.get("lat").getAsDouble() - lat, 2);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        c.addProperty("inside", "1");
        c.addProperty("province", best.get("province").getAsString());
        c.addProperty("city", best.get("city").getAsString());
        return StubServer.ok(c);
    }

    /** content = {"content","contact"}; kept per uid (the mid when logged out) as state "feedback". */
    private JsonElement feedback(StubServer.Req r) {
        JsonObject fb;
        try {
            fb = JsonParser.parseString(r.p("content", "")).getAsJsonObject();
        } catch (Exception e) {
            return StubServer.error(2, "content is not a JSON object");
        }
        if (!fb.has("content") || fb.get("content").getAsString().trim().isEmpty()) return StubServer.error(2, "empty feedback");
        List<JsonObject> list = s.state(r.uid().isEmpty() ? r.p("mid", "") : r.uid(), "feedback", ArrayList::new);
        list.add(fb);
        return StubServer.ok();
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
