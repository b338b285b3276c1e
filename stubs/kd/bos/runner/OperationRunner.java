// The host's part: runs one operation from a run file the way the platform does, on one plug-in
// instance: initialize, onPreparePropertys, onAddValidators, the validators, the before-transaction
// hook, then in a transaction beginOperationTransaction, the platform's own write (unless the
// plug-in cancels it) and endOperationTransaction, and afterExecuteOperationTransaction. It prints
// the result as JSON. Usage: mvn -q compile exec:java -Dexec.args=<run file>
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationRunner {

    public static void main(String[] args) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()
                .toJson(run(json)));
    }

    public static JsonObject run(String json) {
        return run(JsonParser.parseString(json).getAsJsonObject());
    }

    public static JsonObject run(JsonObject spec) {
        DataStore.clear();
        HRMServiceHelper.getCalls().clear();
        HRAppCache.clear();
        if (spec.has("cache")) {
            spec.getAsJsonObject("cache").entrySet().forEach(app -> app.getValue().getAsJsonObject().entrySet()
                    .forEach(v -> HRAppCache.get(app.getKey()).put(v.getKey(), v.getValue().getAsString())));
        }
        NumberGenerater.getInstance().reset();
        RequestContext.get().setUserId(spec.has("user") ? spec.get("user").getAsString() : "1");
        String entity = spec.get("entity").getAsString();
        String operation = spec.get("operation").getAsString();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        OperateOption option = OperateOption.create();
        if (spec.has("variables")) {
            spec.getAsJsonObject("variables").entrySet().forEach(v -> option.setVariableValue(v.getKey(), v.getValue().getAsString()));
        }
        if (spec.has("store")) {
            for (Map.Entry<String, JsonElement> table : spec.getAsJsonObject("store").entrySet()) {
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    DataStore.put(toRow(MetadataServiceHelper.getDataEntityType(table.getKey()), row.getAsJsonObject()));
                }
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (spec.has("data")) {
            for (JsonElement json : spec.getAsJsonArray("data")) {
                DynamicObject row = toRow(type, json.getAsJsonObject());
                if (row.getLong("id") == 0L) {
                    row.set("id", DataStore.newId());
                }
                rows.add(row);
            }
        }
        if (spec.has("ids")) {
            for (JsonElement id : spec.getAsJsonArray("ids")) {
                DynamicObject row = DataStore.load(entity, id.getAsLong());
                if (row == null) {
                    throw new IllegalArgumentException("no stored " + entity + " row with id " + id);
                }
                rows.add(row);
            }
        }
        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        result.addProperty("success", false);
        result.add("messages", messages);
        try {
            execute(spec, entity, operation, type, option, rows, result, messages);
        } catch (KDInteractionException e) {
            JsonObject interaction = new JsonObject();
            interaction.addProperty("sponsor", e.getSponsor());
            JsonArray texts = new JsonArray();
            e.getContext().getOperateInfos().forEach(info -> texts.add(info.getMessage()));
            interaction.add("messages", texts);
            result.add("interaction", interaction);
        } catch (Exception e) {
            result.addProperty("error", String.valueOf(e));
        }
        JsonArray calls = new JsonArray();
        for (Object[] call : HRMServiceHelper.getCalls()) {
            JsonObject c = new JsonObject();
            c.addProperty("app", (String) call[0]);
            c.addProperty("service", (String) call[1]);
            c.addProperty("method", (String) call[2]);
            c.add("args", toJson(call[3]));
            calls.add(c);
        }
        result.add("calls", calls);
        JsonObject store = new JsonObject();
        DataStore.tables().forEach((name, table) -> {
            if (!table.isEmpty()) {
                JsonArray list = new JsonArray();
                table.values().forEach(row -> list.add(toJson(row)));
                store.add(name, list);
            }
        });
        result.add("store", store);
        return result;
    }

    private static void execute(JsonObject spec, String entity, String operation, MainEntityType type, OperateOption option,
                                List<DynamicObject> rows, JsonObject result, JsonArray messages) throws Exception {
        AbstractOperationServicePlugIn plugin = spec.has("plugin")
                ? (AbstractOperationServicePlugIn) Class.forName(spec.get("plugin").getAsString()).getDeclaredConstructor().newInstance()
                : new HRDataBaseOp();
        plugin.setContext(type, option);
        plugin.initialize(new InitOperationArgs());
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        List<AbstractValidator> validators = new ArrayList<>();
        if (spec.has("validators")) {
            for (JsonElement name : spec.getAsJsonArray("validators")) {
                validators.add((AbstractValidator) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        if ("delete".equals(operation)) {
            validators.add(new BaseDataDeleteValidator());
        }
        DynamicObject[] dataEntities = rows.toArray(new DynamicObject[0]);
        plugin.onAddValidators(new AddValidatorsEventArgs(validators, dataEntities));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            valid.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        boolean ignoreWarn = "true".equals(option.getVariableValue("ignorewarn"));
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setContext(entity, operation, option);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            // Only a row's error messages take it out; the validator's own data array is its input.
            Set<ExtendedDataEntity> kept = new LinkedHashSet<>(valid);
            for (AbstractValidator.Message message : validator.getMessages()) {
                if (message.level == ErrorLevel.Warning && ignoreWarn) {
                    continue;
                }
                messages.add(message(message.row == null ? null : message.row.getDataEntityIndex(), message.level, message.text));
                if (message.row != null) {
                    kept.remove(message.row);
                }
            }
            valid = new ArrayList<>(kept);
        }
        if (valid.isEmpty() && dataEntities.length > 0) {
            return;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(operation, valid);
        plugin.beforeExecuteOperationTransaction(before);
        if (before.cancel) {
            result.addProperty("cancelMessage", before.getCancelMessage());
            return;
        }
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operation, before.getDataEntities());
        Map<String, Map<Long, DynamicObject>> snapshot = DataStore.snapshot();
        try {
            plugin.beginOperationTransaction(args);
            if (!args.isCancelOperation()) {
                platformWrite(operation, entity, args.getDataEntities());
            }
            plugin.endOperationTransaction(args);
        } catch (Exception e) {
            DataStore.restore(snapshot);
            throw e;
        }
        plugin.afterExecuteOperationTransaction(args);
        for (OperateErrorInfo info : plugin.getOperationResult().getAllErrorOrValidateInfo()) {
            messages.add(message(null, info.getLevel(), info.getMessage()));
        }
        result.addProperty("success", plugin.getOperationResult().isSuccess());
    }

    /** The platform's own write of the operation. */
    private static void platformWrite(String operation, String entity, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            switch (operation) {
                case "save":
                case "saveandnew":
                case "savenew":
                    DataStore.put(row);
                    break;
                case "delete":
                    long id = DynamicObject.toLong(row.getPkValue());
                    DataStore.remove(entity, id);
                    // Its sub-class rows go with it.
                    DataStore.tables().values().forEach(table -> table.values().removeIf(stored -> stored.getValues().entrySet().stream()
                            .anyMatch(value -> isPartOf(stored.getDataEntityType().getField(value.getKey()), entity)
                                    && DynamicObject.toLong(value.getValue()) == id)));
                    break;
                case "enable":
                case "disable":
                    row.set("enable", "enable".equals(operation) ? "1" : "0");
                    DataStore.put(row);
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean isPartOf(MainEntityType.Field field, String entity) {
        return field != null && field.isPart() && entity.equals(field.getRefEntity());
    }

    private static JsonObject message(Integer row, ErrorLevel level, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("row", row);
        message.addProperty("level", level.name());
        message.addProperty("text", text);
        return message;
    }

    /** A row of the entity from its JSON form; a row with the id of a stored row starts from it. */
    static DynamicObject toRow(MainEntityType type, JsonObject json) {
        DynamicObject row = null;
        if (json.has("id") && !json.get("id").isJsonNull()) {
            row = DataStore.load(type.getName(), json.get("id").getAsLong());
        }
        if (row == null) {
            row = new DynamicObject(type);
        }
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            MainEntityType.Field f = type.getField(field.getKey());
            JsonElement value = field.getValue();
            if (value.isJsonNull()) {
                row.set(field.getKey(), null);
            } else if (f != null && "entry".equals(f.getType())) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                value.getAsJsonArray().forEach(entry -> entries.add(toRow(f.getEntryType(), entry.getAsJsonObject())));
                row.set(field.getKey(), entries);
            } else if (value.isJsonObject()) {
                row.set(field.getKey(), toRow(MetadataServiceHelper.getDataEntityType(f == null ? "" : f.getRefEntity()), value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                row.set(field.getKey(), value.toString());
            } else {
                JsonPrimitive p = value.getAsJsonPrimitive();
                Object plain = p.isBoolean() ? p.getAsBoolean()
                        : p.isNumber() ? (p.getAsBigDecimal().scale() <= 0 ? p.getAsLong() : p.getAsBigDecimal()) : p.getAsString();
                row.set(field.getKey(), plain);
            }
        }
        return row;
    }

    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof DynamicObject) {
            JsonObject json = new JsonObject();
            ((DynamicObject) value).getValues().forEach((k, v) -> json.add(k, v instanceof DynamicObject
                    ? toJson(((DynamicObject) v).getPkValue()) : toJson(v)));
            return json;
        }
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            ((Iterable<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (value instanceof ILocaleString) {
            return toJson(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return new JsonPrimitive(text.endsWith(" 00:00:00") ? text.substring(0, 10) : text);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
