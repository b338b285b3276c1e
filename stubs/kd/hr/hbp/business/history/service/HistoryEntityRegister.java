// Stand-in for the HR base layer's history registry: reads the application's registrations
// (history.json on the class path), history type id -> registered entities.
package kd.hr.hbp.business.history.service;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.hr.hbp.common.history.model.HistoryEntityModel;

public class HistoryEntityRegister {

    private static JsonObject registrations;

    public static synchronized List<HistoryEntityModel> getEntityHistoryList(String entityTypeId) {
        if (registrations == null) {
            try (Reader reader = new InputStreamReader(
                    HistoryEntityRegister.class.getResourceAsStream("/history.json"), StandardCharsets.UTF_8)) {
                registrations = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("history.json cannot be read", e);
            }
        }
        List<HistoryEntityModel> models = new ArrayList<>();
        JsonArray list = registrations.getAsJsonArray(entityTypeId);
        if (list != null) {
            for (JsonElement item : list) {
                JsonObject reg = item.getAsJsonObject();
                models.add(new HistoryEntityModel(reg.get("entity").getAsString(), reg.get("his").getAsString(),
                        reg.has("bo") ? reg.get("bo").getAsString() : null));
            }
        }
        return models;
    }

    /** Every registration of every type id. */
    public static List<HistoryEntityModel> getAll() {
        getEntityHistoryList("");
        List<HistoryEntityModel> models = new ArrayList<>();
        registrations.keySet().forEach(typeId -> models.addAll(getEntityHistoryList(typeId)));
        return models;
    }
}
