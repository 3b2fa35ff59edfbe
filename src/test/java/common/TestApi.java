/*
 * Test helper. On class load it opens the "default" data source and runs each semicolon-separated
 * statement of /schema.sql. call goes through ApiServlet.answer with no session; ok and err assert
 * the success flag and return data or msg. field reads one column from each row, and query runs
 * SQL. clean removes test data by its zt names and its ids from 9000 up.
 */
package common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import common.data.Row;
import common.data.Rows;
import common.data.db.DBConnect;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Calls the service as ApiServlet.doPost does, on the system tables of the shipped schema;
 * what the tests add is named zt…, app and user ids from 9000 on.
 */
public class TestApi {
    public static final DBConnect DB;

    static {
        try (InputStream in = TestApi.class.getResourceAsStream("/schema.sql")) {
            DB = new DBConnect("default");
            // Splitting on every semicolon means no statement in the schema may contain one inside
            // a literal.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    DB.runSqlUpdate(sql);
                }
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static JSONObject call(String classname, String method, String content) {
        // The content is inserted as raw JSON, while class and method go in single quotes, which
        // fastjson accepts.
        return JSON.parseObject(ApiServlet.answer("{classname:'" + classname + "',method:'" + method + "',content:" + content + "}", null));
    }

    public static Object ok(JSONObject answer) {
        // The whole reply is the assertion message, so a failure shows the error msg.
        assertTrue(answer.toJSONString(), answer.getBooleanValue("success"));
        return answer.get("data");
    }

    public static String err(JSONObject answer) {
        assertFalse(answer.toJSONString(), answer.getBooleanValue("success"));
        return answer.getString("msg");
    }

    /**
     * The values of one field in each row (a JSONArray of objects, or Rows); null as ""
     */
    public static List<Object> field(Object rows, String field) {
        List<Object> values = new ArrayList<>();
        // rows must iterate over maps, which holds for a JSONArray of JSONObject and for Rows of
        // Row.
        for (Object row : (Iterable<?>) rows) {
            Object value = ((Map<?, ?>) row).get(field);
            values.add(value == null ? "" : value);
        }
        return values;
    }

    public static Rows query(String sql) throws YosException {
        return DB.runSqlQuery(sql);
    }

    public static void clean() throws YosException {
        // Every table in the test schema whose name starts with zt is dropped.
        for (Row table : query("select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA='test' and TABLE_NAME like 'zt%'")) {
            DB.runSqlUpdate("drop table " + table.getString("TABLE_NAME"));
        }
        for (String table : new String[]{"sys_object", "sys_objectcols", "sys_objectapps", "sys_datalog"}) {
            // Removes the metadata rows for zt tables as well as the tables themselves.
            DB.runSqlUpdate("delete from " + table + " where table_name like 'zt%'");
        }
        DB.runSqlUpdate("delete from sys_systemapp where systemappid>=9000");
        DB.runSqlUpdate("delete from sys_users where userid>=9000");
        DB.runSqlUpdate("delete from sys_dataquery_sqltemplet where templetname like 'zt%'");
    }
}
