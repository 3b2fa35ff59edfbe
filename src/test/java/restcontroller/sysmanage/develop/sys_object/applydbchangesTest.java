/*
 * Tests for applydbchanges on sys_object, which turns the table definitions kept in sys_object and
 * sys_objectcols into real tables in the test schema. Each test declares a zt table and its
 * columns through the sys_objectTest helpers, applies, then reads information_schema for column
 * types, nullability, comments, defaults, indexes, the primary key and triggers. The tests also
 * check the status markers: C on a changed column and D on a deleted table before applying,
 * cleared afterward. clean after each test drops the zt tables and their metadata.
 */
package restcontroller.sysmanage.develop.sys_object;

import com.alibaba.fastjson.JSON;
import common.ApiServlet;
import common.TestApi;
import common.YosException;
import common.data.Row;
import common.data.Rows;
import org.junit.After;
import org.junit.Test;

import javax.servlet.http.HttpSession;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static common.TestApi.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static restcontroller.sysmanage.develop.sys_object.sys_objectTest.column;
import static restcontroller.sysmanage.develop.sys_object.sys_objectTest.db;
import static restcontroller.sysmanage.develop.sys_object.sys_objectTest.err;
import static restcontroller.sysmanage.develop.sys_object.sys_objectTest.list;
import static restcontroller.sysmanage.develop.sys_object.sys_objectTest.newTable;
import static restcontroller.sysmanage.develop.sys_object.sys_objectTest.ok;

public class applydbchangesTest {
    private static final String SYS_OBJECT = "sysmanage.develop.sys_object.sys_object";

    @After
    public void clean() throws YosException {
        TestApi.clean();
    }

    private static void apply(String table) {
        // Fails the test unless the call reports success.
        ok("applydbchanges", "{table_name:'" + table + "'}");
    }

    private static Set<Object> indexes(String table) throws YosException {
        // Index names form a set, so an index over several columns appears once.
        return new HashSet<>(field(db("select INDEX_NAME from information_schema.STATISTICS where TABLE_SCHEMA='test' and TABLE_NAME='" + table + "'"), "INDEX_NAME"));
    }

