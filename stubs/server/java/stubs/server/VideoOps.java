/*
 * STAND-IN for the backend's video ops (categories, album lists, an album's episodes) and the episode page the web
 * screen opens, whose script makes the JSInvoker calls the app answers to (videoInfo, videoPlay, videoAlbum,
 * favorite). Works on stubs/server/data/video.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VideoOps {

    private final JsonObject data = StubServer.data("video.json").getAsJsonObject();
    private final StubServer s;

    private VideoOps(StubServer s) {
        this.s = s;
    }

    public static void register(StubServer s) {
        VideoOps v = new VideoOps(s);
        s.ops.put("zyb_video_cate", r -> StubServer.ok(v.data.get("tags")));
        s.ops.put("zyb_video_album_list", v::albumList);
        s.ops.put("zyb_video_album", v::album);
        s.routes.put("tcm.example/zhongyibang/yian/video_detail", v::page);
    }

    private List<JsonObject> albums() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("albums")) out.add(e.getAsJsonObject());
        return out;
    }

    private static String img(String videoId) {
        return "http://img.example/video/" + videoId + ".jpg";
    }

    /** No tag: every album and the tags (the recommended page). A tag ("" = all): its albums, paged when num is given. */
    private JsonElement albumList(StubServer.Req r) {
        String tag = r.p("tag");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject a : albums()) {
            if (tag == null || tag.isEmpty() || a.get("tag").getAsString().equals(tag)) hits.add(a);
        }
        if (r.p("num") != null) hits = StubServer.page(hits, r);
        JsonArray out = new JsonArray();
        for (JsonObject a : hits) {
            JsonArray eps = a.getAsJsonArray("eps");
            JsonObject o = new JsonObject();
            o.addProperty("album", a.get("album").getAsString());
            o.addProperty("album_img", img(eps.get(0).getAsJsonArray().get(0).getAsString()));
            o.addProperty("count", eps.size());
            o.addProperty("class_name", a.get("tag").getAsString());
            out.add(o);
        }
        JsonObject c = new JsonObject();
        c.add("albums", out);
        if (tag == null) c.add("tags", data.get("tags"));
        return StubServer.ok(c);
    }

    private static JsonObject episode(JsonArray ep) {
        JsonObject o = new JsonObject();
        o.addProperty("video_id", ep.get(0).getAsString());
        o.addProperty("imagelink", img(ep.get(0).getAsString()));
        o.addProperty("duration", ep.get(2).getAsString());
        o.addProperty("playnum", ep.get(3).getAsString());
        o.addProperty("title", ep.get(1).getAsString());
        return o;
    }

    /** The episodes of the album named by tag; the first also carries the album's name, description and tags. */
    private JsonElement album(StubServer.Req r) {
        for (JsonObject a : albums()) {
            if (!a.get("album").getAsString().equals(r.p("tag", ""))) continue;
            JsonArray out = new JsonArray();
            for (JsonElement ep : a.getAsJsonArray("eps")) out.add(episode(ep.getAsJsonArray()));
            JsonObject first = out.get(0).getAsJsonObject();
            first.addProperty("album", a.get("album").getAsString());
            first.addProperty("album_desc", a.get("desc").getAsString());
            first.addProperty("tags", a.get("tag").getAsString());
            return StubServer.ok(out);
        }
        return StubServer.error(1, "no such album");
    }

    /** The episode page of &id: on load it hands the player its stream and its favourite state; 播放 reports the play. */
    private StubServer.Resp page(StubServer.Req r) {
        String id = r.p("id", "");
        for (JsonObject a : albums()) {
            for (JsonElement e : a.getAsJsonArray("eps")) {
                JsonArray ep = e.getAsJsonArray();
                if (!ep.get(0).getAsString().equals(id)) continue;
                JsonObject play = new JsonObject();
                play.addProperty("title", ep.get(1).getAsString());
                play.addProperty("playnum", ep.get(3).getAsString());
                play.addProperty("img", img(id));
                play.addProperty("video_id", id);
                play.addProperty("duration", ep.get(2).getAsString());
                JsonObject fav = new JsonObject();
                fav.addProperty("favou_id", favouId(r.uid(), id));
                fav.addProperty("id", id);
                fav.addProperty("type", "video");
                fav.addProperty("url", "http://" + r.host + r.path + "?id=" + id);
                fav.addProperty("title", ep.get(1).getAsString());
                String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>视频详情</title></head>\n<body>\n"
                        + "<h1>" + esc(ep.get(1).getAsString()) + "</h1>\n"
                        + "<button onclick=\"play()\">播放</button> <a onclick=\"album()\">" + esc(a.get("album").getAsString()) + "</a>\n<script>\n"
                        + "function play() { JSInvoker.action('videoPlay', '" + js(play) + "'); }\n"
                        + "function album() { JSInvoker.action('videoAlbum', '" + js(a.get("album").getAsString()) + "'); }\n"
                        + "JSInvoker.action('videoInfo', 'http://video.example/hls/" + id + ".m3u8');\n"
                        + "JSInvoker.action('favorite', '" + js(fav) + "');\n</script>\n</body></html>\n";
                return StubServer.Resp.text("text/html; charset=utf-8", html);
            }
        }
        return StubServer.Resp.of(404, "text/plain", ("no video " + id).getBytes(StandardCharsets.UTF_8));
    }

    /** The video's favourite id for this uid (the favourites are CommonOps' state), "0" when none. */
    private String favouId(String uid, String videoId) {
        if (uid.isEmpty()) return "0";
        List<JsonObject> favs = s.state(uid, "favorites", ArrayList::new);
        synchronized (favs) {
            for (JsonObject f : favs) {
                if ("video".equals(f.get("type").getAsString()) && videoId.equals(f.get("fid").getAsString())) return f.get("id").getAsString();
            }
        }
        return "0";
    }

    /** A JS string literal's body, safe inside a script element. */
    private static String js(Object o) {
        return o.toString().replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
