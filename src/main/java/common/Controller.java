/*
 * Base class for API controllers. The constructor wraps the request content and reads pageSize,
 * pageNumber and pageSorting from it, giving 0, 0 and "" when they are absent. It also opens the
 * "default" data source; ApiServlet sets the session after construction. The nested Content and
 * ReturnObject carry the request and the JSON reply with success, msg and data. Helpers on the
 * connection give the next table ID, column titles cached from sys_objectcols, and column rows
 * grouped by column name.
 */
package common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import javax.servlet.http.HttpSession;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 接口类的基类
 */
public class Controller {
    /**
     * Shared by all controllers and keyed "table.column"; an entry stays until
     * cleanTableColumnTitle removes it, so a title changed in sys_objectcols is not seen before
     * then.
     */
    private static final Map<String, String> COLUMN_TITLES = new ConcurrentHashMap<>();
    protected Content content;
    protected int pageSize;
    protected int pageNumber;
    protected String pageSorting;
    protected DBConnect dbConnect;
    private HttpSession session;

    public Controller(JSONObject content) throws YosException {
        // A null content becomes an empty object, so the getters below return defaults instead of
        // failing.
        this.content = new Content(content == null ? new JSONObject() : content);
        // A missing pageSize reads as 0, which SQLFactory takes as no limit clause.
        this.pageSize = this.content.getIntValue("pageSize");
        this.pageNumber = this.content.getIntValue("pageNumber");
        this.pageSorting = this.content.getStringValue("pageSorting");
        this.dbConnect = new DBConnect("default");
    }

    /**
     * 请求内容
     */
    public static class Content extends JSONObject {
        public Content(JSONObject content) {
            super(content);
        }

        /**
         * 不存在时返回""
         */
        public String getStringValue(String key) {
            return getString(key, true);
        }

        /**
         * emptyIfAbsent为true时,不存在返回""
         */
        public String getString(String key, boolean emptyIfAbsent) {
            String value = getString(key);
            return value == null && emptyIfAbsent ? "" : value;
        }
    }

    /**
     * 接口返回结果
     */
    public static class ReturnObject {
        private final boolean success;
        private String msg;
        private Object data;

        ReturnObject(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        public ReturnObject setData(Object data) {
            this.data = data;
            return this;
        }

        public ReturnObject setErrMsg(String msg) {
            this.msg = msg;
            return this;
        }

        @Override
        public String toString() {
            // The true argument keeps insertion order, so every reply lists success, msg and data
            // in that order.
            JSONObject object = new JSONObject(true);
            object.put("success", success);
            object.put("msg", msg);
            object.put("data", data);
            // WriteMapNullValue keeps "data":null in the output instead of dropping the key; with
            // circular-reference detection off, an object met twice is written out in full rather
            // than as a $ref.
            return JSON.toJSONString(object, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
        }
    }

    public static ReturnObject getSucReturnObject() {
        return new ReturnObject(true, "成功");
    }

    public static ReturnObject getErrReturnObject() {
        return new ReturnObject(false, "失败");
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    /**
     * 结束调用方的会话
     */
    public void loguserout() {
        if (session != null) {
            session.invalidate();
        }
    }

    /**
     * 表的下一个ID,ID字段为表名+id
     */
    public long createTableID(String table) throws YosException {
        // The ID column is the table name plus "id"; an empty table gives ifnull(null,0)+1 = 1,
        // and a maximum of 41 gives 42.
        Rows rows = dbConnect.runSqlQuery("select ifnull(max(" + table + "id),0)+1 id from " + table);
        // The driver may return the sum as Long, BigInteger or another Number type, so the value
        // goes through Number.
        return ((Number) rows.get(0).get("id")).longValue();
    }

    /**
     * 字段标题,取自sys_objectcols并缓存,没有时返回""
     */
    public String getTableColumnTitle(String table, String column) throws YosException {
        String key = table + "." + column;
        String title = COLUMN_TITLES.get(key);
        if (title == null) {
            SQLFactory sqlFactory = new SQLFactory("sql:select column_title from sys_objectcols where table_name=$table_name$ and column_name=$column_name$");
            sqlFactory.addParameter("table_name", table);
            sqlFactory.addParameter("column_name", column);
            Rows rows = dbConnect.runSqlQuery(sqlFactory);
            // A missing row is cached as "" too, so unknown columns are not queried again.
            title = rows.isEmpty() ? "" : rows.get(0).getString("column_title");
            COLUMN_TITLES.put(key, title);
        }
        return title;
    }

    public void cleanTableColumnTitle(String table, String column) {
        COLUMN_TITLES.remove(table + "." + column);
    }

    /**
     * 表的字段信息,按字段名
     */
    public RowsMap getTableColumns(String table) throws YosException {
        SQLFactory sqlFactory = new SQLFactory("sql:select * from sys_objectcols where table_name=$table_name$");
        sqlFactory.addParameter("table_name", table);
        RowsMap rowsMap = new RowsMap();
        for (Row row : dbConnect.runSqlQuery(sqlFactory)) {
            // Each column name maps to a Rows, so every row is kept if sys_objectcols holds more
            // than one for a name.
            rowsMap.computeIfAbsent(row.getString("column_name"), key -> new Rows()).add(row);
        }
        return rowsMap;
    }
}
