// Stand-in for the platform's localised text value; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {

    public static final String CURRENT = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        put(CURRENT, text);
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
