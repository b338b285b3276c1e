// Stand-in for the platform's metadata cache: builds MainEntityType from the application's schema
// (schema.json on the class path). An entity missing from the schema gets an empty type whose app
// id is the prefix of its number.
package kd.bos.entity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class EntityMetadataCache {

    private static JsonObject schema;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            JsonObject entity = schema().getAsJsonObject(entityNumber);
            String app = entity != null && entity.has("app") ? entity.get("app").getAsString()
                    : entityNumber.contains("_") ? entityNumber.substring(0, entityNumber.indexOf('_')) : entityNumber;
            type = new MainEntityType(entityNumber, app);
            TYPES.put(entityNumber, type);
            if (entity != null) {
                addFields(type, entity.getAsJsonObject("fields"));
            }
        }
        return type;
    }

    private static void addFields(MainEntityType type, JsonObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue().isJsonObject()) {
                MainEntityType entryType = new MainEntityType(type.getName() + "." + name, type.getAppId());
                addFields(entryType, field.getValue().getAsJsonObject());
                type.getFields().put(name, new MainEntityType.Field(name, "entry", null, entryType, false));
            } else {
                String spec = field.getValue().getAsString();
                if (spec.startsWith("ref:") || spec.startsWith("part:")) {
                    type.getFields().put(name, new MainEntityType.Field(name, "ref", spec.substring(spec.indexOf(':') + 1), null,
                            spec.startsWith("part:")));
                } else {
                    type.getFields().put(name, new MainEntityType.Field(name, spec, null, null, false));
                }
            }
        }
    }

    private static JsonObject schema() {
        if (schema == null) {
            try (Reader reader = new InputStreamReader(
                    EntityMetadataCache.class.getResourceAsStream("/schema.json"), StandardCharsets.UTF_8)) {
                schema = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("schema.json cannot be read", e);
            }
        }
        return schema;
    }
}