    private static Row dbColumn(String table, String column) throws YosException {
        // The values come in select order: type, nullability, comment; null when the column is
        // absent, which is how a dropped column is detected.
        Rows rows = db("select COLUMN_TYPE, IS_NULLABLE, COLUMN_COMMENT from information_schema.COLUMNS where TABLE_SCHEMA='test' and TABLE_NAME='" + table + "' and COLUMN_NAME='" + column + "'");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String tableComment(String table) throws YosException {
        return db("select TABLE_COMMENT from information_schema.TABLES where TABLE_SCHEMA='test' and TABLE_NAME='" + table + "'").get(0).getString("TABLE_COMMENT");
    }

    @Test
    public void newTableIsCreatedWithIndexesAndPrimaryKey() throws YosException {
        newTable("zt_t");
        // code is declared as varchar of length 20, unique, not null, with default x.
        column("zt_t", "code", "column_type:'varchar',numeric_precision:20,uniqued:true,is_nullable:false,column_default:'x'");
        column("zt_t", "amount", "column_type:'decimal',numeric_precision:12,numeric_scale:2");
        // No index is listed before applying.
        assertEquals(0, list("query_IndexList", "{table_name:'zt_t'}").size());
        boolean[] loggedOut = {false};
        // Every method called on the proxy returns the current flag, and the flag turns true once
        // invalidate is called; this call is made directly to pass that session.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> loggedOut[0] |= method.getName().equals("invalidate"));
        TestApi.ok(JSON.parseObject(ApiServlet.answer("{classname:'" + SYS_OBJECT + "',method:'applydbchanges',content:{table_name:'zt_t'}}", session)));
        // Applying ended the caller's session.
        assertTrue(loggedOut[0]);

        // A precision of 20 on varchar becomes varchar(20), is_nullable false becomes NO, and the
        // comment comes from the column metadata.
        assertEquals(List.of("varchar(20)", "NO", "code说明"), new ArrayList<>(dbColumn("zt_t", "code").values()));
        assertEquals("decimal(12,2)", dbColumn("zt_t", "amount").getString("COLUMN_TYPE"));
        assertEquals("测试表", tableComment("zt_t"));
        // zt_tid and siteid exist without being declared here; code is left out, so its default
        // fills it.
        TestApi.DB.runSqlUpdate("insert into zt_t(zt_tid, siteid) values(1, 's')");
        assertEquals("x", db("select code from zt_t").get(0).getString("code"));
        // The ID column alone forms the primary key.
        assertEquals(List.of("zt_tid"), field(db("select COLUMN_NAME from information_schema.KEY_COLUMN_USAGE where TABLE_SCHEMA='test' and TABLE_NAME='zt_t' and CONSTRAINT_NAME='PRIMARY'"), "COLUMN_NAME"));
        // Unique indexes are named column plus _uindex, for the ID column and for each uniqued
        // column.
        assertEquals(Set.of("PRIMARY", "zt_tid_uindex", "code_uindex"), new HashSet<>(field(ok("query_IndexList", "{table_name:'zt_t'}"), "NAME")));
        // No column keeps a status once applied.
        assertTrue(db("select * from sys_objectcols where table_name='zt_t' and status is not null").isEmpty());

        // A second apply with nothing changed is an error, and so is a table that is not defined.
        assertEquals("无可执行的数据库更改", err("applydbchanges", "{table_name:'zt_t'}"));
        assertEquals("不存在的数据表", err("applydbchanges", "{table_name:'zt_none'}"));
    }

    @Test
    public void changedTableIsAltered() throws YosException {
        newTable("zt_u");
        column("zt_u", "alpha", "column_type:'varchar',numeric_precision:10,uniqued:true");
        column("zt_u", "beta", "column_type:'int',numeric_precision:0");
        apply("zt_u");
        // alpha is redeclared with length 30, a default and a new comment, and without uniqued, so
        // its index should go.
        column("zt_u", "alpha", "column_type:'varchar',numeric_precision:30,column_default:'d',column_comment:'新说明'");
        column("zt_u", "gamma", "column_type:'int',numeric_precision:0,uniqued:true");
        // beta is marked deleted, not removed, until the next apply.
        ok("delete_objectcol", "{table_name:'zt_u',column_name:'beta',isdelete:true}");
        ok("insertormodify_object", "{table_name:'zt_u',table_comment:'改后'}");
        String alpha = "{table_name:'zt_u',where:{condition:'alpha'}}";
        // A changed column carries status C until it is applied.
        assertEquals(List.of("C"), field(ok("queryObjectColList", alpha), "status"));
        apply("zt_u");

        assertEquals(List.of("varchar(30)", "YES", "新说明"), new ArrayList<>(dbColumn("zt_u", "alpha").values()));
        assertTrue(dbColumn("zt_u", "gamma").getString("COLUMN_TYPE").startsWith("int"));
        // The deleted column is dropped from the real table.
        assertEquals(null, dbColumn("zt_u", "beta"));
        // alpha_uindex is gone and gamma_uindex was added.
        assertEquals(Set.of("PRIMARY", "zt_uid_uindex", "gamma_uindex"), indexes("zt_u"));
        assertEquals("改后", tableComment("zt_u"));
        TestApi.DB.runSqlUpdate("insert into zt_u(zt_uid, siteid) values(1, 's')");
        // The default declared in the change is in effect.
        assertEquals("d", db("select alpha from zt_u").get(0).getString("alpha"));
        // The status is cleared; field reads its null as "".
        assertEquals(List.of(""), field(ok("queryObjectColList", alpha), "status"));
        // The metadata row of the deleted column is removed after applying.
        assertTrue(db("select * from sys_objectcols where table_name='zt_u' and column_name='beta'").isEmpty());
    }

    @Test
    public void dataLogTriggersRecordChanges() throws YosException {
        newTable("zt_g");
        // savedatalog asks for change logging on this column.
        column("zt_g", "name", "column_type:'varchar',numeric_precision:20,savedatalog:true");
        // No trigger is listed before applying.
        assertEquals(0, list("query_TriggerList", "{table_name:'zt_g'}").size());
        apply("zt_g");
        // One trigger for each kind of change.
        assertEquals(Set.of("INSERT", "UPDATE", "DELETE"), new HashSet<>(field(ok("query_TriggerList", "{table_name:'zt_g'}"), "EVENT_MANIPULATION")));
        // The user row lets changeuserid 9001 resolve to a name in the log.
        TestApi.DB.runSqlUpdate(List.of("insert into sys_users(userid, name) values(9001, 'zt用户')",
                "insert into zt_g(zt_gid, siteid, name, changeuserid) values(1, 's', '甲', 9001)",
                "update zt_g set name='乙'", "delete from zt_g"));
        Rows log = db("select type, olddata, newdata, changeby from sys_datalog where table_name='zt_g' order by sys_datalogid");
        assertEquals(List.of("insert", "update", "delete"), field(log, "type"));
        // An insert logs {} as its old data; an update logs the previous values; each entry
        // carries the row id as the text dataid.
        assertEquals(List.of("{}", "{\"name\":\"甲\",\"dataid\":\"1\"}", "{\"name\":\"乙\",\"dataid\":\"1\"}"), field(log, "olddata"));
        assertEquals(List.of("{\"name\":\"甲\",\"dataid\":\"1\"}", "{\"name\":\"乙\",\"dataid\":\"1\"}", "{}"), field(log, "newdata"));
        // Row 2 is the delete, whose changeby is the name of user 9001.
        assertEquals("zt用户", log.get(2).getString("changeby"));
    }

    @Test
    public void deletedTableIsDropped() throws YosException {
        newTable("zt_x");
        apply("zt_x");
        ok("delete_object", "{table_name:'zt_x',isdelete:true}");
        String list = "{where:{condition:'zt_x'}}";
        // A deleted table shows status D until applied.
        assertEquals(List.of("D"), field(ok("queryObjectList", list), "status"));
        apply("zt_x");
        // Applying dropped the real table and removed its metadata, so it is no longer listed.
        assertTrue(db("select * from information_schema.TABLES where TABLE_SCHEMA='test' and TABLE_NAME='zt_x'").isEmpty());
        assertTrue(db("select * from sys_objectcols where table_name='zt_x'").isEmpty());
        assertEquals(0, list("queryObjectList", list).size());
    }
}
