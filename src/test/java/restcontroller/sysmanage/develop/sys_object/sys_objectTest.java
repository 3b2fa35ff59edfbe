/*
 * Drives the sys_object service through TestApi. Each test sends a JSON-like request string to one
 * method, then checks the returned data or error text. Where the response alone proves too little,
 * it also reads the metadata tables sys_object and sys_objectcols directly. The helpers build on
 * each other: call names the service, ok and err unwrap a success or a failure, list casts a
 * success to an array, and db runs raw SQL. Tests use tables named zt_…, some write rows straight
 * through TestApi.DB, and TestApi.clean runs after each test.
 */
package restcontroller.sysmanage.develop.sys_object;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import common.TestApi;
import common.YosException;
import common.data.Row;
import common.data.Rows;
import org.junit.After;
import org.junit.Test;

import java.util.List;

import static common.TestApi.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class sys_objectTest {
    @After
    public void clean() throws YosException {
        TestApi.clean();
    }

    private static JSONObject call(String method, String content) {
        return TestApi.call("sysmanage.develop.sys_object.sys_object", method, content);
    }

    static Object ok(String method, String content) {
        return TestApi.ok(call(method, content));
    }

    /**
     * Gives the message of a failed call; tests compare it word for word with the service's
     * Chinese error texts.
     */
    static String err(String method, String content) {
        return TestApi.err(call(method, content));
    }

    static JSONArray list(String method, String content) {
        return (JSONArray) ok(method, content);
    }

    static Rows db(String sql) throws YosException {
        return TestApi.query(sql);
    }

    /**
     * Takes row 0 of the result, so the table must already have a sys_object row.
     */
    private static String status(String table) throws YosException {
        return db("select status from sys_object where table_name='" + table + "'").get(0).getString("status");
    }

    /**
     * Builds the title and comment from the column name (column 'note' gets 'note标题' and 'note说明')
     * and fixes scale 0 and nullable. The caller's attributes are appended last and supply
     * column_type and numeric_precision.
     */
    static void column(String table, String column, String attributes) {
        ok("insertormodify_objectcol", "{table_name:'" + table + "',column_name:'" + column + "',column_title:'" + column
                + "标题',column_comment:'" + column + "说明',numeric_scale:0,is_nullable:true," + attributes + "}");
    }

    /**
     * Registers only metadata with the comment 测试表, which the column-list test later reads back
     * through a join; no real database table is created here.
     */
    static void newTable(String table) {
        ok("insertormodify_object", "{table_name:'" + table + "',table_comment:'测试表'}");
    }

    @Test
    public void insertormodify_objectCreatesMetadataThenChangesComment() throws YosException {
        newTable("zt_a");
        assertEquals("A", status("zt_a"));
        // A new table comes with eight columns in this order: its id (table name plus "id"),
        // siteid, then the create and change audit columns.
        assertEquals(List.of("zt_aid", "siteid", "createuserid", "createby", "createdate", "changeuserid", "changeby", "changedate"),
                field(list("queryColumnSequence", "{table_name:'zt_a'}"), "column_name"));
        // The upper-case name reaches the same zt_a row. The new comment also becomes the id
        // column's title and, with "ID" appended, its comment.
        ok("insertormodify_object", "{table_name:'ZT_A',table_comment:'新描述'}");
        assertEquals("新描述", db("select table_comment from sys_object where table_name='zt_a'").get(0).getString("table_comment"));
        Row idColumn = db("select * from sys_objectcols where table_name='zt_a' and column_name='zt_aid'").get(0);
        assertEquals("新描述", idColumn.getString("column_title"));
        assertEquals("新描述ID", idColumn.getString("column_comment"));
        assertEquals("A", status("zt_a"));
    }

    @Test
    public void namesAndTargetsAreChecked() {
        assertEquals("表名必须以小写英文字母开头", err("insertormodify_object", "{table_name:'1zt',table_comment:'x'}"));
        assertEquals("表名必须为小写英文字母或英文数字组合", err("insertormodify_object", "{table_name:'zt-b',table_comment:'x'}"));
        assertEquals("数据表描述不可为空", err("insertormodify_object", "{table_name:'zt_b',table_comment:''}"));
        newTable("zt_b");
        assertEquals("字段名称必须以英文字母开头", err("insertormodify_objectcol", "{table_name:'zt_b',column_name:'_x'}"));
        assertEquals("字段名称为英文字母或英文数字组合", err("insertormodify_objectcol", "{table_name:'zt_b',column_name:'a.b'}"));
        // Shared tail giving a complete type, so the id-column and missing-table checks are what
        // fail, not a type check.
        String column = ",column_type:'int',numeric_precision:0,numeric_scale:0}";
        assertEquals("表ID字段不可修改", err("insertormodify_objectcol", "{table_name:'zt_b',column_name:'zt_bid'" + column));
        assertEquals("zt_none表不存在！", err("insertormodify_objectcol", "{table_name:'zt_none',column_name:'code'" + column));
        assertEquals("表ID字段不可删除", err("delete_objectcol", "{table_name:'zt_b',column_name:'zt_bid'}"));
    }

    @Test
    public void queryObjectListFiltersAndPages() throws YosException {
        newTable("zt_l1");
        newTable("zt_l2");
        column("zt_l2", "ztcolumn", "column_type:'int',numeric_precision:0");
        // App 9001 and the system flag are written directly, because the test needs a known app
        // and a system table.
        TestApi.DB.runSqlUpdate(List.of("insert into sys_systemapp values(9001,'ztapp','zt应用')",
                "update sys_object set issystem=1 where table_name='zt_l2'"));
        ok("addObjectApps", "{table_name:'zt_l1',systemappid:9001}");
        JSONArray all = list("queryObjectList", "{where:{condition:'zt_l'}}");
        assertEquals(List.of("zt_l1", "zt_l2"), field(all, "table_name"));
        // apps holds, per table, the names of its linked apps; a table with no link gets an empty
        // list.
        assertEquals(List.of(List.of("zt应用"), List.of()), field(all, "apps"));
        assertEquals(List.of("zt_l1"), field(list("queryObjectList", "{where:{app:'zt应用'}}"), "table_name"));
        assertEquals(List.of("zt_l2"), field(list("queryObjectList", "{where:{fieldname:'ztcolumn'}}"), "table_name"));
        assertEquals(List.of("zt_l2"), field(list("queryObjectList", "{where:{condition:'zt_l',issystem:'1'}}"), "table_name"));
        // Sorted by name with one row per page, page 2 holds the second table, zt_l2.
        assertEquals(List.of("zt_l2"), field(list("queryObjectList", "{where:{condition:'zt_l'},pageSize:1,pageNumber:2,pageSorting:'t1.table_name'}"), "table_name"));
    }

    @Test
    public void columnListsFilterPageAndOfferOtherTablesColumns() {
        newTable("zt_c");
        newTable("zt_c2");
        column("zt_c", "ztonly", "column_type:'int',numeric_precision:0");
        // Of the nine columns of zt_c, only siteid contains "site".
        assertEquals(List.of("siteid"), field(list("queryObjectColList", "{table_name:'zt_c',where:{condition:'site'}}"), "column_name"));
        // Sorted names start changeby, changedate, changeuserid (page 1), so page 2 of size 3 is
        // createby, createdate, createuserid.
        assertEquals(List.of("createby", "createdate", "createuserid"),
                field(list("queryObjectColList", "{table_name:'zt_c',pageSize:3,pageNumber:2,pageSorting:'column_name'}"), "column_name"));
        // Offers columns of other tables matching "zt_c" for adding to zt_c2. Only zt_c's own
        // ztonly and zt_cid return; the default columns are not offered.
        JSONArray forAdd = list("queryObjectColListForAdd", "{table_name:'zt_c2',where:{condition:'zt_c'},pageSorting:'t1.column_name'}");
        assertEquals(List.of("ztonly", "zt_cid"), field(forAdd, "column_name"));
        assertEquals("测试表", forAdd.getJSONObject(0).getString("table_comment"));
        ok("insertormodify_object", "{table_name:'zt_c',table_comment:'新描述'}");
        // table_comment reflects the changed comment, so it is read from sys_object on each query.
        assertEquals("新描述", list("queryObjectColListForAdd", "{table_name:'zt_c2',where:{condition:'zt_c'},pageSorting:'t1.column_name'}").getJSONObject(0).getString("table_comment"));
    }

    @Test
    public void insertormodify_objectcolAddsThenChanges() throws YosException {
        newTable("zt_o");
        // A text column is stored with numeric_precision null even though 100 was sent.
        column("zt_o", "note", "column_type:'text',numeric_precision:100");
        Row note = db("select * from sys_objectcols where table_name='zt_o' and column_name='note'").get(0);
        assertEquals("A", note.getString("status"));
        assertEquals(null, note.get("numeric_precision"));
        // Clears both statuses so that the next change is recorded as C; a table still at A stays
        // A, as the first test shows.
        TestApi.DB.runSqlUpdate(List.of("update sys_objectcols set status=null where table_name='zt_o'", "update sys_object set status=null where table_name='zt_o'"));
        column("zt_o", "note", "column_type:'varchar',numeric_precision:30,column_default:'无'");
        note = db("select * from sys_objectcols where table_name='zt_o' and column_name='note'").get(0);
        // The second call for the same column changes the existing row, replacing type, precision
        // and default.
        assertEquals(List.of("C", "varchar", 30, "无"), List.of(note.getString("status"), note.getString("column_type"), note.getInteger("numeric_precision"), note.getString("column_default")));
        assertEquals("C", status("zt_o"));
    }

    @Test
    public void deletesMoveStatusesAndRestore() throws YosException {
        newTable("zt_d");
        column("zt_d", "fresh", "column_type:'int',numeric_precision:0");
        // A column still at status A is removed outright rather than marked.
        ok("delete_objectcol", "{table_name:'zt_d',column_name:'fresh',isdelete:true}");
        assertTrue(db("select * from sys_objectcols where column_name='fresh'").isEmpty());
        TestApi.DB.runSqlUpdate(List.of("update sys_objectcols set status=null where table_name='zt_d'", "update sys_object set status=null where table_name='zt_d'"));
        // Once statuses are cleared, deleting marks the column D and the table C instead of
        // removing anything.
        ok("delete_objectcol", "{table_name:'zt_d',column_name:'siteid',isdelete:true}");
        assertEquals("D", db("select status from sys_objectcols where table_name='zt_d' and column_name='siteid'").get(0).getString("status"));
        assertEquals("C", status("zt_d"));
        // isdelete:false restores the column, leaving its status reading as an empty string.
        ok("delete_objectcol", "{table_name:'zt_d',column_name:'siteid',isdelete:false}");
        assertEquals("", db("select status from sys_objectcols where table_name='zt_d' and column_name='siteid'").get(0).getString("status"));

        String siteid = "{table_name:'zt_d',where:{condition:'siteid'}}";
        assertEquals(List.of(""), field(list("queryObjectColList", siteid), "status"));
        // Deleting the table marks it and every one of its columns D; the next assert checks that
        // no column escapes.
        ok("delete_object", "{table_name:'zt_d',isdelete:true}");
        assertEquals("D", status("zt_d"));
        assertEquals(List.of("D"), field(list("queryObjectColList", siteid), "status"));
        assertTrue(db("select * from sys_objectcols where table_name='zt_d' and ifnull(status,'')!='D'").isEmpty());
        // Restoring the table resets only the table's status in this check; the columns are not
        // re-asserted.
        ok("delete_object", "{table_name:'zt_d',isdelete:false}");
        assertEquals("", status("zt_d"));
        newTable("zt_d2");
        // A table still at status A loses both its sys_object row and its sys_objectcols rows.
        ok("delete_object", "{table_name:'zt_d2',isdelete:true}");
        assertTrue(db("select * from sys_objectcols where table_name='zt_d2'").isEmpty());
        assertTrue(db("select * from sys_object where table_name='zt_d2'").isEmpty());
    }

    @Test
    public void appsAreChosenLinkedAndUnlinked() throws YosException {
        TestApi.DB.runSqlUpdate(List.of("insert into sys_systemapp values(9001,'ztapp1','zt应用一'),(9002,'ztapp2','zt应用二')"));
        // Lists apps matching the condition that can be linked to zt_p; zt_p needs no metadata row
        // for this.
        assertEquals(List.of(9001, 9002), field(list("selectObjectApps", "{table_name:'zt_p',where:{condition:'ztapp'}}"), "systemappid"));
        // A condition containing a quote yields an empty list, not a SQL error.
        assertEquals(0, list("selectObjectApps", "{table_name:'zt_p',where:{condition:\"zt's\"}}").size());
        ok("addObjectApps", "{table_name:'zt_p',systemappid:9001}");
        JSONArray apps = list("queryObjectApps", "{table_name:'zt_p'}");
        assertEquals(List.of("zt应用一"), field(apps, "systemappname"));
        // After 9001 is linked, only 9002 is offered.
        assertEquals(List.of(9002), field(list("selectObjectApps", "{table_name:'zt_p',where:{condition:'ztapp'},pageSize:1,pageNumber:1}"), "systemappid"));
        // Unlinking takes the link row's own id, read from queryObjectApps, not the app id.
        ok("deleteObjectApps", "{sys_objectappsid:" + apps.getJSONObject(0).getLong("sys_objectappsid") + "}");
        assertEquals(0, list("queryObjectApps", "{table_name:'zt_p'}").size());
    }

    @Test
    public void columnSequenceIsWrittenAndRead() {
        newTable("zt_s");
        // Sequence 0 puts siteid ahead of the id column, which otherwise comes first.
        ok("updateColumnSequence", "{table_name:'zt_s',columns:[{column_name:'siteid',sequence:0}]}");
        assertEquals(List.of("siteid", "zt_sid"), field(list("queryColumnSequence", "{table_name:'zt_s'}"), "column_name").subList(0, 2));
    }

    @Test
    public void templetSQLIsAddedReadAndDeleted() throws YosException {
        // The Java literal holds four backslashes, which the JSON reading turns into two. The
        // expected SQL later has the same two, so backslashes are stored and returned unchanged.
        ok("insertTempletSQL", "{templetname:'zt模板',datakey:'default',sqlstr:\"select * from sys_object where table_name='a\\\\\\\\b'\"}");
        // The id column may come back as any Number type, so it is widened through longValue.
        long id = ((Number) db("select sys_dataquery_sqltempletid from sys_dataquery_sqltemplet where templetname='zt模板'").get(0).get("sys_dataquery_sqltempletid")).longValue();
        assertEquals("select * from sys_object where table_name='a\\\\b'", ((JSONObject) ok("queryTempletSQL", "{sys_dataquery_sqltempletid:" + id + "}")).getString("sqlstr"));
        ok("deleteTempletSQL", "{sys_dataquery_sqltempletid:" + id + "}");
        // After deletion the same id gives an error, not an empty result.
        assertEquals("找不到有效的SQL模板", err("queryTempletSQL", "{sys_dataquery_sqltempletid:" + id + "}"));
    }

    @Test
    public void dataqueryShowsRowsMetaAndTitles() throws YosException {
        newTable("zt_q");
        // newTable writes only metadata, so the real table and one row are created here.
        TestApi.DB.runSqlUpdate(List.of("create table zt_q(siteid varchar(10))", "insert into zt_q values('s1')"));
        JSONObject data = (JSONObject) ok("dataquery", "{datakey:'default',sql:'select siteid site, count(*) n from zt_q'}");
        assertEquals(List.of("site", "n"), data.getJSONArray("columns"));
        assertEquals("s1", data.getJSONArray("rows").getJSONObject(0).getString("site"));
        JSONObject site = data.getJSONObject("columnsmeta").getJSONObject("site");
        // columnsmeta maps each output alias back to its source table and column, with the title
        // taken from sys_objectcols.
        assertEquals(List.of("zt_q", "siteid", "站点", "String"),
                List.of(site.getString("table_name"), site.getString("column_name"), site.getString("column_title"), site.getString("fieldtype")));
        // The aggregate n has no source column, so its title is empty.
        assertEquals("", data.getJSONObject("columnsmeta").getJSONObject("n").getString("column_title"));
        // Run only for its side effect: it leaves an entry in the cacheing table of the
        // sqliteCache data source that mentions zt_q.
        ok("queryColumnSequence", "{table_name:'zt_q'}");
        JSONObject cache = (JSONObject) ok("dataquery", "{datakey:'sqliteCache',sql:\"select content from cacheing where method like 'queryColumnSequence'\"}");
        assertTrue(cache.getJSONArray("rows").toString().contains("zt_q"));
        assertEquals("数据源nosuch不存在", err("dataquery", "{datakey:'nosuch',sql:'select 1'}"));
        assertEquals("请输入有效的sql语句", err("dataquery", "{datakey:'default'}"));
        // A database error is passed back with its text, which names the bad column.
        assertTrue(err("dataquery", "{datakey:'default',sql:'select nosuchcolumn from sys_object'}").contains("nosuchcolumn"));
    }

    @Test
    public void refreshDbMsgIsDisabled() {
        // The method stays callable but always answers with this error.
        assertEquals("功能已停用", err("refreshDbMsg", "{}"));
    }
}
