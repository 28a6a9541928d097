/*
 * STAND-IN for the backend's knowledge-tool ops: herbs (with the sift), prescriptions, patent medicines, acupuncture
 * points, famous cases, articles, the weekly issues, the suggestions of every search box (zyb_suggestion) and the book
 * full-text search (zyb_search_content), plus the detail pages the rows open. Works on stubs/server/data/tool_*.json;
 * suggestions for audio and books come from those areas' data files when they are there.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToolOps {

    private static final String HOST = "http://tcm.example";
    /** Rows a section of a combined (res=1) suggestion shows; a single list (res=0) shows up to LIST_NUM. */
    private static final int SECTION_NUM = 3, LIST_NUM = 15;
    /** The kinds of suggestion each suggestion type (a search box) asks for. */
    private static final Map<String, List<String>> SUGG = new HashMap<>();

    static {
        SUGG.put("herb", Arrays.asList("中药"));
        SUGG.put("herb_class", Arrays.asList("功效"));
        SUGG.put("herb_combine", Arrays.asList("中药", "功效"));
        SUGG.put("zyb_presc_suggestion", Arrays.asList("方剂"));
        SUGG.put("ya_patent_presc", Arrays.asList("中成药"));
        SUGG.put("zyb_point", Arrays.asList("经络穴位"));
        SUGG.put("ya_points_disease", Arrays.asList("疾病"));
        SUGG.put("point_combine", Arrays.asList("经络穴位", "疾病"));
        SUGG.put("zyb_case_suggestion", Arrays.asList("名家医案"));
        SUGG.put("ya_audio", Arrays.asList("有声讲堂"));
        SUGG.put("ya_audio_album", Arrays.asList("专辑"));
        SUGG.put("ya_audio_combine", Arrays.asList("专辑", "有声讲堂"));
        SUGG.put("ya_video_expert", Arrays.asList("经典视频"));
        SUGG.put("book", Arrays.asList("中医典籍"));
        SUGG.put("book_all", Arrays.asList("中医典籍", "典籍全文"));
        SUGG.put("ya_yian_tool_combine", Arrays.asList("中药", "方剂", "中成药", "经络穴位", "疾病", "功效", "名家医案",
                "中医典籍", "有声讲堂", "专辑", "经典视频", "典籍全文"));
    }

    private final JsonArray herbs = StubServer.data("tool_herbs.json").getAsJsonArray();
    private final JsonObject prescs = StubServer.data("tool_prescs.json").getAsJsonObject();
    private final JsonArray patents = StubServer.data("tool_patents.json").getAsJsonArray();
    private final JsonObject points = StubServer.data("tool_points.json").getAsJsonObject();
    private final JsonArray cases = StubServer.data("tool_cases.json").getAsJsonArray();
    private final JsonObject articles = StubServer.data("tool_articles.json").getAsJsonObject();
    private final JsonObject weekly = StubServer.data("tool_weekly.json").getAsJsonObject();

    public static void register(StubServer s) {
        ToolOps t = new ToolOps();
        s.ops.put("zyb_search_herb", t::searchHerb);
        s.ops.put("presc_tag", t::prescTag);
        s.ops.put("presc_recomm", r -> {
            JsonObject c = new JsonObject();
            c.add("presc", t.prescRows(p -> p.has("recomm") && p.get("recomm").getAsBoolean()));
            return StubServer.ok(c);
        });
        s.ops.put("zyb_presc_by_herb", r -> StubServer.ok(t.prescRows(p -> has(p, "herbs", r.p("id", "")))));
        s.ops.put("zyb_patent_presc_homepage", r -> t.patentPage(r, p -> true));
        s.ops.put("zyb_patent_presc_list", r -> t.patentPage(r, p -> has(p, "types", r.p("type", ""))));
        s.ops.put("zyb_patent_presc_by_herb", r -> t.patentPage(r, p -> has(p, "herbs", r.p("id", ""))));
        s.ops.put("zyb_point_homepage", r -> StubServer.ok(t.pointRows(p -> p.has("hot"))));
        s.ops.put("zyb_point_list", r -> {
            JsonObject o = StubServer.ok();
            o.add("points", t.pointRows(p -> str(p, "channel").equals(r.p("tag", ""))));
            return o;
        });
        s.ops.put("zyb_point_disease_list", t::pointDiseases);
        s.ops.put("zyb_case_list", t::caseList);
        s.ops.put("zyb_information_cate", r -> StubServer.ok(t.articles.get("cates")));
        s.ops.put("ya_weiwen_list", t::weiwenList);
        s.ops.put("zyb_weekly_list", t::weeklyList);
        s.ops.put("zyb_suggestion", t::suggestion);
        s.ops.put("zyb_search_content", t::searchContent);
        // Detail pages: the common page (title, favourite script) with the item's own text added.
        StubServer.Route base = s.routes.get("tcm.example/");
        t.page(s, base, "/shifang/herb.php", r -> t.herbPage(r.p("herb_id", "")));
        t.page(s, base, "/shifang/prescriptionDetail.php", r -> t.prescPage(r.p("presc_id", "")));
        t.page(s, base, "/zhongyibang/yian/patent_presc_detail/", r -> t.patentDetail(r.p("id", "")));
        t.page(s, base, "/zhongyibang/autognosis/point/", r -> t.pointPage(r.p("id", "")));
        t.page(s, base, "/zhongyibang/point/chans_detail", r -> t.channelPage(r.p("tag", "")));
        t.page(s, base, "/zhongyibang/point/combine/", r -> t.combinePage(r.p("name", "")));
        t.page(s, base, "/zhongyibang/yian/case_detail/", r -> t.casePage(r.p("id", "")));
        t.page(s, base, "/zhongyibang/weiwen/", r -> t.articlePage(r.p("id", "")));
        t.page(s, base, "/zhongyibang/weekly", r -> t.weeklyPage(r.i("id", -1)));
    }

    // ---- helpers ----
    interface Pred { boolean ok(JsonObject o); }
    interface Body { String html(StubServer.Req r); }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    private static boolean has(JsonObject o, String arrayKey, String value) {
        return o.has(arrayKey) && o.getAsJsonArray(arrayKey).contains(JsonParser.parseString(StubServer.GSON.toJson(value)));
    }

    private static List<JsonObject> filter(JsonArray a, Pred p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (p.ok(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static JsonArray copy(List<JsonObject> rows, String... keys) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) {
            JsonObject c = new JsonObject();
            for (String k : keys) if (o.has(k)) c.add(k, o.get(k));
            a.add(c);
        }
        return a;
    }

    /** Pinyin without tones and spaces, lower case: "má huáng" -> "mahuang". */
    private static String plain(String py) {
        return Normalizer.normalize(py, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace(" ", "").toLowerCase();
    }

    private static boolean matches(String query, String name, String py) {
        if (query.isEmpty()) return false;
        String q = query.toLowerCase().replace(" ", "");
        return name.contains(query) || (!py.isEmpty() && plain(py).startsWith(q));
    }

    private static long day(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- herbs ----
    /** query = {"nature":[..],"taste":[..],"tag":[..]}: a herb must have every chosen value. */
    private JsonElement searchHerb(StubServer.Req r) {
        JsonObject q;
        try {
            q = JsonParser.parseString(r.p("query", "{}")).getAsJsonObject();
        } catch (Exception e) {
            return StubServer.error(1, "bad query");
        }
        List<JsonObject> hits = filter(herbs, h -> {
            for (String key : new String[]{"nature", "taste", "tag"}) {
                if (!q.has(key)) continue;
                for (JsonElement v : q.getAsJsonArray(key)) {
                    boolean hit = key.equals("nature") ? str(h, "nature").equals(v.getAsString()) : has(h, key, v.getAsString());
                    if (!hit) return false;
                }
            }
            return true;
        });
        JsonArray a = new JsonArray();
        for (JsonObject h : StubServer.page(hits, r)) {
            JsonObject c = new JsonObject();
            c.addProperty("herb_id", str(h, "herb_id"));
            c.addProperty("name", str(h, "name"));
            c.addProperty("name_tone_py", str(h, "name_tone_py"));
            c.addProperty("img", "");
            a.add(c);
        }
        return StubServer.ok(a);
    }

    // ---- prescriptions ----
    private JsonArray prescRows(Pred p) {
        return copy(filter(prescs.getAsJsonArray("prescs"), p), "id", "name", "function");
    }

    /** Without a name: the top categories. With one: its text, sub-categories and prescriptions. */
    private JsonElement prescTag(StubServer.Req r) {
        JsonObject c = new JsonObject();
        String name = r.p("name");
        JsonArray tags = prescs.getAsJsonArray("tags");
        if (name == null) {
            JsonArray names = new JsonArray();
            for (JsonElement t : tags) names.add(str(t.getAsJsonObject(), "name"));
            c.add("secondClass", names);
            return StubServer.ok(c);
        }
        JsonObject tag = find(tags, "name", name);
        c.addProperty("info", tag == null ? "" : str(tag, "info"));
        c.add("secondClass", tag == null ? new JsonArray() : tag.getAsJsonArray("sub"));
        c.add("presc", prescRows(p -> has(p, "tags", name)));
        return StubServer.ok(c);
    }

    // ---- patent medicines ----
    private JsonElement patentPage(StubServer.Req r, Pred p) {
        JsonArray a = new JsonArray();
        for (JsonObject o : StubServer.page(filter(patents, p), r)) {
            JsonObject c = new JsonObject();
            c.addProperty("id", str(o, "id"));
            c.addProperty("name", str(o, "name"));
            c.addProperty("function", str(o, "function"));
            a.add(c);
        }
        return StubServer.ok(a);
    }

    // ---- points ----
    private JsonArray pointRows(Pred p) {
        return copy(filter(points.getAsJsonArray("points"), p), "point_id", "name", "name_tone_py");
    }

    private JsonElement pointDiseases(StubServer.Req r) {
        JsonObject group = find(points.getAsJsonArray("diseases"), "group", r.p("name", ""));
        JsonArray a = new JsonArray();
        if (group != null) {
            for (JsonElement d : group.getAsJsonArray("sub_species")) {
                JsonObject c = new JsonObject();
                c.add("sub_species", d);
                a.add(c);
            }
        }
        return StubServer.ok(a);
    }

    // ---- famous cases ----
    /** tag = an era ("" for all); query = a disease or words of the title. */
    private JsonElement caseList(StubServer.Req r) {
        String tag = r.p("tag", ""), query = r.p("query", "");
        List<JsonObject> hits = filter(cases, c -> (tag.isEmpty() || str(c, "era").equals(tag))
                && (query.isEmpty() || str(c, "disease").equals(query) || str(c, "title").contains(query)));
        return StubServer.ok(copy(StubServer.page(hits, r), "case_id", "title", "showing", "era"));
    }

    // ---- articles and weekly issues ----
    private JsonElement weiwenList(StubServer.Req r) {
        String tag = r.p("tag", "");
        List<JsonObject> hits = filter(articles.getAsJsonArray("articles"), a -> tag.isEmpty() || str(a, "cate").equals(tag));
        JsonArray out = new JsonArray();
        for (JsonObject a : StubServer.page(hits, r)) {
            JsonObject c = new JsonObject();
            for (String k : new String[]{"id", "title", "account", "read_num", "img"}) c.add(k, a.get(k));
            c.addProperty("favor_id", "0");
            c.addProperty("pub_day", day(str(a, "day")));
            String url = HOST + "/zhongyibang/weiwen/?id=" + str(a, "id");
            c.addProperty("actual_url", url);
            c.addProperty("url", url + "&share=1");
            out.add(c);
        }
        JsonObject o = StubServer.ok(out);
        o.add("wver", articles.get("wver"));
        return o;
    }

    /** Issues are weekly from first_day, ids counting up from first_id; the newest comes first. */
    private JsonElement weeklyList(StubServer.Req r) {
        List<JsonObject> all = new ArrayList<>();
        int count = weekly.get("count").getAsInt(), firstId = weekly.get("first_id").getAsInt();
        for (int no = count; no >= 1; no--) {
            JsonObject c = new JsonObject();
            c.addProperty("id", firstId + no - 1);
            c.addProperty("no", no);
            c.addProperty("pub_time", day(str(weekly, "first_day")) + (no - 1) * 7L * 24 * 3600 * 1000);
            c.addProperty("img", "");
            all.add(c);
        }
        JsonArray a = new JsonArray();
        for (JsonObject c : StubServer.page(all, r)) a.add(c);
        return StubServer.ok(a);
    }

    // ---- suggestions ----
    private JsonObject sugg(String id, String keyword, int showType, String url) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("keyword", keyword);
        c.addProperty("show_type", showType);
        c.addProperty("url", url);
        return c;
    }

    /** The suggestions of one kind for a query (web rows carry their page, native rows their id). */
    private List<JsonObject> suggest(String kind, String q) {
        List<JsonObject> out = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        switch (kind) {
            case "中药":
                for (JsonObject h : filter(herbs, h -> matches(q, str(h, "name"), str(h, "name_tone_py"))))
                    out.add(sugg(str(h, "herb_id"), str(h, "name"), 0, HOST + "/shifang/herb.php?herb_id=" + str(h, "herb_id")));
                break;
            case "功效":
                for (JsonElement h : herbs) for (JsonElement t : h.getAsJsonObject().getAsJsonArray("tag")) names.add(t.getAsString());
                for (String t : names) if (matches(q, t, "")) out.add(sugg(t, t, 1, ""));
                break;
            case "方剂":
                for (JsonObject p : filter(prescs.getAsJsonArray("prescs"), p -> matches(q, str(p, "name"), "")))
                    out.add(sugg(str(p, "id"), str(p, "name"), 0, HOST + "/shifang/prescriptionDetail.php?presc_id=" + str(p, "id")));
                break;
            case "中成药":
                for (JsonObject p : filter(patents, p -> matches(q, str(p, "name"), "")))
                    out.add(sugg(str(p, "id"), str(p, "name"), 0, HOST + "/zhongyibang/yian/patent_presc_detail/?id=" + str(p, "id")));
                break;
            case "经络穴位":
                for (JsonObject p : filter(points.getAsJsonArray("points"), p -> matches(q, str(p, "name"), str(p, "name_tone_py"))))
                    out.add(sugg(str(p, "point_id"), str(p, "name"), 0, HOST + "/zhongyibang/autognosis/point/?id=" + str(p, "point_id")));
                break;
            case "疾病":
                for (JsonElement g : points.getAsJsonArray("diseases"))
                    for (JsonElement d : g.getAsJsonObject().getAsJsonArray("sub_species")) names.add(d.getAsString());
                for (String d : names)
                    if (matches(q, d, "")) out.add(sugg(d, d, 0, HOST + "/zhongyibang/point/combine/?name=" + enc(d)));
                break;
            case "名家医案":
                for (JsonElement c : cases) names.add(str(c.getAsJsonObject(), "disease"));
                for (String d : names) if (matches(q, d, "")) out.add(sugg(d, d, 1, ""));
                break;
            case "有声讲堂":
            case "专辑":
                for (JsonElement a : other("audio.json", "albums")) {
                    JsonObject album = a.getAsJsonObject();
                    if (kind.equals("专辑")) {
                        if (matches(q, str(album, "name"), "")) out.add(sugg(str(album, "id"), str(album, "name"), 1, ""));
                    } else {
                        for (JsonElement t : album.getAsJsonArray("tracks")) {
                            JsonArray track = t.getAsJsonArray();
                            if (matches(q, track.get(1).getAsString(), ""))
                                out.add(sugg(track.get(0).getAsString(), track.get(1).getAsString(), 1, ""));
                        }
                    }
                }
                break;
            case "中医典籍":
                for (JsonElement b : other("books.json", "books")) {
                    JsonObject book = b.getAsJsonObject();
                    if (matches(q, str(book, "book_name") + str(book, "author"), ""))
                        out.add(sugg(str(book, "id"), str(book, "book_name"), 1, ""));
                }
                break;
            case "典籍全文":
                out.addAll(fullText(q, null, null));
                break;
            case "经典视频":
                for (JsonElement a : other("video.json", "albums")) {
                    for (JsonElement e : a.getAsJsonObject().getAsJsonArray("eps")) {
                        JsonArray ep = e.getAsJsonArray();
                        if (matches(q, ep.get(1).getAsString(), ""))
                            out.add(sugg(ep.get(0).getAsString(), ep.get(1).getAsString(), 0, HOST + "/zhongyibang/yian/video_detail/?id=" + ep.get(0).getAsString()));
                    }
                }
                break;
            default:
                break;
        }
        return out;
    }

    /** An array of another area's data file, or an empty one while that area has none. */
    private static JsonArray other(String file, String key) {
        try {
            return StubServer.data(file).getAsJsonObject().getAsJsonArray(key);
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    private static JsonArray rows(List<JsonObject> hits, int max) {
        JsonArray a = new JsonArray();
        for (JsonObject h : hits.subList(0, Math.min(max, hits.size()))) a.add(h);
        return a;
    }

    /** res=0: one list of the box's kind, with top-level total. res=1: a section per kind that has hits. */
    private JsonElement suggestion(StubServer.Req r) {
        List<String> kinds = SUGG.get(r.p("type", ""));
        if (kinds == null) return StubServer.error(1, "unknown suggestion type");
        String q = r.p("query", "").trim();
        if (r.i("res", 0) == 0) {
            List<JsonObject> hits = suggest(kinds.get(0), q);
            JsonObject o = StubServer.ok(rows(hits, LIST_NUM));
            o.addProperty("total", hits.size());
            return o;
        }
        JsonArray sections = new JsonArray();
        for (String kind : kinds) {
            List<JsonObject> hits = suggest(kind, q);
            if (hits.isEmpty()) continue;
            JsonObject sec = new JsonObject();
            sec.addProperty("type", kind);
            sec.addProperty("main_type", kind);
            sec.addProperty("total", hits.size());
            sec.addProperty("more", hits.size() > SECTION_NUM ? 1 : 0);
            sec.add("content", rows(hits, SECTION_NUM));
            sections.add(sec);
        }
        return StubServer.ok(sections);
    }

    /**
     * Book sections holding the query, as {_source{book_name, book_id, content, section_num, section_start, section_title}};
     * the text is laid out as BookOps serves it (each chapter's title and text, each ending in a newline), a section's
     * number is its index in the directory and its start the title's offset. content is the text around the first hit,
     * or the whole section when one section is asked for; hits are marked with <em>.
     */
    private List<JsonObject> fullText(String q, String bookId, String sectionNum) {
        List<JsonObject> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (JsonElement b : other("books.json", "books")) {
            JsonObject book = b.getAsJsonObject();
            if (bookId != null && !str(book, "id").equals(bookId)) continue;
            int pos = 0, num = 0;
            for (JsonElement c : book.getAsJsonArray("chapters")) {
                JsonObject ch = c.getAsJsonObject();
                String title = str(ch, "title"), text = str(ch, "text");
                int start = pos;
                pos += title.length() + 1 + (ch.has("text") ? text.length() + 1 : 0);
                int hit = text.indexOf(q);
                if (hit >= 0 && (sectionNum == null || sectionNum.equals(String.valueOf(num)))) {
                    String part = sectionNum != null ? text : text.substring(Math.max(0, hit - 20), Math.min(text.length(), hit + q.length() + 40));
                    JsonObject src = new JsonObject();
                    src.addProperty("book_name", str(book, "book_name"));
                    src.addProperty("book_id", str(book, "id"));
                    src.addProperty("content", part.replace(q, "<em>" + q + "</em>"));
                    src.addProperty("section_num", String.valueOf(num));
                    src.addProperty("section_start", start);
                    src.addProperty("section_title", title);
                    JsonObject row = new JsonObject();
                    row.add("_source", src);
                    out.add(row);
                }
                num++;
            }
        }
        return out;
    }

    /** Full-text search of the books; content = {"book":[{"name":"book_id",..},{"name":"section_num",..}]} narrows it. */
    private JsonElement searchContent(StubServer.Req r) {
        String bookId = null, sectionNum = null;
        if (r.p("content") != null) {
            for (JsonElement kv : JsonParser.parseString(r.p("content")).getAsJsonObject().getAsJsonArray("book")) {
                String name = str(kv.getAsJsonObject(), "name"), value = str(kv.getAsJsonObject(), "value");
                if (name.equals("book_id")) bookId = value;
                if (name.equals("section_num")) sectionNum = value;
            }
        }
        List<JsonObject> hits = fullText(r.p("query", "").trim(), bookId, sectionNum);
        JsonObject o = StubServer.ok(rows(hits, LIST_NUM));
        o.addProperty("total", hits.size());
        return o;
    }

    // ---- pages ----
    private void page(StubServer s, StubServer.Route base, String path, Body body) {
        s.routes.put("tcm.example" + path, r -> {
            String mine = body.html(r);
            StubServer.Resp common = base == null ? null : base.handle(r);
            String html = common != null && common.status == 200 ? new String(common.bytes, StandardCharsets.UTF_8)
                    : "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head>\n<body>\n</body></html>\n";
            if (mine == null) return StubServer.Resp.of(404, "text/plain", ("not found " + r.path).getBytes(StandardCharsets.UTF_8));
            return StubServer.Resp.text("text/html; charset=utf-8", html.replace("</body>", mine + "</body>"));
        });
    }

    private static String section(String title, String... lines) {
        StringBuilder h = new StringBuilder("<h2>").append(esc(title)).append("</h2>\n");
        for (String l : lines) h.append("<p>").append(esc(l)).append("</p>\n");
        return h.toString();
    }

    private static String join(JsonArray a) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : a) b.append(b.length() > 0 ? "、" : "").append(e.getAsString());
        return b.toString();
    }

    private String names(JsonArray ids, JsonArray from, String idKey) {
        JsonArray n = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject o = find(from, idKey, id.getAsString());
            if (o != null) n.add(str(o, "name"));
        }
        return join(n);
    }

    private String herbPage(String id) {
        JsonObject h = find(herbs, "herb_id", id);
        if (h == null) return null;
        JsonArray in = new JsonArray();
        for (JsonObject p : filter(prescs.getAsJsonArray("prescs"), p -> has(p, "herbs", id))) in.add(str(p, "name"));
        return section(str(h, "name"), str(h, "name_tone_py"), "性：" + str(h, "nature"), "味：" + join(h.getAsJsonArray("taste")),
                "功效：" + join(h.getAsJsonArray("tag")), "方剂：" + join(in));
    }

    private String prescPage(String id) {
        JsonObject p = find(prescs.getAsJsonArray("prescs"), "id", id);
        return p == null ? null : section(str(p, "name"), str(p, "function"), "组成：" + names(p.getAsJsonArray("herbs"), herbs, "herb_id"));
    }

    private String patentDetail(String id) {
        JsonObject p = find(patents, "id", id);
        return p == null ? null : section(str(p, "name"), str(p, "function"), "组成：" + names(p.getAsJsonArray("herbs"), herbs, "herb_id"));
    }

    private String pointPage(String id) {
        JsonObject p = find(points.getAsJsonArray("points"), "point_id", id);
        return p == null ? null : section(str(p, "name"), str(p, "name_tone_py"), "经络：" + str(p, "channel"),
                "主治：" + join(p.getAsJsonArray("treats")));
    }

    private String channelPage(String tag) {
        List<JsonObject> on = filter(points.getAsJsonArray("points"), p -> str(p, "channel").equals(tag));
        JsonArray n = new JsonArray();
        for (JsonObject p : on) n.add(str(p, "name"));
        return on.isEmpty() ? null : section(tag, "穴位：" + join(n));
    }

    private String combinePage(String name) {
        JsonArray n = new JsonArray();
        for (JsonObject p : filter(points.getAsJsonArray("points"), p -> has(p, "treats", name))) n.add(str(p, "name"));
        return n.size() == 0 ? null : section(name, "配穴：" + join(n));
    }

    private String casePage(String id) {
        JsonObject c = find(cases, "case_id", id);
        return c == null ? null : section(str(c, "title"), str(c, "era"), str(c, "showing"));
    }

    private String articlePage(String id) {
        JsonObject a = find(articles.getAsJsonArray("articles"), "id", id);
        return a == null ? null : section(str(a, "title"), str(a, "account") + " " + str(a, "day"));
    }

    private String weeklyPage(int id) {
        int no = id - weekly.get("first_id").getAsInt() + 1;
        if (no < 1 || no > weekly.get("count").getAsInt()) return null;
        return section(str(weekly, "title") + " 第" + no + "期");
    }
}
