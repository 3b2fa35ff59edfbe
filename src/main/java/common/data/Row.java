/*
 * Ordered map for one result row, keyed by column label, with getters that read null as "", 0 or
 * false.
 */
package common.data;

import java.util.LinkedHashMap;

/**
 * 一行数据,字段名为键
 */
public class Row extends LinkedHashMap<String, Object> {
    /**
     * 空值返回""
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A value counts as true when its text is "1" or "true" in any case, so Integer 1 and Long
        // 1 give true, while BigDecimal 1.0 gives "1.0" and so false.
        return value != null && (value.toString().equals("1") || value.toString().equalsIgnoreCase("true"));
    }

    /**
     * 空值返回0
     */
    public int getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A Number is truncated by intValue, so 5L gives 5; text that is not an integer, such as
        // "abc", makes Integer.parseInt throw NumberFormatException.
        return value == null || value.toString().equals("") ? 0 : Integer.parseInt(value.toString());
    }
}
