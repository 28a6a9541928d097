/*
 * STAND-IN for the backend's common ops: uploads and the files they hand out, favourites, invitations, the share credit,
 * the update check and the web pages of getHtmlUrl. Works on stubs/server/data/common.json; state is kept per uid.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonOps {

    private static final String UPLOAD_HOST = "file.cdn.example";
    private static final String[] IMAGE_HOSTS = {"img.cdn.example", "img02.cdn.example", "img.example"};
    private static final String[] PAGE_HOSTS = {"tcm.example", "app.example", "zhongyi.example", "zhongyi-app.example", "corp.example"};

    private final JsonObject data = StubServer.data("common.json").getAsJsonObject();
    /** Uploaded files by path ("/MsgPic/3.jpg"), for everyone to fetch. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final StubServer s;

    private CommonOps(StubServer s) {
        this.s = s;
    }

    public static void register(StubServer s) {
        CommonOps c = new CommonOps(s);
        s.ops.put("yun_file_upload", c::upload);
        s.ops.put("zyb_add_favorite", c::addFavorite);
        s.ops.put("zyb_del_favorite", c::delFavorite);
        s.ops.put("zyb_get_favorite", c::getFavorite);
        s.ops.put("zyb_favorite_list", c::favoriteList);
        s.ops.put("zyb_get_invite", c::invite);
        s.ops.put("zyb_share_app", r -> c.credit(r, "zyb_share_app"));
        s.ops.put("zyb_share_content", r -> c.credit(r, "zyb_share_content"));
        s.routes.put(UPLOAD_HOST + "/", c::uploaded);
        for (String h : IMAGE_HOSTS) s.routes.put(h + "/", c::image);
        for (String h : PAGE_HOSTS) s.routes.put(h + "/", c::page);
        s.routes.put("updates.example/update_platform/update.php", c::update);
        s.routes.put("update.example/update_platform/update.php", c::update);
        s.routes.put("updates.example/download/", r -> StubServer.file(r, ("stand-in package " + r.path).getBytes(StandardCharsets.UTF_8), type(r.path)));
    }

    // ---- uploads and files ----
    private JsonElement upload(StubServer.Req r) {
        if (r.body.length == 0) return StubServer.error(1, "empty file");
        String path = "/" + r.p("binary_type", "file") + "/" + nextId.getAndIncrement() + "." + r.p("file_suffix", "bin");
        files.put(path, r.body);
        List<String> mine = s.state(r.uid(), "uploads", ArrayList::new);
        mine.add(path);
        JsonObject o = StubServer.ok();
        o.addProperty("url", "http://" + UPLOAD_HOST + path);
        return o;
    }

    private StubServer.Resp uploaded(StubServer.Req r) {
        byte[] b = files.get(r.path);
        return b == null ? notFound(r) : StubServer.file(r, b, type(r.path));
    }

    /** An image host: an uploaded file named by the path or by a thumbnail's url parameter, else the placeholder. */
    private StubServer.Resp image(StubServer.Req r) throws Exception {
        String url = r.p("url", "");
        int at = url.indexOf(UPLOAD_HOST);
        byte[] b = at >= 0 ? files.get(url.substring(at + UPLOAD_HOST.length())) : files.get(r.path);
        if (b == null) b = Files.readAllBytes(StubServer.dataFile("common_img.png").toPath());
        return StubServer.file(r, b, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static StubServer.Resp notFound(StubServer.Req r) {
        return StubServer.Resp.of(404, "text/plain", ("not found " + r.host + r.path).getBytes(StandardCharsets.UTF_8));
    }

    // ---- favourites: {id, fid, type, type_name, url, title, image} per uid, newest first ----
    private List<JsonObject> favorites(StubServer.Req r) {
        return s.state(r.uid(), "favorites", ArrayList::new);
    }

    private JsonObject findFavorite(List<JsonObject> favs, String type, String fid) {
        for (JsonObject f : favs) {
            if (f.get("type").getAsString().equals(type) && f.get("fid").getAsString().equals(fid)) return f;
        }
        return null;
    }

    private JsonElement addFavorite(StubServer.Req r) {
        if (r.uid().isEmpty()) return StubServer.error(2, "not logged in");
        String fid = r.p("id", ""), type = r.p("type", "");
        if (fid.isEmpty() || type.isEmpty()) return StubServer.error(1, "id and type needed");
        JsonObject content = JsonParser.parseString(r.p("content", "{}")).getAsJsonObject();
        List<JsonObject> favs = favorites(r);
        JsonObject f;
        synchronized (favs) {
            f = findFavorite(favs, type, fid);
            if (f == null) {
                f = new JsonObject();
                f.addProperty("id", String.valueOf(nextId.getAndIncrement()));
                f.addProperty("fid", fid);
                f.addProperty("type", type);
                JsonElement name = data.getAsJsonObject("type_names").get(type);
                f.addProperty("type_name", name == null ? "" : name.getAsString());
                f.addProperty("url", content.has("url") ? content.get("url").getAsString() : "");
                f.addProperty("title", content.has("title") ? content.get("title").getAsString() : "");
                f.addProperty("image", content.has("image") ? content.get("image").getAsString() : "");
                favs.add(0, f);
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", f.get("id").getAsString());
        return StubServer.ok(c);
    }

    private JsonElement delFavorite(StubServer.Req r) {
        if (r.uid().isEmpty()) return StubServer.error(2, "not logged in");
        List<JsonObject> favs = favorites(r);
        synchronized (favs) {
            boolean removed = favs.removeIf(f -> f.get("id").getAsString().equals(r.p("id", "")));
            return removed ? StubServer.ok() : StubServer.error(3, "no such favourite");
        }
    }

    private String favouId(String uid, String type, String fid) {
        if (uid.isEmpty()) return "0";
        List<JsonObject> favs = s.state(uid, "favorites", ArrayList::new);
        synchronized (favs) {
            JsonObject f = findFavorite(favs, type, fid);
            return f == null ? "0" : f.get("id").getAsString();
        }
    }

    private JsonElement getFavorite(StubServer.Req r) {
        JsonObject c = new JsonObject();
        c.addProperty("favou_id", favouId(r.uid(), r.p("type", ""), r.p("id", "")));
        return StubServer.ok(c);
    }

    private JsonElement favoriteList(StubServer.Req r) {
        if (r.uid().isEmpty()) return StubServer.error(2, "not logged in");
        List<JsonObject> favs = favorites(r);
        List<JsonObject> hits = new ArrayList<>();
        String type = r.p("type", "");
        synchronized (favs) {
            for (JsonObject f : favs) if (type.isEmpty() || f.get("type").getAsString().equals(type)) hits.add(f);
        }
        JsonArray a = new JsonArray();
        for (JsonObject f : StubServer.page(hits, r)) a.add(f);
        return StubServer.ok(a);
    }

    // ---- invitations and credit ----
    private JsonElement invite(StubServer.Req r) {
        JsonArray invited = data.getAsJsonObject("invite").getAsJsonArray(r.p("type", ""));
        String uid = r.uid();
        boolean yes = !uid.isEmpty() && invited != null
                && (invited.contains(JsonParser.parseString("\"*\"")) || invited.contains(JsonParser.parseString("\"" + uid + "\"")));
        JsonObject c = new JsonObject();
        c.addProperty("invited", yes);
        return StubServer.ok(c);
    }

    /** Grants the op's points to the uid (kept as state "points") and names the level they reach. */
    private JsonElement credit(StubServer.Req r, String op) {
        if (r.uid().isEmpty()) return StubServer.error(2, "not logged in");
        JsonObject grant = data.getAsJsonObject("credit").getAsJsonObject(op);
        int points = grant.get("points").getAsInt();
        AtomicInteger total = s.state(r.uid(), "points", AtomicInteger::new);
        int now = total.addAndGet(points);
        String level = "";
        for (JsonElement l : data.getAsJsonArray("levels")) {
            if (now >= l.getAsJsonObject().get("min").getAsInt()) level = l.getAsJsonObject().get("name").getAsString();
        }
        return StubServer.credit(StubServer.ok(), grant.get("msg").getAsString(), points, level);
    }

    // ---- update check ----
    private StubServer.Resp update(StubServer.Req r) {
        JsonElement app = data.getAsJsonObject("update").get(r.p("appname", ""));
        JsonObject reply;
        if (app == null) {
            reply = StubServer.error(1, "unknown app");
        } else if (r.i("v", 0) < app.getAsJsonObject().get("ver_num").getAsInt()) {
            reply = StubServer.ok(app);
        } else {
            reply = StubServer.ok();
        }
        return StubServer.Resp.text("application/json; charset=utf-8", reply.toString());
    }

    // ---- pages ----
    /** A plain page per known path; a detail page also carries the favourite call its script makes. */
    private StubServer.Resp page(StubServer.Req r) {
        JsonElement e = data.getAsJsonObject("pages").get(r.path);
        if (e == null) return notFound(r);
        JsonObject p = e.getAsJsonObject();
        String title = p.get("title").getAsString();
        String id = p.has("id") ? r.p(p.get("id").getAsString(), "") : "";
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head>\n<body><h1>").append(esc(title)).append("</h1>\n");
        if (!id.isEmpty()) h.append("<p>").append(esc(id)).append("</p>\n");
        if (p.has("fav") && !id.isEmpty()) {
            JsonObject fav = new JsonObject();
            fav.addProperty("favou_id", favouId(r.uid(), p.get("fav").getAsString(), id));
            fav.addProperty("id", id);
            fav.addProperty("type", p.get("fav").getAsString());
            fav.addProperty("url", "http://" + r.host + r.path + "?" + query(r));
            fav.addProperty("title", title + " " + id);
            h.append("<script>if(window.JSInvoker){JSInvoker.action(\"favorite\", '").append(fav.toString().replace("'", "\\'"))
                    .append("');}</script>\n");
        }
        h.append("</body></html>\n");
        return StubServer.Resp.text("text/html; charset=utf-8", h.toString());
    }

    /** The page's query without the uid, as a shared link carries it. */
    private static String query(StubServer.Req r) {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> kv : r.params.entrySet()) {
            if (kv.getKey().equals("uid")) continue;
            if (q.length() > 0) q.append('&');
            try {
                q.append(kv.getKey()).append('=').append(java.net.URLEncoder.encode(kv.getValue(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        return q.toString();
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
