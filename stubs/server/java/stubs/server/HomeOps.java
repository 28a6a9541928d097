/*
 * STAND-IN for the backend's home feed (zyb_homepage). The banners, tools and question of the day come from
 * stubs/server/data/home.json; the other sections are the first items of the areas' own list ops (the books of the
 * book home page, audio albums, video albums and tags, weekly issues, articles), so every item the feed shows opens a
 * real one.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class HomeOps {

    private final JsonObject data = StubServer.data("home.json").getAsJsonObject();
    private final StubServer s;

    private HomeOps(StubServer s) {
        this.s = s;
    }

    public static void register(StubServer s) {
        HomeOps h = new HomeOps(s);
        s.ops.put("zyb_homepage", h::homepage);
    }

    private JsonElement homepage(StubServer.Req r) throws Exception {
        JsonObject c = new JsonObject();
        c.add("index", data.get("index"));
        c.add("banner", data.get("banner"));
        c.add("tool", data.get("tool"));
        c.add("qa", data.get("qa"));
        c.add("book", books(r));
        c.add("audio_album", list(r, "zyb_audio_album_list", 2));

        JsonObject videos = list(r, "zyb_video_album_list", 0).getAsJsonObject();
        JsonObject video = new JsonObject();
        video.add("content", videos.get("albums"));
        JsonArray tags = new JsonArray();
        for (JsonElement t : videos.getAsJsonArray("tags")) {
            JsonObject tag = new JsonObject();
            tag.add("title", t);
            tag.addProperty("url", "elephant://video/");
            tags.add(tag);
        }
        video.add("tags", tags);
        c.add("video", video);

        c.add("weekly", list(r, "zyb_weekly_list", 3));
        c.add("weiwen", list(r, "ya_weiwen_list", 3));
        return StubServer.ok(c);
    }

    /** The content of another op's reply for the same user: its first num items (num 0: the whole reply). */
    private JsonElement list(StubServer.Req r, String op, int num) throws Exception {
        StubServer.Req sub = new StubServer.Req();
        sub.method = "GET";
        sub.host = r.host;
        sub.path = r.path;
        sub.params.put("op", op);
        sub.params.put("uid", r.uid());
        if (num > 0) {
            sub.params.put("start", "0");
            sub.params.put("num", String.valueOf(num));
        }
        return s.ops.get(op).handle(sub).getAsJsonObject().get("content");
    }

    /** The books of the book area's home page: the ranked ones, then the picked ones. */
    private JsonArray books(StubServer.Req r) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement m : list(r, "zyb_book_homepage", 0).getAsJsonArray()) {
            for (String key : new String[]{"hot_rank", "edit_selected"}) {
                JsonElement books = m.getAsJsonObject().get(key);
                if (books != null && books.isJsonArray()) {
                    for (JsonElement b : books.getAsJsonArray()) if (!out.contains(b)) out.add(b);
                }
            }
        }
        return out;
    }
}
