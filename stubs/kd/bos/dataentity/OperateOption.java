// Stand-in for the platform's operate option: the variables of one operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, Object> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public String getVariableValue(String key) {
        Object value = variables.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getVariableValue(String key, String defaultValue) {
        return containsVariable(key) ? getVariableValue(key) : defaultValue;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
