/*
 * Holds the rows of a query as a list of Row, read in full from a JDBC ResultSet, together with an
 * ordered map from column label to FieldMeta. The map is filled once from the result metadata
 * before any row is read. Rows built with the empty constructor have an empty map and are filled
 * by callers.
 */
package common.data;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 查询结果,附字段信息
 */
public class Rows extends ArrayList<Row> {
    /**
     * Keys are column labels in select order.
     */
    private final LinkedHashMap<String, FieldMeta> fieldMetaMap = new LinkedHashMap<>();

    public Rows() {
    }

    public Rows(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        // JDBC numbers columns from 1.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            Class<?> fieldtype;
            try {
                // The class name may name a class that is not on the classpath, or be null; either
                // way the type falls back to Object.
                fieldtype = Class.forName(meta.getColumnClassName(i));
            } catch (Exception e) {
                fieldtype = Object.class;
            }
            // Keys use the label, so "select a as b" is stored under b while FieldMeta keeps a as
            // the column name; with duplicate labels the last column wins.
            fieldMetaMap.put(meta.getColumnLabel(i), new FieldMeta(meta.getTableName(i), meta.getColumnName(i), fieldtype));
        }
        while (resultSet.next()) {
            Row row = new Row();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Columns sharing a label overwrite each other in the row, so the last one is
                // kept.
                row.put(meta.getColumnLabel(i), resultSet.getObject(i));
            }
            add(row);
        }
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * 取出每行指定字段的值
     */
    public JSONArray toJsonArray(String field) {
        JSONArray array = new JSONArray();
        for (Row row : this) {
            array.add(row.get(field));
        }
        return array;
    }

    public ArrayList<String> getFieldList() {
        // A copy, so changing the list leaves the map as it is.
        return new ArrayList<>(fieldMetaMap.keySet());
    }

    public LinkedHashMap<String, FieldMeta> getFieldMetaMap() {
        // Returns the map itself, not a copy.
        return fieldMetaMap;
    }

    public FieldMeta getFieldMeta(String field) {
        return fieldMetaMap.get(field);
    }
}
