/*
 * STAND-IN for the backend's book ops: the book homepage, categories, search by category, book lists (albums), a book's
 * detail, its directory and text (DESede/ECB/PKCS5 + Base64 with the key of src/main/jni/securekey.h, the data's own
 * format), the shelf favourites per uid (favou_*), and the note image of the reader's share. Works on
 * stubs/server/data/books.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class BookOps {

    private final JsonObject data = StubServer.data("books.json").getAsJsonObject();
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    /** Whole text and directory of each book, built from its chapters. */
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, JsonArray> dirs = new LinkedHashMap<>();
    private final AtomicInteger nextFav = new AtomicInteger(1);
    private final String key;
    private final StubServer s;

    private BookOps(StubServer s) throws Exception {
        this.s = s;
        key = readKey();
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            books.put(b.get("id").getAsString(), b);
            StringBuilder text = new StringBuilder();
            JsonArray dir = new JsonArray();
            for (JsonElement c : b.getAsJsonArray("chapters")) {
                JsonObject ch = c.getAsJsonObject();
                String title = ch.get("title").getAsString();
                JsonObject item = new JsonObject();
                item.addProperty("level", ch.get("level").getAsInt());
                item.addProperty("title", title);
                item.addProperty("start", text.length());
                item.addProperty("title_end", text.length() + title.length());
                text.append(title).append('\n');
                if (ch.has("text")) text.append(ch.get("text").getAsString()).append('\n');
                item.addProperty("end", text.length());
                dir.add(item);
            }
            texts.put(b.get("id").getAsString(), text.toString());
            dirs.put(b.get("id").getAsString(), dir);
        }
    }

    public static void register(StubServer s) throws Exception {
        BookOps b = new BookOps(s);
        s.ops.put("zyb_book_homepage", b::homepage);
        s.ops.put("zyb_book_cata", b::cata);
        s.ops.put("zyb_search_book", b::search);
        s.ops.put("zyb_book_album_list", b::albumList);
        s.ops.put("zyb_book_album_detail", b::albumDetail);
        s.ops.put("zyb_book_detail", r -> b.books.containsKey(r.p("id", "")) ? StubServer.ok(b.book(r, r.p("id"))) : StubServer.error(2, "no such book"));
        s.ops.put("zyb_book_dirlist", b::dirList);
        s.ops.put("zyb_book_content", b::content);
        s.ops.put("favou_add", b::favAdd);
        s.ops.put("favou_list", b::favList);
        s.ops.put("favou_del", b::favDel);
        s.routes.put("tcm.example/yian/util/note.php", b::noteImage);
    }

    private static String readKey() throws Exception {
        File f = new File("src/main/jni/securekey.h");
        if (!f.exists()) f = new File(StubServer.dataFile("books.json").getAbsoluteFile().getParentFile(), "../../../src/main/jni/securekey.h");
        Matcher m = Pattern.compile("#define\\s+SECURE_KEY\\s+\"([^\"]+)\"").matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException("no SECURE_KEY in " + f);
        return m.group(1);
    }

    private String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user's shelf: book id to favourite id, in the order added. */
    private Map<String, String> favs(StubServer.Req r) {
        return s.state(r.uid(), "book_favs", LinkedHashMap::new);
    }

    /** A book as the app reads it (MedicalBook.parseJson), with this user's favourite id. */
    private JsonObject book(StubServer.Req r, String id) {
        JsonObject b = books.get(id).deepCopy();
        b.remove("chapters");
        b.addProperty("img", "http://img.example/book/" + id + ".jpg");
        b.addProperty("favou_id", favs(r).getOrDefault(id, "0"));
        return b;
    }

    private JsonArray bookList(StubServer.Req r, Iterable<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) if (books.containsKey(id)) a.add(book(r, id));
        return a;
    }

    private static List<String> ids(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    private JsonObject album(String id) {
        for (JsonElement e : data.getAsJsonArray("albums")) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** The distinct values of a book field, in book order. */
    private JsonArray values(String field) {
        JsonArray a = new JsonArray();
        for (JsonObject b : books.values()) if (!a.contains(b.get(field))) a.add(b.get(field));
        return a;
    }

    private JsonElement homepage(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("homepage")) {
            JsonObject conf = e.getAsJsonObject(), m = new JsonObject();
            String type = conf.get("type").getAsString();
            m.addProperty("type", type);
            m.addProperty("name", conf.has("name") ? conf.get("name").getAsString() : "");
            m.addProperty("title_more", conf.has("title_more") ? conf.get("title_more").getAsString() : "");
            if (type.equals("one_pic")) {
                JsonObject pic = new JsonObject();
                pic.addProperty("id", conf.get("album").getAsString());
                pic.addProperty("img", "http://img.example/album/" + conf.get("album").getAsString() + ".jpg");
                m.add("one_pic", pic);
            } else if (type.equals("hot_rank")) {
                List<String> ids = new ArrayList<>(books.keySet());
                ids.sort((a, b) -> books.get(b).get("grade").getAsInt() - books.get(a).get("grade").getAsInt());
                m.add("hot_rank", bookList(r, ids));
            } else if (type.equals("two_pic")) {
                JsonArray pics = new JsonArray();
                for (JsonElement a : data.getAsJsonArray("albums")) {
                    JsonObject pic = new JsonObject();
                    pic.addProperty("id", a.getAsJsonObject().get("id").getAsString());
                    pic.addProperty("thumb", "http://img.example/album/" + pic.get("id").getAsString() + ".jpg");
                    pics.add(pic);
                }
                m.add("two_pic", pics);
            } else if (type.equals("book_cata")) {
                m.add("book_cata", values(conf.get("cata_en").getAsString()));
            } else if (type.equals("new_book")) {
                String newest = null;
                for (JsonObject b : books.values()) if (newest == null || b.get("create_time").getAsLong() > books.get(newest).get("create_time").getAsLong()) newest = b.get("id").getAsString();
                m.add("new_book", book(r, newest));
            } else if (type.equals("edit_selected")) {
                m.add("edit_selected", bookList(r, ids(conf.getAsJsonArray("books"))));
            }
            out.add(m);
        }
        return StubServer.ok(out);
    }

    private JsonElement cata(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("catas")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.add("cata_content", values(c.get("cata_en").getAsString()));
            out.add(c);
        }
        return StubServer.ok(out);
    }

    /** query is {"<field>":["<value>",...]}; the fixed "book_hot" matches the type or the dynasty. */
    private JsonElement search(StubServer.Req r) {
        JsonObject q = JsonParser.parseString(r.p("query", "{}")).getAsJsonObject();
        List<String> ids = new ArrayList<>();
        for (JsonObject b : books.values()) {
            boolean match = true;
            for (Map.Entry<String, JsonElement> c : q.entrySet()) {
                boolean any = false;
                for (JsonElement v : c.getValue().getAsJsonArray()) {
                    String[] fields = c.getKey().equals("book_hot") ? new String[]{"type", "dynasty"} : new String[]{c.getKey()};
                    for (String f : fields) any |= b.has(f) && b.get(f).getAsString().equals(v.getAsString());
                }
                match &= any;
            }
            if (match) ids.add(b.get("id").getAsString());
        }
        return StubServer.ok(bookList(r, ids));
    }

    private JsonElement albumList(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("albums")) {
            JsonObject a = new JsonObject();
            a.addProperty("id", e.getAsJsonObject().get("id").getAsString());
            a.addProperty("name", e.getAsJsonObject().get("name").getAsString());
            a.addProperty("img", "http://img.example/album/" + a.get("id").getAsString() + ".jpg");
            out.add(a);
        }
        return StubServer.ok(out);
    }

    private JsonElement albumDetail(StubServer.Req r) {
        JsonObject a = album(r.p("id", ""));
        if (a == null) return StubServer.error(2, "no such album");
        JsonObject o = new JsonObject();
        o.addProperty("name", a.get("name").getAsString());
        o.addProperty("recomm", a.get("recomm").getAsString());
        o.addProperty("img", "http://img.example/album/" + a.get("id").getAsString() + ".jpg");
        o.add("book", bookList(r, ids(a.getAsJsonArray("books"))));
        return StubServer.ok(o);
    }

    private JsonElement dirList(StubServer.Req r) throws Exception {
        JsonArray dir = dirs.get(r.p("id", ""));
        return dir == null ? StubServer.error(2, "no such book") : StubServer.ok(new JsonPrimitive(encrypt(dir.toString())));
    }

    /** The whole text (start=0 without end), or [start, end) of it with the caller's callback_id. */
    private JsonElement content(StubServer.Req r) throws Exception {
        String text = texts.get(r.p("id", ""));
        if (text == null) return StubServer.error(2, "no such book");
        int start = Math.max(0, Math.min(r.i("start", 0), text.length()));
        int end = Math.max(start, Math.min(r.i("end", text.length()), text.length()));
        JsonObject o = StubServer.ok(new JsonPrimitive(encrypt(text.substring(start, end))));
        if (r.p("callback_id") != null) o.addProperty("callback_id", r.i("callback_id", -1));
        return o;
    }

    private JsonElement favAdd(StubServer.Req r) {
        String id = r.p("id", "");
        if (!books.containsKey(id)) return StubServer.error(2, "no such book");
        Map<String, String> favs = favs(r);
        String fav;
        synchronized (favs) {
            fav = favs.get(id);
            if (fav == null) {
                fav = "f" + nextFav.getAndIncrement();
                favs.put(id, fav);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", fav);
        return StubServer.ok(o);
    }

    /** The shelf, the book added last first. */
    private JsonElement favList(StubServer.Req r) {
        List<String> ids = new ArrayList<>(favs(r).keySet());
        Collections.reverse(ids);
        return StubServer.ok(bookList(r, ids));
    }

    /** POST id=f1;f2: removes those favourites. */
    private JsonElement favDel(StubServer.Req r) {
        String ids = r.p("id", "");
        if (ids.isEmpty()) return StubServer.error(1, "no id");
        List<String> gone = Arrays.asList(ids.split(";"));
        favs(r).values().removeIf(gone::contains);
        return StubServer.ok();
    }

    /** The reader's note share: keeps the note and answers the address of its picture. */
    private StubServer.Resp noteImage(StubServer.Req r) {
        JsonObject reply;
        if (r.p("note") == null || r.p("text") == null) {
            reply = StubServer.error(1, "note and text needed");
        } else {
            List<Map<String, String>> notes = s.state(r.p("user", ""), "book_note_shares", ArrayList::new);
            notes.add(new LinkedHashMap<>(r.params));
            reply = StubServer.ok();
            reply.addProperty("url", "http://img.example/note/" + Integer.toHexString((r.p("note") + r.p("text")).hashCode()) + ".png");
        }
        return StubServer.Resp.text("application/json; charset=utf-8", reply.toString());
    }
}
