/*
 * STAND-IN for the backend's case-record ops: records (ya_consilia_*), folders (ya_directory_*) and reading notes
 * (sf_note_*) kept per uid, search of one's own records, the share mark, and the editors' suggestions on
 * tcm_sugg (zyb_disease_to_office, ya_user_consilia, ya_presc_search). Diseases and templates: data/mr.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MrOps {

    private final JsonObject data = StubServer.data("mr.json").getAsJsonObject();
    private final StubServer s;

    private MrOps(StubServer s) {
        this.s = s;
    }

    public static void register(StubServer s) {
        MrOps m = new MrOps(s);
        s.ops.put("ya_consilia_update", r -> m.update(r, "records"));
        s.ops.put("ya_directory_update", r -> m.update(r, "folders"));
        s.ops.put("ya_consilia_del", r -> m.delete(r, "records"));
        s.ops.put("ya_directory_del", m::deleteFolder);
        s.ops.put("ya_consilia_list", r -> m.list(r, "records"));
        s.ops.put("ya_directory_list", r -> m.list(r, "folders"));
        s.ops.put("sf_note_add", r -> m.update(r, "notes"));
        s.ops.put("sf_note_update", m::updateNote);
        s.ops.put("ya_consilia_search", m::search);
        s.ops.put("ya_consilia_share", m::share);
        s.routes.put("tcm.example/tcm_sugg", m::sugg);
    }

    /** One kind ("records", "folders", "notes") of one uid's items, by id, in the order written. */
    public static Map<String, JsonObject> items(StubServer s, String uid, String kind) {
        return s.state(uid, "mr_" + kind, () -> Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>()));
    }

    private Map<String, JsonObject> items(String uid, String kind) {
        return items(s, uid, kind);
    }

    private static JsonObject content(StubServer.Req r) {
        try {
            return JsonParser.parseString(r.p("content", "")).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private JsonElement update(StubServer.Req r, String kind) {
        JsonObject item = content(r);
        if (r.uid().isEmpty() || item == null || !item.has("id")) return StubServer.error(1, "bad content");
        items(r.uid(), kind).put(item.get("id").getAsString(), item);
        return StubServer.ok();
    }

    private JsonElement delete(StubServer.Req r, String kind) {
        if (r.uid().isEmpty() || r.p("id") == null) return StubServer.error(1, "no id");
        items(r.uid(), kind).remove(r.p("id"));
        return StubServer.ok();
    }

    /** Deleting a folder moves its records to the default folder "-1". */
    private JsonElement deleteFolder(StubServer.Req r) {
        JsonElement reply = delete(r, "folders");
        for (JsonObject record : items(r.uid(), "records").values()) {
            if (record.has("own_dir") && r.p("id", "").equals(record.get("own_dir").getAsString())) {
                record.addProperty("own_dir", "-1");
            }
        }
        return reply;
    }

    private JsonElement updateNote(StubServer.Req r) {
        JsonObject note = content(r);
        if (r.uid().isEmpty() || note == null || !note.has("id")) return StubServer.error(1, "bad content");
        Map<String, JsonObject> notes = items(r.uid(), "notes");
        String id = note.get("id").getAsString();
        if (note.has("delete") && note.get("delete").getAsInt() == 1) {
            notes.remove(id);
        } else {
            JsonObject old = notes.containsKey(id) ? notes.get(id) : new JsonObject();
            for (Map.Entry<String, JsonElement> e : note.entrySet()) old.add(e.getKey(), e.getValue());
            notes.put(id, old);
        }
        return StubServer.ok();
    }

    private JsonElement list(StubServer.Req r, String kind) {
        List<JsonObject> all = new ArrayList<>(items(r.uid(), kind).values());
        all.sort((a, b) -> Long.compare(time(b), time(a)));
        JsonArray page = new JsonArray();
        for (JsonObject o : StubServer.page(all, r)) page.add(o);
        return StubServer.ok(page);
    }

    private static long time(JsonObject o) {
        return o.has("update_time") ? o.get("update_time").getAsLong() : 0;
    }

    /** The user's records whose patient, disease, judgement or showing text holds the query's text. */
    private JsonElement search(StubServer.Req r) {
        String q = "";
        try {
            q = JsonParser.parseString(r.p("query", "{}")).getAsJsonObject().get("query").getAsString().trim();
        } catch (Exception e) {
            return StubServer.error(1, "bad query");
        }
        JsonArray hits = new JsonArray();
        if (!q.isEmpty()) {
            for (JsonObject record : items(r.uid(), "records").values()) {
                for (String f : new String[]{"patient_name", "disease_name", "disease_judge", "disease_showing"}) {
                    if (record.has(f) && !record.get(f).isJsonNull() && record.get(f).getAsString().contains(q)) {
                        hits.add(record);
                        break;
                    }
                }
            }
        }
        return StubServer.ok(hits);
    }

    private JsonElement share(StubServer.Req r) {
        if (r.p("id") == null || !items(r.uid(), "records").containsKey(r.p("id"))) return StubServer.error(2, "no such record");
        s.state(r.uid(), "mr_shared", ArrayList::new).add(r.p("id"));
        return StubServer.ok();
    }

    private StubServer.Resp sugg(StubServer.Req r) {
        String type = r.p("reqtype", ""), q = r.p("querystr", "");
        JsonArray content = new JsonArray();
        if ("zyb_disease_to_office".equals(type)) {
            for (JsonElement d : data.getAsJsonArray("diseases")) {
                if (!q.isEmpty() && d.getAsString().contains(q)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("keyword", d.getAsString());
                    content.add(o);
                }
            }
        } else if ("ya_user_consilia".equals(type)) {
            Set<String> seen = new LinkedHashSet<>();
            for (JsonObject record : items(r.uid(), "records").values()) {
                String name = record.has("patient_name") ? record.get("patient_name").getAsString() : "";
                if (!q.isEmpty() && name.contains(q) && seen.add(name)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("patient_name", name);
                    o.add("patient_sex", record.get("patient_sex"));
                    o.add("patient_age", record.get("patient_age"));
                    content.add(o);
                }
            }
        } else if ("ya_presc_search".equals(type)) {
            for (JsonElement e : data.getAsJsonArray("templates")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("name").getAsString().contains(q) || t.get("herbs").toString().contains("\"" + q)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("keyword", t.get("name").getAsString());
                    o.add("herbs", t.get("herbs"));
                    content.add(o);
                }
            }
        } else {
            return StubServer.Resp.text("application/json; charset=utf-8", StubServer.error(404, "unknown reqtype " + type).toString());
        }
        JsonObject reply = StubServer.ok(content);
        reply.addProperty("querystring", q);
        return StubServer.Resp.of(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
