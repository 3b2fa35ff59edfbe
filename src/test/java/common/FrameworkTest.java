/*
 * JUnit tests for the framework: SQLFactory literal writing and paging, Row null handling,
 * rollback of an update list in DBConnect, the answer cache and its cleaning, and the error
 * replies of ApiServlet.answer. Calls go through TestApi against the test database, and clean
 * after each test removes what the tests added.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import common.data.Row;
import common.data.SQLFactory;
import org.junit.After;
import org.junit.Test;
import restcontroller.sysmanage.develop.sys_object.sys_object;

import java.util.List;

import static common.TestApi.err;
import static common.TestApi.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FrameworkTest {
    /**
     * The class name relative to the restcontroller package, as ApiServlet expects it.
     */
    private static final String SYS_OBJECT = "sysmanage.develop.sys_object.sys_object";

    @After
    public void clean() throws YosException {
        TestApi.clean();
    }

    @Test
    public void sqlFactoryWritesParametersAsLiterals() throws YosException {
        SQLFactory sqlFactory = new SQLFactory("sql:select $text$ text,$null$,$nulltext$,$int$,$long$,$bool$,$sql$ $unset$");
        sqlFactory.addParameter("text", "it's a \\ $int$");
        sqlFactory.addParameter("null", null);
        sqlFactory.addParameter("nulltext", "null");
        sqlFactory.addParameter("int", 12);
        sqlFactory.addParameter("long", 3L);
        sqlFactory.addParameter("bool", true);
        sqlFactory.addParameter_SQL("sql", new StringBuffer("1=1"));
        // The quote and backslash are doubled, the $int$ inside the value is left alone, the text
        // "null" becomes NULL like a real null, Long and Boolean go in bare, and $unset$ stays as
        // written.
        assertEquals("select 'it''s a \\\\ $int$' text,NULL,NULL,12,3,true,1=1 $unset$", sqlFactory.getSQL());

        SQLFactory roundTrip = new SQLFactory("sql:select $text$ text");
        roundTrip.addParameter("text", "it's a \\ test");
        // Reading the literal back through the database gives the original text, so the escaping
        // matches how the database parses quotes and backslashes.
        assertEquals("it's a \\ test", TestApi.DB.runSqlQuery(roundTrip).get(0).getString("text"));
    }

    @Test
    public void sqlFactoryPagesTemplateBesideController() throws YosException {
        sys_object controller = new sys_object(new JSONObject());
        // Page 3 with size 3 gives offset (3-1)*3 = 6.
        assertTrue(new SQLFactory(controller, "字段信息查询", 3, 3, "column_name").getSQL().endsWith(" order by column_name limit 6,3"));
        String unpaged = new SQLFactory(controller, "字段信息查询", 0, 0, "").getSQL();
        // A pageSize of 0 and empty sorting add no clause; page 0 is raised to 1 but is not used.
        assertFalse(unpaged.contains("limit") || unpaged.contains("order by"));
    }

    @Test
    public void rowReadsNullsAsEmpty() {
        Row row = new Row();
        row.put("long", 5L);
        row.put("one", 1);
        row.put("zero", 0);
        assertEquals("", row.getString("null"));
        assertEquals(0, row.getInteger("null"));
        assertEquals(5, row.getInteger("long"));
        assertTrue(row.getBoolean("one"));
        // 0 and a missing key both read as false.
        assertFalse(row.getBoolean("zero") || row.getBoolean("null"));
    }

    @Test
    public void runSqlUpdateRollsBackTheWholeList() throws YosException {
        try {
            TestApi.DB.runSqlUpdate(List.of("insert into sys_users(userid,name) values(9101,'zt')", "insert into nosuchtable values(1)"));
            fail();
        } catch (YosException e) {
            assertTrue(e.getMessage().contains("nosuchtable"));
        }
        // The first insert succeeded before the second failed, and it was rolled back with it.
        assertTrue(TestApi.query("select * from sys_users where userid=9101").isEmpty());
    }

    @Test
    public void keptAnswerIsGivenAgainUntilCleaned() throws YosException {
        String content = "{table_name:'zt_cache'}";
        // The first query keeps an empty answer for this content.
        assertEquals(0, ((JSONArray) ok(TestApi.call(SYS_OBJECT, "queryObjectApps", content))).size());
        TestApi.DB.runSqlUpdate(List.of("insert into sys_systemapp values(9001,'ztapp','zt应用')",
                "insert into sys_objectapps values(9001,9001,'zt_cache')"));
        // The database now has a matching row, yet the reply is still the kept empty answer.
        assertEquals(0, ((JSONArray) ok(TestApi.call(SYS_OBJECT, "queryObjectApps", content))).size());
        ok(TestApi.call(SYS_OBJECT, "addObjectApps", "{table_name:'zt_cache',systemappid:9001}"));
        // After addObjectApps both rows appear, the one inserted directly and the added one, so
        // that call cleared the kept answer.
        assertEquals(2, ((JSONArray) ok(TestApi.call(SYS_OBJECT, "queryObjectApps", content))).size());
    }

    @Test
    public void failuresAnswerAsErrors() {
        assertEquals("接口类restcontroller.x.y不存在", err(TestApi.call("x.y", "queryObjectList", "{}")));
        // A missing method and toString, which exists but lacks @API, get the same not-found
        // message.
        assertEquals("接口方法nosuch不存在", err(TestApi.call(SYS_OBJECT, "nosuch", "{}")));
        assertEquals("接口方法toString不存在", err(TestApi.call(SYS_OBJECT, "toString", "{}")));
        // A call with empty content still returns an error reply rather than throwing.
        assertNotNull(err(TestApi.call(SYS_OBJECT, "deleteObjectApps", "{}")));
    }
}
