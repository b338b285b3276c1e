// Stand-in for the platform's entity metadata: entity number, app id and typed fields, read from
// the application's schema (src/main/resources/schema.json) by EntityMetadataCache.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {

    /** A field: its name, its type ("text", "long", "int", "decimal", "bool", "date", "ltext",
     * "ref", "entry"), the referenced entity of a reference and the row type of an entry. A "part"
     * reference makes its row a sub-class row of the referenced one, deleted together with it. */
    public static class Field implements IDataEntityProperty {
        private final String name;
        private final String type;
        private final String refEntity;
        private final MainEntityType entryType;
        private final boolean part;

        public Field(String name, String type, String refEntity, MainEntityType entryType, boolean part) {
            this.name = name;
            this.type = type;
            this.refEntity = refEntity;
            this.entryType = entryType;
            this.part = part;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getRefEntity() {
            return refEntity;
        }

        public MainEntityType getEntryType() {
            return entryType;
        }

        public boolean isPart() {
            return part;
        }
    }

    private final String name;
    private final String appId;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name, String appId) {
        this.name = name;
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.addAll(fields.values());
        return properties;
    }

    public Field getField(String fieldName) {
        return (Field) fields.get(fieldName);
    }
}
