/*
 * STAND-IN for the backend's audio lecture ops (categories, album lists, album and track details) and the small
 * audio files it hands out (HEAD, GET, and ranged GET answered 206). Works on stubs/server/data/audio.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AudioOps {

    private static final String FILE_HOST = "audio.example";
    private final JsonObject data = StubServer.data("audio.json").getAsJsonObject();
    private final StubServer s;

    private AudioOps(StubServer s) {
        this.s = s;
    }

    public static void register(StubServer s) {
        AudioOps a = new AudioOps(s);
        s.ops.put("zyb_audio_cate", r -> StubServer.ok(a.data.get("cates")));
        s.ops.put("zyb_audio_album_list", a::albumList);
        s.ops.put("zyb_audio_album_detail", a::albumDetail);
        s.ops.put("zyb_audio_detail", a::detail);
        s.routes.put(FILE_HOST + "/media/", a::file);
    }

    private JsonObject album(String id) {
        for (JsonElement e : data.getAsJsonArray("albums")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The album's favourite id for this uid (the favourites are CommonOps' state), "0" when none. */
    private String favouId(String uid, String albumId) {
        if (uid.isEmpty()) return "0";
        List<JsonObject> favs = s.state(uid, "favorites", ArrayList::new);
        synchronized (favs) {
            for (JsonObject f : favs) {
                if ("audio_album".equals(f.get("type").getAsString()) && albumId.equals(f.get("fid").getAsString())) return f.get("id").getAsString();
            }
        }
        return "0";
    }

    private static String img(JsonObject album) {
        return "http://img.example/audio/" + album.get("id").getAsString() + ".jpg";
    }

    private static int plays(JsonObject album) {
        int n = 0;
        for (JsonElement t : album.getAsJsonArray("tracks")) n += t.getAsJsonArray().get(3).getAsInt();
        return n;
    }

    private JsonObject info(JsonObject album, String uid) {
        JsonObject o = new JsonObject();
        o.addProperty("id", album.get("id").getAsString());
        o.addProperty("name", album.get("name").getAsString());
        o.addProperty("summary", album.get("summary").getAsString());
        o.addProperty("favou_id", favouId(uid, album.get("id").getAsString()));
        o.addProperty("total_audio_num", album.getAsJsonArray("tracks").size());
        o.addProperty("img", img(album));
        o.addProperty("class_name", album.get("class_name").getAsString());
        return o;
    }

    private static JsonObject track(JsonObject album, int pos) {
        JsonArray t = album.getAsJsonArray("tracks").get(pos).getAsJsonArray();
        JsonObject o = new JsonObject();
        o.addProperty("id", t.get(0).getAsString());
        o.addProperty("title", t.get(1).getAsString());
        o.addProperty("img", img(album));
        o.addProperty("class_name", album.get("class_name").getAsString());
        o.addProperty("album_pos", pos + 1);
        o.addProperty("url", "http://" + FILE_HOST + "/media/" + t.get(0).getAsString() + ".wav");
        o.addProperty("duration", t.get(2).getAsInt());
        o.addProperty("playnum", t.get(3).getAsInt());
        o.addProperty("album_id", album.get("id").getAsString());
        return o;
    }

    /** Albums of one category ("" = all), start/num paged. */
    private JsonElement albumList(StubServer.Req r) {
        String type = r.p("type", "");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("albums")) {
            JsonObject a = e.getAsJsonObject();
            if (type.isEmpty() || a.get("class_name").getAsString().equals(type)) hits.add(a);
        }
        JsonArray out = new JsonArray();
        for (JsonObject a : StubServer.page(hits, r)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.get("id").getAsString());
            o.addProperty("name", a.get("name").getAsString());
            o.addProperty("class_name", a.get("class_name").getAsString());
            o.addProperty("playnum", plays(a));
            o.addProperty("img", img(a));
            o.addProperty("summary", a.get("summary").getAsString());
            out.add(o);
        }
        return StubServer.ok(out);
    }

    private JsonElement albumDetail(StubServer.Req r) {
        JsonObject album = album(r.p("id", ""));
        if (album == null) return StubServer.error(1, "no such album");
        JsonArray tracks = new JsonArray();
        for (int i = 0; i < album.getAsJsonArray("tracks").size(); i++) tracks.add(track(album, i));
        JsonObject c = new JsonObject();
        c.add("album_info", info(album, r.uid()));
        c.add("album_audios", tracks);
        return StubServer.ok(c);
    }

    /** A track with its album and the ids of the tracks before and after it in the album. */
    private JsonElement detail(StubServer.Req r) {
        String id = r.p("id", "");
        for (JsonElement e : data.getAsJsonArray("albums")) {
            JsonObject album = e.getAsJsonObject();
            JsonArray tracks = album.getAsJsonArray("tracks");
            for (int i = 0; i < tracks.size(); i++) {
                if (!tracks.get(i).getAsJsonArray().get(0).getAsString().equals(id)) continue;
                JsonObject c = new JsonObject();
                c.add("audio_info", track(album, i));
                if (i > 0) c.add("pre_audio_info", idOnly(tracks, i - 1));
                if (i + 1 < tracks.size()) c.add("next_audio_info", idOnly(tracks, i + 1));
                c.add("album_info", info(album, r.uid()));
                return StubServer.ok(c);
            }
        }
        return StubServer.error(1, "no such audio");
    }

    private static JsonObject idOnly(JsonArray tracks, int i) {
        JsonObject o = new JsonObject();
        o.addProperty("id", tracks.get(i).getAsJsonArray().get(0).getAsString());
        return o;
    }

    /** "/media/<track id>.wav": three seconds of 8 kHz 8-bit mono silence. */
    private StubServer.Resp file(StubServer.Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        String id = name.endsWith(".wav") ? name.substring(0, name.length() - 4) : "";
        for (JsonElement e : data.getAsJsonArray("albums")) {
            for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks")) {
                if (t.getAsJsonArray().get(0).getAsString().equals(id)) return StubServer.file(r, wav(3 * 8000), "audio/wav");
            }
        }
        return StubServer.Resp.of(404, "text/plain", ("no audio " + r.path).getBytes());
    }

    private static byte[] wav(int samples) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }
}
