/*
 * Reads the runner's result object. rows collects an entity's table from the store, the filtered
 * rows and row narrow it by one field, and messages flattens the message list into row:text lines
 * for verbatim comparison.
 */
package kd.hrmp.hbos.opplugin.web;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reads what the runner gives back: the rows it stored for an entity and its messages. */
public final class Results {

    private Results() {
    }

    public static List<JsonObject> rows(JsonObject result, String entity) {
        List<JsonObject> rows = new ArrayList<>();
        JsonArray table = result.getAsJsonObject("store").getAsJsonArray(entity);
        // An entity that is absent from the store gives an empty list rather than null.
        if (table != null) {
            table.forEach(row -> rows.add(row.getAsJsonObject()));
        }
        return rows;
    }

    /** The rows whose field reads as String.valueOf(value). */
    public static List<JsonObject> rows(JsonObject result, String entity, String field, Object value) {
        List<JsonObject> rows = rows(result, entity);
        // Compares text forms, so a long 410 matches the JSON number 410; rows that lack the field
        // or hold null never match.
        rows.removeIf(row -> !String.valueOf(value).equals(text(row, field)));
        return rows;
    }

    public static JsonObject row(JsonObject result, String entity, String field, Object value) {
        List<JsonObject> rows = rows(result, entity, field, value);
        // The first match in store order, or null when there is none.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static JsonObject row(JsonObject result, String entity, long id) {
        return row(result, entity, "id", id);
    }

    /** Each message as row:text and a line break. */
    public static String messages(JsonObject result) {
        StringBuilder texts = new StringBuilder();
        for (JsonElement m : result.getAsJsonArray("messages")) {
            // The row element is appended in its JSON form, so a numeric row prints bare, as in
            // 0:text.
            texts.append(m.getAsJsonObject().get("row")).append(':').append(text(m.getAsJsonObject(), "text")).append('\n');
        }
        return texts.toString();
    }

    public static String text(JsonObject row, String field) {
        JsonElement value = row.get(field);
        // Missing fields and JSON null fields both read as null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
