/*
 * Immutable description of one result column: the source table, the source column and its Java
 * class, as Rows builds them from JDBC metadata.
 */
package common.data;

/**
 * 查询结果字段的来源表、来源字段及java类型
 */
public class FieldMeta {
    private final String table_name;
    private final String column_name;
    /**
     * Object when the driver's class name cannot be loaded.
     */
    private final Class<?> fieldtype;

    public FieldMeta(String table_name, String column_name, Class<?> fieldtype) {
        this.table_name = table_name;
        this.column_name = column_name;
        this.fieldtype = fieldtype;
    }

    public String getTable_name() {
        return table_name;
    }

    public String getColumn_name() {
        return column_name;
    }

    public Class<?> getFieldtype() {
        return fieldtype;
    }
}
