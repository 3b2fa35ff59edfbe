/*
 * Manages table and column metadata held in sys_object and sys_objectcols, and pushes it into the
 * live MySQL schema. The edit endpoints only write metadata and flag rows with a status: 'A' is
 * treated as not yet in the database, 'C' as changed and 'D' as pending removal. applydbchanges
 * later reads those flags and turns them into create, alter and drop statements. It then rebuilds
 * the data-log triggers, adds a primary key if the table has none, and clears the flags. Query
 * endpoints marked @CACHEING are cached, and each write endpoint names in @CACHEING_CLEAN the
 * query methods whose cached results it invalidates. The class also handles table-to-application
 * links, ad-hoc SQL queries and saved SQL templates.
 */
package restcontroller.sysmanage.develop.sys_object;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.DBConnectPool;
import common.data.db.SQLiteMemory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Each public String method is an endpoint. Controller supplies the request JSON as content, the
 * dbConnect handle, the paging fields, and the success and error builders that every method
 * returns through.
 */
@API(title = "管理端-开发-数据库管理")
public class sys_object extends Controller {
    /**
     * The request body is handed to Controller, which exposes it to every endpoint as content.
     */
    public sys_object(JSONObject content) throws YosException {
        super(content);
    }


    /**
     * Builds an optional filter from the where object, runs the paged table-list template, then
     * adds the linked applications to each returned table row.
     */
    @API(title = "表信息查询")
    @CACHEING
    public String queryObjectList() throws YosException {
        // Seeding the clause with " 1=1 " lets every optional filter begin with "and" whatever mix
        // is present; with no where object the query matches all tables.
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = this.content.getJSONObject("where");
            // A key holding an empty string is treated as absent. For condition "ord", the clause
            // becomes " 1=1  and(t1.table_name like'%ord%' or t1.table_comment like'%ord%' or
            // t1.uniquecolumnname ='ord' )".
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append("t1.table_name like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or t1.table_comment like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or t1.uniquecolumnname ='").append(sqlLiteral(whereObject.getString("condition"))).append("' ");
                where.append(")");
            }
            // issystem is compared as a quoted string, so the client's text is matched exactly
            // against the column value.
            if (whereObject.containsKey("issystem") && !"".equals(whereObject.getString("issystem"))) {
                where.append(" and(");
                where.append("t1.issystem ='").append(sqlLiteral(whereObject.getString("issystem"))).append("' ");
                where.append(")");
            }
            // Matches a table when any application linked through sys_objectapps has a code or
            // name containing the text.
            if (whereObject.containsKey("app") && !"".equals(whereObject.getString("app"))) {
                //查询关联应用
                where.append(" and(");
                where.append("exists (select * from sys_objectapps inner join sys_systemapp on sys_objectapps.systemappid=sys_systemapp.systemappid and sys_objectapps.table_name=t1.table_name and (sys_systemapp.systemapp like'%" + sqlLiteral(whereObject.getString("app")) + "%' or sys_systemapp.systemappname like '%" + sqlLiteral(whereObject.getString("app")) + "%')  )");
                where.append(")");
            }
            // Matches a table when any of its metadata columns has a name or title containing the
            // text.
            if (whereObject.containsKey("fieldname") && !"".equals(whereObject.getString("fieldname"))) {
                //查询字段
                where.append(" and(");
                where.append("exists (select * from sys_objectcols where sys_objectcols.table_name=t1.table_name and (sys_objectcols.column_name like'%" + sqlLiteral(whereObject.getString("fieldname")) + "%' or sys_objectcols.column_title like '%" + sqlLiteral(whereObject.getString("fieldname")) + "%')  )");
                where.append(")");
            }
        }

        // Paging and sorting come from the Controller fields filled from the request.
        SQLFactory selectTable = new SQLFactory(this, "表信息查询", this.pageSize, this.pageNumber, this.pageSorting);
        // The filter goes in as SQL text rather than as a value, which is why each literal inside
        // it was escaped with sqlLiteral above.
        selectTable.addParameter_SQL("where", where);
        selectTable.addParameter("TABLE_SCHEMA", dbConnect.getDBName());
        Rows tableRows = dbConnect.runSqlQuery(selectTable.getSQL());
        // One extra query runs per returned row, so the cost grows with page size, not with the
        // total number of tables.
        for (Row row : tableRows) {
            String table_name = row.getString("table_name");
            SQLFactory sqlFactory = new SQLFactory(this, "数据表关联应用查询");
            sqlFactory.addParameter("table_name", table_name);
            // Only the systemappname column of the link query is kept, as a JSON array stored
            // under apps on the table row.
            row.put("apps", dbConnect.runSqlQuery(sqlFactory.getSQL()).toJsonArray("systemappname"));
        }
        return this.getSucReturnObject().setData(tableRows).toString();
    }

    /**
     * Lists the metadata columns of one table, optionally filtered by a text match on column name
     * or comment.
     */
    @API(title = "表字段信息查询")
    @CACHEING
    public String queryObjectColList() throws YosException {
        String table_name = this.content.getString("table_name");
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = this.content.getJSONObject("where");
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append("column_name like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or column_comment like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append(")");
            }
        }
        // table_name is bound as a value, while the built filter is spliced in as SQL text.
        SQLFactory selectTableCol = new SQLFactory(this, "字段信息查询", this.pageSize, this.pageNumber, this.pageSorting);
        selectTableCol.addParameter("table_name", table_name);
        selectTableCol.addParameter_SQL("where", where);
        Rows tableRows = dbConnect.runSqlQuery(selectTableCol.getSQL());
        return this.getSucReturnObject().setData(tableRows).toString();
    }

    /**
     * Column search used for quick adding. Its condition also matches the owning table's name (t1)
     * and comment (t2), so a user can find columns from other tables.
     */
    @API(title = "快速添加字段查询")
    @CACHEING
    public String queryObjectColListForAdd() throws YosException {
        String table_name = this.content.getString("table_name");
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = this.content.getJSONObject("where");
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append(" t1.column_name like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or t1.column_comment like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or t1.table_name like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or t2.table_comment like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append(")");
            }
        }
        SQLFactory selectTableCol = new SQLFactory(this, "快速添加字段查询", this.pageSize, this.pageNumber, this.pageSorting);
        selectTableCol.addParameter("table_name", table_name);
        selectTableCol.addParameter_SQL("where", where);
        Rows tableRows = dbConnect.runSqlQuery(selectTableCol.getSQL());
        return this.getSucReturnObject().setData(tableRows).toString();
    }

    /**
     * After a table is created or edited, the cached table lists, column lists and ordering are
     * dropped.
     */
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectColList", "queryObjectList", "queryColumnSequence", "queryObjectColListForAdd"}, clazz = sys_object.class))
    @API(title = "新增修改表")
    public String insertormodify_object() throws YosException {
        // The name is lower-cased before the checks, so "Order" is validated and stored as
        // "order".
        String table_name = content.getString("table_name").toLowerCase();
        String table_comment = this.content.getString("table_comment");
        // Only the first character is tested here. "1abc" and "_abc" are rejected, while "abc"
        // passes on to the full check.
        if (table_name.equals("") || !(String.valueOf(table_name.charAt(0))).matches("^[a-zA-Z]*")) {
            return getErrReturnObject().setErrMsg("表名必须以小写英文字母开头").toString();
        } else if (!table_name.replace("_", "").matches("^[a-z0-9]*")) {
            return getErrReturnObject().setErrMsg("表名必须为小写英文字母或英文数字组合").toString();
        } else if ("".equals(table_comment)) {
            return getErrReturnObject().setErrMsg("数据表描述不可为空").toString();
        }

        // All statements are collected first and handed to runSqlUpdate in a single call.
        ArrayList<String> list = new ArrayList<>();
        // An existing sys_object row selects the modify branch; otherwise a new table is staged.
        if (dbConnect.runSqlQuery("select *from sys_object where table_name='" + sqlLiteral(table_name) + "'").isEmpty()) {
            //新建表=================================
            String uniquecolumnname = table_name + "id";
            // sys_object
            SQLFactory insertTable = new SQLFactory(this, "表新增");
            insertTable.addParameter("table_name", table_name);
            insertTable.addParameter("table_comment", table_comment);
            insertTable.addParameter("uniquecolumnname", uniquecolumnname);
            list.add(insertTable.getSQL());
            // sys_objectcols
            // 新增主键字段
            SQLFactory insertCol = new SQLFactory(this, "字段新增");
            insertCol.addParameter("table_name", table_name);
            insertCol.addParameter("column_name", uniquecolumnname);
            insertCol.addParameter("column_title", table_comment + "ID");
            insertCol.addParameter("column_default", "null");
            insertCol.addParameter("numeric_precision", 19);
            insertCol.addParameter("numeric_scale", 0);
            insertCol.addParameter("column_type", "bigint");
            insertCol.addParameter("column_comment", table_comment + "ID");
            insertCol.addParameter("is_nullable", 0);
            insertCol.addParameter("savedatalog", 0);
            insertCol.addParameter("uniqued", 1);
            insertCol.addParameter("sequence", 1);
            list.add(insertCol.getSQL());
            // 新增站点字段
            SQLFactory insertCol1 = new SQLFactory(this, "字段新增");
            insertCol1.addParameter("table_name", table_name);
            insertCol1.addParameter("column_name", "siteid");
            insertCol1.addParameter("column_title", "站点");
            insertCol1.addParameter("column_default", "null");
            insertCol1.addParameter("numeric_precision", 50);
            insertCol1.addParameter("numeric_scale", 0);
            insertCol1.addParameter("column_type", "varchar");
            insertCol1.addParameter("column_comment", "站点ID");
            insertCol1.addParameter("is_nullable", 0);
            insertCol1.addParameter("savedatalog", 0);
            insertCol1.addParameter("uniqued", 0);
            insertCol1.addParameter("sequence", 2);
            list.add(insertCol1.getSQL());
            // 创建人账号ID
            SQLFactory insertCol2 = new SQLFactory(this, "字段新增");
            insertCol2.addParameter("table_name", table_name);
            insertCol2.addParameter("column_name", "createuserid");
            insertCol2.addParameter("column_title", "创建人账号ID");
            insertCol2.addParameter("column_default", "null");
            insertCol2.addParameter("numeric_precision", 19);
            insertCol2.addParameter("numeric_scale", 0);
            insertCol2.addParameter("column_type", "bigint");
            insertCol2.addParameter("column_comment", "创建人账号ID");
            insertCol2.addParameter("is_nullable", 1);
            insertCol2.addParameter("savedatalog", 0);
            insertCol2.addParameter("uniqued", 0);
            insertCol2.addParameter("sequence", 1002);
            list.add(insertCol2.getSQL());
            // 创建人
            SQLFactory insertCol3 = new SQLFactory(this, "字段新增");
            insertCol3.addParameter("table_name", table_name);
            insertCol3.addParameter("column_name", "createby");
            insertCol3.addParameter("column_title", "创建人");
            insertCol3.addParameter("column_default", "null");
            insertCol3.addParameter("numeric_precision", 50);
            insertCol3.addParameter("numeric_scale", 0);
            insertCol3.addParameter("column_type", "varchar");
            insertCol3.addParameter("column_comment", "创建人");
            insertCol3.addParameter("is_nullable", 1);
            insertCol3.addParameter("savedatalog", 0);
            insertCol3.addParameter("uniqued", 0);
            insertCol3.addParameter("sequence", 1003);
            list.add(insertCol3.getSQL());
            // 创建日期
            SQLFactory insertCol4 = new SQLFactory(this, "字段新增");
            insertCol4.addParameter("table_name", table_name);
            insertCol4.addParameter("column_name", "createdate");
            insertCol4.addParameter("column_title", "创建时间");
            insertCol4.addParameter("column_default", "null");
            insertCol4.addParameter("numeric_precision", 19);
            insertCol4.addParameter("numeric_scale", 0);
            insertCol4.addParameter("column_type", "datetime");
            insertCol4.addParameter("column_comment", "创建时间");
            insertCol4.addParameter("is_nullable", 1);
            insertCol4.addParameter("savedatalog", 0);
            insertCol4.addParameter("uniqued", 0);
            insertCol4.addParameter("sequence", 1004);
            list.add(insertCol4.getSQL());
            // 修改人账号ID
            SQLFactory insertCol5 = new SQLFactory(this, "字段新增");
            insertCol5.addParameter("table_name", table_name);
            insertCol5.addParameter("column_name", "changeuserid");
            insertCol5.addParameter("column_title", "修改人账号ID");
            insertCol5.addParameter("column_default", "null");
            insertCol5.addParameter("numeric_precision", 19);
            insertCol5.addParameter("numeric_scale", 0);
            insertCol5.addParameter("column_type", "bigint");
            insertCol5.addParameter("column_comment", "修改人账号ID");
            insertCol5.addParameter("is_nullable", 1);
            insertCol5.addParameter("savedatalog", 0);
            insertCol5.addParameter("uniqued", 0);
            insertCol5.addParameter("sequence", 1007);
            list.add(insertCol5.getSQL());
            // 修改人
            SQLFactory insertCol6 = new SQLFactory(this, "字段新增");
            insertCol6.addParameter("table_name", table_name);
            insertCol6.addParameter("column_name", "changeby");
            insertCol6.addParameter("column_title", "修改人");
            insertCol6.addParameter("column_default", "null");
            insertCol6.addParameter("numeric_precision", 50);
            insertCol6.addParameter("numeric_scale", 0);
            insertCol6.addParameter("column_type", "varchar");
            insertCol6.addParameter("column_comment", "修改人");
            insertCol6.addParameter("is_nullable", 1);
            insertCol6.addParameter("savedatalog", 0);
            insertCol6.addParameter("uniqued", 0);
            insertCol6.addParameter("sequence", 1008);
            list.add(insertCol6.getSQL());
            // 修改日期
            SQLFactory insertCol7 = new SQLFactory(this, "字段新增");
            insertCol7.addParameter("table_name", table_name);
            insertCol7.addParameter("column_name", "changedate");
            insertCol7.addParameter("column_title", "修改时间");
            insertCol7.addParameter("column_default", "null");
            insertCol7.addParameter("numeric_precision", 19);
            insertCol7.addParameter("numeric_scale", 0);
            insertCol7.addParameter("column_type", "datetime");
            insertCol7.addParameter("column_comment", "修改时间");
            insertCol7.addParameter("is_nullable", 1);
            insertCol7.addParameter("savedatalog", 0);
            insertCol7.addParameter("uniqued", 0);
            insertCol7.addParameter("sequence", 1009);
            list.add(insertCol7.getSQL());
        } else {
            // The row is loaded again to read issystem, the current comment and uniquecolumnname
            // for the checks and updates below.
            Rows sys_objectrows = dbConnect.runSqlQuery("select *from sys_object where table_name='" + sqlLiteral(table_name) + "'");
            if (sys_objectrows.isEmpty()) {
                return getErrReturnObject().setErrMsg("不存在的表！").toString();
            } else if (sys_objectrows.get(0).getBoolean("issystem")) {
                return getErrReturnObject().setErrMsg("系统表不可修改！").toString();
            }
            //判断老描述和新描述是否一样
            String old_table_comment = sys_objectrows.get(0).getString("table_comment");
            // When the comment is unchanged, nothing is queued and runSqlUpdate receives an empty
            // list.
            if (!old_table_comment.equals(table_comment)) {
                //描述不同的话更改字段描述
                //更改表描述
                SQLFactory modifyTable = new SQLFactory(this, "表修改");
                modifyTable.addParameter("table_name", table_name);
                modifyTable.addParameter("table_comment", table_comment);
                list.add(modifyTable.getSQL());
                //两个表中根据uniquecolumnname更改ID的描述
                String uniquecolumnname = sys_objectrows.get(0).getString("uniquecolumnname");
                // The key column's title and comment follow the new table comment, e.g. comment
                // "Order" gives title "Order" and comment "OrderID". The case expression sets 'C'
                // only where status is null, so an existing 'A' or 'D' is kept.
                list.add("update sys_objectcols set status=(case when status is null then 'C' else status end ),column_title='" + sqlLiteral(table_comment) + "',column_comment='" + sqlLiteral(table_comment) + "ID' where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(uniquecolumnname) + "'");
                // Columns in other tables that share the key column's name get the same title and
                // comment.
                list.add("update sys_objectcols set status=(case when status is null then 'C' else status end ),column_title='" + sqlLiteral(table_comment) + "',column_comment='" + sqlLiteral(table_comment) + "ID' where table_name!='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(uniquecolumnname) + "'");
                // Those other tables are flagged 'C' only if they had no status, so applydbchanges
                // will also push their column comment change.
                list.add("update sys_object set status=(case when status is null then 'C' else status end ) where table_name!='" + sqlLiteral(table_name) + "' and exists(select * from sys_objectcols where sys_objectcols.table_name=sys_object.table_name and column_name='" + sqlLiteral(uniquecolumnname) + "')");
            }
        }
        // Runs the staged inserts or updates. Nothing here touches the physical table.
        dbConnect.runSqlUpdate(list);
        return getSucReturnObject().toString();
    }


    /**
     * With isdelete true, a table still at status 'A' loses its metadata outright, and any other
     * table is flagged 'D' for applydbchanges to drop. With isdelete false, every status on the
     * table and its columns is cleared, which cancels all staged changes, not only a deletion.
     */
    @API(title = "删除表")
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectList", "queryObjectColList", "queryObjectColListForAdd", "queryColumnSequence"}, clazz = sys_object.class))
    public String delete_object() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        boolean isdelete = content.getBooleanValue("isdelete");

        //判断是否是系统表==================================
        Rows rows = dbConnect.runSqlQuery("select * from sys_object where table_name='" + sqlLiteral(table_name) + "'");
        // A name with no metadata row returns an error that includes the name.
        if (rows.isEmpty()) {
            return getErrReturnObject().setErrMsg(table_name + "表不存在！").toString();
        }
        boolean issystem = rows.get(0).getBoolean("issystem");
        // System tables can never be removed through this endpoint.
        if (issystem) {
            return getErrReturnObject().setErrMsg("系统表不可删除！").toString();
        }
        //删除=========================================================
        ArrayList<String> list = new ArrayList<>();
        String oldstatus = rows.get(0).getString("status");
        if (isdelete) {
            // Status 'A' means applydbchanges has not yet created the table, so removing the
            // metadata rows is enough.
            if (oldstatus.equals("A")) {
                list.add("delete from sys_object where table_name='" + sqlLiteral(table_name) + "'");
                list.add("delete from sys_objectcols where table_name='" + sqlLiteral(table_name) + "'");
            } else {
                // The table and all its columns are flagged 'D'; the physical drop happens in
                // applydbchanges.
                list.add("update sys_object set status='D' where table_name='" + sqlLiteral(table_name) + "'");
                list.add("update sys_objectcols set status='D' where table_name='" + sqlLiteral(table_name) + "'");
            }
        } else {
            // Setting status to null on both tables discards every pending change, including
            // column additions and edits.
            list.add("update sys_object set status=null where table_name='" + sqlLiteral(table_name) + "'");
            list.add("update sys_objectcols set status=null where table_name='" + sqlLiteral(table_name) + "'");
        }
        dbConnect.runSqlUpdate(list);
        return getSucReturnObject().toString();
    }


    /**
     * Validates a column definition, normalises precision for fixed-size types, then inserts or
     * updates the sys_objectcols row and flags the table 'C' if it had no status.
     */
    @API(title = "新增修改表字段")
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectColList", "queryObjectList", "queryObjectColListForAdd", "queryColumnSequence"}, clazz = sys_object.class))
    public String insertormodify_objectcol() throws YosException {
        String table_name = this.content.getString("table_name").toLowerCase();
        String column_name = this.content.getString("column_name").toLowerCase();
        // issync lifts the system-table and key-column guards below. The name checks and the
        // savedatalog check still apply.
        boolean issync = content.getBooleanValue("issync");
        //字段名字检测
        if (column_name.equals("") || !(String.valueOf(column_name.charAt(0))).matches("^[a-z]*")) {
            return getErrReturnObject().setErrMsg("字段名称必须以英文字母开头").toString();
        } else if (!column_name.replace("_", "").matches("^[a-z0-9]*")) {
            return this.getErrReturnObject().setErrMsg("字段名称为英文字母或英文数字组合").toString();
        } else {
            String column_default = content.getStringValue("column_default");
            String column_type = content.getString("column_type");
            String column_comment = this.content.getString("column_comment");
            String column_title = this.content.getString("column_title");
            int numeric_precision = content.getInteger("numeric_precision");
            int numeric_scale = content.getInteger("numeric_scale");
            boolean savedatalog = content.getBooleanValue("savedatalog");
            // Data logging is refused until changeuserid exists, because the triggers from
            // createTrigger read changeuserid from each row.
            if (savedatalog && dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='" + sqlLiteral(table_name) + "' and column_name='changeuserid'").isEmpty()) {
                return this.getErrReturnObject().setErrMsg("添加changeuserid后才可开启数据日志").toString();
            }
            //管理端只保留部分类型,部分类型做统一处理
            switch (column_type) {
                case "int":
                case "date":
                    numeric_precision = 10;
                    numeric_scale = 0;
                    break;
                case "smallint":
                    numeric_precision = 5;
                    numeric_scale = 0;
                    break;
                case "bigint":
                case "datetime":
                    numeric_precision = 19;
                    numeric_scale = 0;
                    break;
                case "text":
                default:
                    break;
            }

            boolean is_nullable = content.getBooleanValue("is_nullable");
            boolean uniqued = content.getBooleanValue("uniqued");
            //====数据检测 ================================================
            //判断表是否存在
            Rows sys_objectRows = dbConnect.runSqlQuery("select *from sys_object where table_name='" + sqlLiteral(table_name) + "'");
            // The table must already have metadata, so columns can only be added to tables staged
            // or created here.
            if (sys_objectRows.isEmpty()) {
                return this.getErrReturnObject().setErrMsg(table_name + "表不存在！").toString();
            } else if (sys_objectRows.get(0).getBoolean("issystem") && !issync) {
                return this.getErrReturnObject().setErrMsg("系统表不可修改！").toString();
            } else if (sys_objectRows.get(0).getString("uniquecolumnname").equals(column_name) && !issync) {
                return this.getErrReturnObject().setErrMsg("表ID字段不可修改").toString();
            }
            //====执行================================================
            ArrayList<String> sqllist = new ArrayList<>();
            //判断字段是否存在
            if (dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(column_name) + "'").isEmpty()) {
                SQLFactory insertCol = new SQLFactory(this, "字段新增");
                insertCol.addParameter("table_name", table_name);
                insertCol.addParameter("column_name", column_name);
                insertCol.addParameter("column_default", column_default);
                insertCol.addParameter("column_type", column_type);
                // text stores the literal "null" as its precision and 0 as its scale, whatever the
                // client sent.
                if (column_type.equals("text")) {
                    insertCol.addParameter("numeric_precision", "null");
                    insertCol.addParameter("numeric_scale", 0);
                } else {
                    insertCol.addParameter("numeric_precision", numeric_precision);
                    insertCol.addParameter("numeric_scale", numeric_scale);
                }
                insertCol.addParameter("column_comment", column_comment);
                insertCol.addParameter("column_title", column_title);
                insertCol.addParameter("is_nullable", is_nullable);
                insertCol.addParameter("savedatalog", savedatalog);
                insertCol.addParameter("uniqued", uniqued);
                // New columns take sequence 3, which places them after siteid (2) and before the
                // audit columns (1002 and up).
                insertCol.addParameter("sequence", 3);
                sqllist.add(insertCol.getSQL());
            } else {
                // The update template is given no sequence, so an edited column keeps its current
                // position.
                SQLFactory modifyCol = new SQLFactory(this, "字段修改");
                modifyCol.addParameter("table_name", table_name);
                modifyCol.addParameter("column_name", column_name);
                modifyCol.addParameter("column_title", column_title);
                modifyCol.addParameter("column_default", column_default);
                modifyCol.addParameter("column_type", column_type);
                if (column_type.equals("text")) {
                    modifyCol.addParameter("numeric_precision", "null");
                    modifyCol.addParameter("numeric_scale", 0);
                } else {
                    modifyCol.addParameter("numeric_precision", numeric_precision);
                    modifyCol.addParameter("numeric_scale", numeric_scale);
                }
                modifyCol.addParameter("column_comment", column_comment);
                modifyCol.addParameter("is_nullable", is_nullable);
                modifyCol.addParameter("savedatalog", savedatalog);
                modifyCol.addParameter("uniqued", uniqued);
                sqllist.add(modifyCol.getSQL());
            }
            // ifnull(status,'')='' matches both null and empty status. A table staged 'A' or 'D'
            // keeps its status, so a new table is not turned into an alter.
            sqllist.add("update sys_object set status='C' where table_name='" + sqlLiteral(table_name) + "' and ifnull(status,'')=''");
            dbConnect.runSqlUpdate(sqllist);
            // This runs after the metadata update has executed, with the table and column just
            // written.
            this.cleanTableColumnTitle(table_name, column_name);
        }
        return getSucReturnObject().toString();
    }


    /**
     * With isdelete true, a column at 'A' is deleted from metadata, and any other column is
     * flagged 'D' with its table set to 'C'. With isdelete false, only a column flagged 'D' is
     * restored to no status.
     */
    @API(title = "删除字段")
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectColList", "queryObjectList", "queryObjectColListForAdd", "queryColumnSequence"}, clazz = sys_object.class))
    public String delete_objectcol() throws YosException {
        String table_name = this.content.getString("table_name").toLowerCase();
        String column_name = this.content.getString("column_name").toLowerCase();
        boolean isdelete = content.getBooleanValue("isdelete");

        //判断表字段是否可删除
        Rows sys_objectRows = dbConnect.runSqlQuery("select *from sys_object where table_name='" + sqlLiteral(table_name) + "'");
        if (sys_objectRows.isEmpty()) {
            return this.getErrReturnObject().setErrMsg(table_name + "表不存在！").toString();
        } else if (sys_objectRows.get(0).getBoolean("issystem")) {
            return this.getErrReturnObject().setErrMsg("系统表不可修改！").toString();
        } else if (sys_objectRows.get(0).getString("uniquecolumnname").equals(column_name)) {
            return this.getErrReturnObject().setErrMsg("表ID字段不可删除").toString();
        }


        //删除=========================================================
        Rows rows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(column_name) + "'");
        if (rows.isEmpty()) {
            return getErrReturnObject().setErrMsg(column_name + "字段不存在！").toString();
        }
        String oldstatus = rows.get(0).getString("status");
        ArrayList<String> list = new ArrayList<>();
        if (isdelete) {
            //判断状态   如果是新增字段
            if ("A".equals(oldstatus)) {
                list.add("delete from sys_objectcols where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(column_name) + "'");
            } else {
                list.add("update sys_objectcols set status='D' where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(column_name) + "'");
                // Setting the table to 'C' routes it through the alter branch of applydbchanges,
                // which is where 'D' columns are dropped.
                list.add("update sys_object set status='C' where table_name='" + sqlLiteral(table_name) + "'");
            }
        } else {
            // A restore request on a column not flagged 'D' queues nothing.
            if ("D".equals(oldstatus)) {
                list.add("update sys_objectcols set status=null where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(column_name) + "'");
            }
        }
        dbConnect.runSqlUpdate(list);
        return getSucReturnObject().toString();
    }

    /**
     * Turns the staged status flags of one table into DDL, runs it together with the status resets
     * in one batch, then rebuilds the triggers and adds a primary key if the table has none.
     */
    @API(title = "数据库应用配置更改")
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectColList", "queryObjectList", "queryObjectColListForAdd", "queryColumnSequence", "query_IndexList", "query_TriggerList"}, clazz = sys_object.class))
    public String applydbchanges() throws YosException {
        String table_name = this.content.getString("table_name").toLowerCase();
        Rows tablerows = dbConnect.runSqlQuery("select * from sys_object where table_name='" + sqlLiteral(table_name) + "'");
        if (tablerows.isEmpty()) {
            return getErrReturnObject().setErrMsg("不存在的数据表").toString();
        }
        // Only columns with a non-null status take part, so unflagged columns are left alone by
        // both the create and the alter paths.
        Rows tablecolrows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + sqlLiteral(table_name) + "' and status is not null ");
        Row tableRow = tablerows.get(0);

        ArrayList<String> sqllist = new ArrayList<>();
        String tablestatus = tableRow.getString("status");
        String table_comment = tableRow.getString("table_comment");
        // 'A' creates the table, 'D' drops it and its metadata, and 'C' alters it column by
        // column. Any other status queues nothing and ends in the error below.
        switch (tablestatus) {
            case "A":
                //创建新表
                //创建表
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("create table ").append(table_name);
                stringBuffer.append("(");
                for (Row tablecolrow : tablecolrows) {
                    String column_name = tablecolrow.getString("column_name");
                    String column_type = tablecolrow.getString("column_type");
                    int numeric_precision = tablecolrow.getInteger("numeric_precision");
                    int numeric_scale = tablecolrow.getInteger("numeric_scale");
                    String column_default = tablecolrow.getString("column_default");
                    boolean is_nullable = tablecolrow.getBoolean("is_nullable");
                    String column_comment = tablecolrow.getString("column_comment");
                    String type = getColumn_type(column_type, numeric_precision, numeric_scale);
                    stringBuffer.append(column_name + " " + type + (column_default.equals("") ? " " : (" default '" + sqlLiteral(column_default) + "' ")) + (is_nullable ? "null" : "not null") + " comment '" + sqlLiteral(column_comment) + "',");
                }
                // Removes the last character of the buffer, which is the comma after the final
                // column definition.
                stringBuffer.replace(stringBuffer.length() - 1, stringBuffer.length(), "");
                stringBuffer.append(")");
                stringBuffer.append("comment '" + sqlLiteral(table_comment) + "';");
                sqllist.add(stringBuffer.toString());
                //创建索引
                for (Row tablecolrow : tablecolrows) {
                    String column_name = tablecolrow.getString("column_name");
                    boolean uniqued = tablecolrow.getBoolean("uniqued");
                    // Two index names are checked: the current "<column>_uindex" and the older
                    // "<table>_<column>_uindex". For table sale_order and column code, these are
                    // "code_uindex" and "sale_order_code_uindex".
                    String oldindexname = table_name + "_" + column_name + "_uindex";
                    String indexname = column_name + "_uindex";
                    // InnoDB's system tables name a table as "dbname/table", so the schema name is
                    // prefixed to match that form.
                    boolean isallreadyhaveoldindex = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='" + dbConnect.getDBName() + "/" + table_name + "' and t1.NAME='" + oldindexname + "'").isNotEmpty();
                    boolean isallreadyhaveindex = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='" + dbConnect.getDBName() + "/" + table_name + "' and t1.NAME='" + indexname + "'").isNotEmpty();
                    // A unique column without the current index gets one, and a non-unique column
                    // loses whichever index exists. These checks run before the batch executes, so
                    // for a brand-new table both flags are false and only create index statements
                    // are queued.
                    if (uniqued && !isallreadyhaveindex) {
                        sqllist.add("create unique index " + indexname + " on " + table_name + " (" + column_name + ");");
                    } else if (!uniqued && isallreadyhaveindex) {
                        sqllist.add("drop index " + indexname + " on " + table_name + ";");
                    } else if (!uniqued && isallreadyhaveoldindex) {
                        sqllist.add("drop index " + oldindexname + " on " + table_name + ";");
                    }
                }
                break;
            case "D":
                //删除表
                boolean isallreadytablehave = !dbConnect.runSqlQuery("SELECT TABLE_NAME,TABLE_COMMENT,TABLE_ROWS  FROM information_schema.`TABLES` where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "'").isEmpty();
                if (isallreadytablehave) {
                    sqllist.add("drop table " + table_name + ";");
                }
                sqllist.add("delete from sys_object where table_name='" + table_name + "';");
                sqllist.add("delete from sys_objectcols where table_name='" + table_name + "';");
                break;
            case "C":
                //表描述
                sqllist.add("alter table " + table_name + " comment '" + sqlLiteral(table_comment) + "';");
                for (Row tablecolrow : tablecolrows) {
                    String colstatus = tablecolrow.getString("status");
                    String column_name = tablecolrow.getString("column_name");
                    String column_type = tablecolrow.getString("column_type");
                    int numeric_precision = tablecolrow.getInteger("numeric_precision");
                    int numeric_scale = tablecolrow.getInteger("numeric_scale");
                    String column_default = tablecolrow.getString("column_default");
                    boolean is_nullable = tablecolrow.getBoolean("is_nullable");
                    String column_comment = tablecolrow.getString("column_comment");
                    boolean uniqued = tablecolrow.getBoolean("uniqued");
                    String oldindexname = table_name + "_" + column_name + "_uindex";
                    String indexname = column_name + "_uindex";
                    boolean isallreadyhaveoldindex = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='" + dbConnect.getDBName() + "/" + table_name + "' and t1.NAME='" + oldindexname + "'").isNotEmpty();
                    boolean isallreadyhaveindex = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='" + dbConnect.getDBName() + "/" + table_name + "' and t1.NAME='" + indexname + "'").isNotEmpty();
                    String type = getColumn_type(column_type, numeric_precision, numeric_scale);
                    // A live column is modified and a missing one is added. For this reason 'A'
                    // and 'C' share one branch, and the live schema decides which statement is
                    // used.
                    boolean isallreadycolhave = !dbConnect.runSqlQuery("SELECT * FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'").isEmpty();
                    switch (colstatus) {
                        case "A":
                        case "C":
                            //字段创建
                            if (isallreadycolhave) {
                                //字段修改
                                sqllist.add("alter table " + table_name + " modify " + column_name + " " + type + (column_default.equals("") ? " " : (" default '" + sqlLiteral(column_default) + "' ")) + (is_nullable ? "null" : "not null") + " comment '" + sqlLiteral(column_comment) + "';");
                            } else {
                                sqllist.add("alter table " + table_name + " add " + column_name + " " + type + (column_default.equals("") ? " " : (" default '" + sqlLiteral(column_default) + "' ")) + (is_nullable ? "null" : "not null") + " comment '" + sqlLiteral(column_comment) + "';");
                            }
                            if (uniqued && !isallreadyhaveindex) {
                                sqllist.add("create unique index " + indexname + " on " + table_name + " (" + column_name + ");");
                            } else if (!uniqued && isallreadyhaveindex) {
                                sqllist.add("drop index " + indexname + " on " + table_name + ";");
                            } else if (!uniqued && isallreadyhaveoldindex) {
                                sqllist.add("drop index " + oldindexname + " on " + table_name + ";");
                            }
                            break;
                        // A 'D' column is dropped only if it still exists, along with whichever of
                        // the two index names it has. Its metadata row is deleted in every case.
                        case "D":
                            if (isallreadycolhave) {
                                sqllist.add("alter table " + table_name + " drop column " + column_name + ";");
                                if (isallreadyhaveindex) {
                                    sqllist.add("drop index " + indexname + " on " + table_name + ";");
                                } else if (isallreadyhaveoldindex) {
                                    sqllist.add("drop index " + oldindexname + " on " + table_name + ";");
                                }
                            }
                            sqllist.add("delete from sys_objectcols where table_name='" + table_name + "' and  column_name='" + column_name + "';");
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Each of 'A', 'C' and 'D' queues at least one statement, so only an unrecognised status
        // reaches this error.
        if (sqllist.isEmpty()) {
            return getErrReturnObject().setErrMsg("无可执行的数据库更改").toString();
        }
        // The resets join the same batch after the DDL. For a dropped table they match no rows,
        // because its metadata was deleted earlier in the batch.
        sqllist.add("update sys_object set status=null,changedate=now() where table_name='" + table_name + "'");
        sqllist.add("update sys_objectcols set status=null where table_name='" + table_name + "'");
        this.loguserout();


        // Every connection in the "default" pool list is closed. A failure on one is printed and
        // the loop carries on with the rest.
        LinkedList<Connection> list = DBConnectPool.POOLS_MAP.get("default");
        for (Connection connection : list) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs the DDL and the status resets. The trigger and key steps below depend on the new
        // structure.
        dbConnect.runSqlUpdate(sqllist);
        // For a dropped table the sys_object row is already gone, so createTrigger only removes
        // any remaining triggers and creates none.
        this.createTrigger(table_name);

        //主键的修改
        if (!tablestatus.equals("D") &&
                dbConnect.runSqlQuery("select *from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_NAME='" + table_name + "' and CONSTRAINT_NAME='PRIMARY'").isEmpty()) {
            String uniquecolumnname = tableRow.getString("uniquecolumnname");
            // A table with an empty uniquecolumnname gets no primary key.
            if (!uniquecolumnname.equalsIgnoreCase("")) {
                dbConnect.runSqlUpdate("alter table " + table_name + " add constraint " + table_name + "_pk primary key (" + uniquecolumnname + ");");
            }
        }
        return getSucReturnObject().toString();
    }

    /**
     * Drops the three data-log triggers of a table if present, then recreates them when logging is
     * possible. Each trigger writes one sys_datalog row holding JSON-like text of the logged
     * columns. That row is selected from sys_users by changeuserid, so a change made without a
     * matching user is not logged.
     */
    private void createTrigger(String table_name) throws YosException {
        ArrayList<String> sqllist = new ArrayList<>();
        // The names follow a fixed pattern; table sale_order gives insert_savedatalog_sale_order,
        // update_savedatalog_sale_order and delete_savedatalog_sale_order.
        String[] trigger_names = {"insert_savedatalog_" + table_name, "update_savedatalog_" + table_name, "delete_savedatalog_" + table_name};
        //删除触发器
        for (String trigger_name : trigger_names) {
            if (dbConnect.runSqlQuery("select * from information_schema.TRIGGERS where TRIGGER_SCHEMA='" + dbConnect.getDBName() + "' and TRIGGER_NAME='" + trigger_name + "'").isNotEmpty()) {
                sqllist.add("DROP TRIGGER " + trigger_name + ";");
            }
        }
        // The drops run first, because a create fails while a trigger of the same name exists.
        dbConnect.runSqlUpdate(sqllist);
        sqllist.clear();
        //验证是否可以创建触发器
        boolean iscreatetrigger = true;
        //验证数据日志字段
        Rows savedatalogColumns = dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='" + table_name + "' and savedatalog=1");
        // All three conditions must hold: at least one savedatalog column, a changeuserid column
        // and a sys_object row.
        iscreatetrigger = !savedatalogColumns.isEmpty() && iscreatetrigger;

        //验证修改人字段
        Rows havechangeuserid = dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='" + table_name + "' and column_name='changeuserid'");
        iscreatetrigger = !havechangeuserid.isEmpty() && iscreatetrigger;
        //验证主键字段

        Rows ObjectRows = dbConnect.runSqlQuery("select uniquecolumnname from sys_object where table_name='" + table_name + "' ");
        iscreatetrigger = !ObjectRows.isEmpty() && iscreatetrigger;

        if (iscreatetrigger) {
            //创建触发器
            String uniquecolumnname = ObjectRows.get(0).getString("uniquecolumnname");
            for (String trigger_name : trigger_names) {
                if (trigger_name.startsWith("insert")) {
                    //新增
                    StringBuffer newdatastr = new StringBuffer();
                    for (Row savedatalogColumnRow : savedatalogColumns) {
                        String column_name = savedatalogColumnRow.getString("column_name");
                        // Each column adds a fragment ending in a comma, which is trimmed below.
                        // Every value ends with '",', so the closing dataid entry completes the
                        // text. Column qty=5 and key 12 give {"qty":"5","dataid":"12"}.
                        newdatastr.append("CONCAT('\"" + column_name + "\":\"',ifnull(new." + column_name + ",''),'\",'),");
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" after insert on ").append(table_name)
                            .append(" FOR EACH ROW begin ");
                    stringBuffer.append(" insert into sys_datalog( type,table_name, dataid, olddata, newdata, changeuserid, changedate, changeby)");
                    stringBuffer.append(" select 'insert', '")
                            .append(table_name).append("',new.").append(uniquecolumnname).append(",")
                            .append(" '{}',")
                            .append(" CONCAT('{',CONCAT(" + newdatastr.substring(0, newdatastr.length() - 1) + "),CONCAT('\"dataid\":\"',new." + uniquecolumnname + ",'\"'),'}'),")
                            .append("new.changeuserid,now(),sys_users.name from sys_users ");
                    stringBuffer.append(" where sys_users.userid=new.changeuserid");
                    stringBuffer.append("; end; ");
                    sqllist.add(stringBuffer.toString());
                } else if (trigger_name.startsWith("update")) {
                    //更新
                    StringBuffer wherestr = new StringBuffer();
                    StringBuffer olddatastr = new StringBuffer();
                    StringBuffer newdatastr = new StringBuffer();
                    for (Row savedatalogColumnRow : savedatalogColumns) {
                        String column_name = savedatalogColumnRow.getString("column_name");
                        if (wherestr.toString().equals("")) {
                            wherestr.append("ifnull(new." + column_name + ",'')!=ifnull(old." + column_name + ",'')");
                        } else {
                            wherestr.append(" OR ifnull(new." + column_name + ",'')!=ifnull(old." + column_name + ",'')");
                        }
                        // Only changed columns are written; unchanged ones contribute ''. If qty
                        // goes from 5 to 7 and price is unchanged, olddata is
                        // {"qty":"5","dataid":"12"} and newdata is {"qty":"7","dataid":"12"}.
                        olddatastr.append("case when ifnull(old." + column_name + ",'')!=ifnull(new." + column_name + ",'') then CONCAT('\"" + column_name + "\":\"',ifnull(old." + column_name + ",''),'\",') else '' end,");
                        newdatastr.append("case when ifnull(old." + column_name + ",'')!=ifnull(new." + column_name + ",'') then CONCAT('\"" + column_name + "\":\"',ifnull(new." + column_name + ",''),'\",') else '' end,");
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" after update on ").append(table_name)
                            .append(" FOR EACH ROW begin ");
                    stringBuffer.append(" insert into sys_datalog( type,table_name, dataid, olddata, newdata, changeuserid, changedate, changeby)");
                    stringBuffer.append(" select 'update','")
                            .append(table_name).append("',new.").append(uniquecolumnname).append(",")
                            .append(" CONCAT('{',CONCAT(" + olddatastr.substring(0, olddatastr.length() - 1) + "),CONCAT('\"dataid\":\"',old." + uniquecolumnname + ",'\"'),'}'),")
                            .append(" CONCAT('{',CONCAT(" + newdatastr.substring(0, newdatastr.length() - 1) + "),CONCAT('\"dataid\":\"',new." + uniquecolumnname + ",'\"'),'}'),")
                            .append("new.changeuserid,now(),sys_users.name from sys_users ");
                    // The OR list restricts logging to updates that change at least one logged
                    // column.
                    stringBuffer.append(" where sys_users.userid=new.changeuserid and(" + wherestr + ")");
                    stringBuffer.append("; end; ");
                    sqllist.add(stringBuffer.toString());
                } else if (trigger_name.startsWith("delete")) {
                    //删除
                    StringBuffer olddatastr = new StringBuffer();
                    // A delete logs every logged column's old value, stores '{}' as newdata and
                    // takes the user from the deleted row's changeuserid.
                    for (Row savedatalogColumnRow : savedatalogColumns) {
                        String column_name = savedatalogColumnRow.getString("column_name");
                        olddatastr.append("CONCAT('\"" + column_name + "\":\"',ifnull(old." + column_name + ",''),'\",'),");
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" after delete on ").append(table_name)
                            .append(" FOR EACH ROW begin ");
                    stringBuffer.append(" insert into sys_datalog(type, table_name, dataid, olddata, newdata, changeuserid, changedate, changeby)");
                    stringBuffer.append(" select 'delete','")
                            .append(table_name).append("',old.").append(uniquecolumnname).append(",")
                            .append(" CONCAT('{',CONCAT(" + olddatastr.substring(0, olddatastr.length() - 1) + "),CONCAT('\"dataid\":\"',old." + uniquecolumnname + ",'\"'),'}'),")
                            .append(" '{}',")
                            .append("old.changeuserid,now(),sys_users.name from sys_users ");
                    stringBuffer.append(" where sys_users.userid=old.changeuserid");
                    stringBuffer.append("; end; ");

                    sqllist.add(stringBuffer.toString());
                }
            }
            // All three creates are sent in one call, only when the checks above passed.
            dbConnect.runSqlUpdate(sqllist);
        }
    }

    /**
     * Renders the DDL type from metadata. varchar takes its precision and decimal takes precision
     * and scale, so decimal 12,2 becomes "decimal(12,2)". Every other type, such as int, is used
     * bare, so its stored precision does not appear in the DDL.
     */
    private String getColumn_type(String column_type, int numeric_precision, int numeric_scale) {
        if (column_type.equals("varchar")) {
            return "varchar(" + numeric_precision + ")";
        } else if (column_type.equals("decimal")) {
            return "decimal(" + numeric_precision + "," + numeric_scale + ")";
        } else {
            return column_type;
        }
    }

    /**
     * Doubles backslashes and single quotes so text can sit inside a quoted literal; for example
     * O'Brien\x becomes O''Brien\\x. A null input returns null, which string concatenation renders
     * as the text null.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Always returns an error, but its annotation still clears the listed caches on each call.
     */
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectColList", "queryObjectList", "queryObjectColListForAdd", "queryColumnSequence"}, clazz = sys_object.class))
    @API(title = "从数据库提取最新数据结构")
    public String refreshDbMsg() throws YosException {
        return getErrReturnObject().setErrMsg("功能已停用").toString();
    }


    /**
     * The schema name is bound along with the table so only this database's triggers are listed.
     */
    @API(title = "表触发器查询")
    @CACHEING
    public String query_TriggerList() throws YosException {
        SQLFactory sqlFactory = new SQLFactory(this, "表触发器查询");
        sqlFactory.addParameter("table_name", content.getString("table_name"));
        sqlFactory.addParameter("dbname", dbConnect.getDBName());
        // Unlike most queries here, the factory itself is passed to runSqlQuery rather than its
        // generated SQL.
        Rows rows = dbConnect.runSqlQuery(sqlFactory);
        return getSucReturnObject().setData(rows).toString();
    }


    @API(title = "表索引查询")
    @CACHEING
    public String query_IndexList() throws YosException {
        String table_name = content.getString("table_name");
        // The map is keyed by column name and used below to attach comments to index columns.
        RowsMap columnmap = this.getTableColumns(table_name);

        SQLFactory indexsql = new SQLFactory(this, "表索引查询");
        // The table is passed as "dbname/table", the naming used by InnoDB's index tables.
        indexsql.addParameter("table_name", dbConnect.getDBName() + "/" + table_name);
        Rows indexrows = dbConnect.runSqlQuery(indexsql.getSQL());
        for (Row indexrow : indexrows) {
            SQLFactory indexcolsql = new SQLFactory(this, "表索引字段查询");
            indexcolsql.addParameter("INDEX_ID", indexrow.getString("INDEX_ID"));
            Rows columns = dbConnect.runSqlQuery(indexcolsql.getSQL());
            for (Row column : columns) {
                // Index columns missing from the map get an empty comment instead of being left
                // without one.
                if (columnmap.containsKey(column.getString("name"))) {
                    column.put("column_comment", columnmap.get(column.getString("name")).get(0).getString("column_comment"));
                } else {
                    column.put("column_comment", "");
                }
            }
            indexrow.put("columns", columns);
        }
        return this.getSucReturnObject().setData(indexrows).toString();
    }

    /**
     * Returns positions, not the stored values. ROW_NUMBER renumbers from 1 by sequence, with the
     * newest createdate first on ties; stored sequences 1, 2, 3, 3 and 1002 become 1 to 5.
     */
    @API(title = "表字段排序查询")
    @CACHEING
    public String queryColumnSequence() throws YosException {
        String table_name = content.getString("table_name");
        Rows columnSequenceRows = dbConnect.runSqlQuery("select column_name,column_comment,ROW_NUMBER()over(order by sequence,createdate desc) sequence from sys_objectcols where table_name='" + sqlLiteral(table_name) + "'");
        return getSucReturnObject().setData(columnSequenceRows).toString();

    }

    /**
     * Stores each given sequence as sent, with no renumbering. An empty columns array runs no
     * update.
     */
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectList", "queryObjectColList", "queryColumnSequence"}, clazz = sys_object.class))
    @API(title = "表字段排序")
    public String updateColumnSequence() throws YosException {
        String table_name = content.getString("table_name");
        JSONArray columnsArray = content.getJSONArray("columns");
        ArrayList<String> sqlist = new ArrayList<>();
        for (Object object : columnsArray) {
            JSONObject columnObject = (JSONObject) object;
            String column_name = columnObject.getString("column_name");
            // getIntValue yields 0 when sequence is missing, which sorts that column ahead of the
            // key column's 1.
            int sequence = columnObject.getIntValue("sequence");
            sqlist.add("update sys_objectcols set sequence=" + sequence + " where table_name='" + sqlLiteral(table_name) + "' and column_name='" + sqlLiteral(column_name) + "'");
        }
        if (!sqlist.isEmpty()) {
            dbConnect.runSqlUpdate(sqlist);
        }
        return this.getSucReturnObject().toString();

    }


    /**
     * Uses the same link template that queryObjectList runs for each table row.
     */
    @API(title = "数据表应用查询")
    @CACHEING
    public String queryObjectApps() throws YosException {
        String table_name = this.content.getString("table_name");
        SQLFactory sqlFactory = new SQLFactory(this, "数据表关联应用查询");
        sqlFactory.addParameter("table_name", table_name);
        Rows rows = this.dbConnect.runSqlQuery(sqlFactory.getSQL());
        return this.getSucReturnObject().setData(rows).toString();
    }


    /**
     * Paged and uncached list of applications a user can pick for the table, filtered on app code
     * or name.
     */
    @API(title = "数据表应用选择")
    public String selectObjectApps() throws YosException {
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = this.content.getJSONObject("where");
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append("t1.systemapp like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append("or t1.systemappname like'%").append(sqlLiteral(whereObject.getString("condition"))).append("%' ");
                where.append(")");
            }
        }
        String table_name = this.content.getString("table_name");
        SQLFactory sqlFactory = new SQLFactory(this, "数据表应用选择", this.pageSize, this.pageNumber, this.pageSorting);
        sqlFactory.addParameter("table_name", table_name);
        sqlFactory.addParameter_SQL("where", where);
        Rows rows = this.dbConnect.runSqlQuery(sqlFactory.getSQL());
        return this.getSucReturnObject().setData(rows).toString();
    }


    /**
     * The link gets a new id from createTableID. queryObjectList and queryObjectApps are cleared
     * because both show links.
     */
    @API(title = "数据表应用添加")
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectList", "queryObjectApps"}, clazz = sys_object.class))
    public String addObjectApps() throws YosException {
        String table_name = this.content.getString("table_name");
        long systemappid = this.content.getLong("systemappid");
        SQLFactory sqlFactory = new SQLFactory(this, "数据表关联应用添加");
        sqlFactory.addParameter("sys_objectappsid", createTableID("sys_objectapps"));
        sqlFactory.addParameter("systemappid", systemappid);
        sqlFactory.addParameter("table_name", table_name);
        this.dbConnect.runSqlUpdate(sqlFactory.getSQL());
        return this.getSucReturnObject().toString();
    }

    /**
     * The id is read as a long before concatenation, so only a number reaches the statement.
     */
    @API(title = "数据表应用删除")
    @CACHEING_CLEAN(cms = @cm(method = {"queryObjectList", "queryObjectApps"}, clazz = sys_object.class))
    public String deleteObjectApps() throws YosException {
        long sys_objectappsid = this.content.getLong("sys_objectappsid");
        this.dbConnect.runSqlUpdate("delete from sys_objectapps where sys_objectappsid=" + sys_objectappsid);
        return this.getSucReturnObject().toString();
    }

    /**
     * Runs client-supplied SQL against the connection named by datakey and returns the rows, the
     * field list and per-field metadata with titles and type names.
     */
    @API(title = "数据表数据查询")
    public String dataquery() throws YosException {
        String sql = this.content.getString("sql", true);
        String datakey = content.getString("datakey");
        // Escaped quotes (\') are turned back into plain quotes before the text is run.
        sql = sql.replace("\\'", "'");
        if (sql.equals("")) {
            return this.getErrReturnObject().setErrMsg("请输入有效的sql语句").toString();
        } else {
            Rows rows = null;
            try {
                // "sqliteCache", in any letter case, selects the in-memory SQLite store; any other
                // key opens a DBConnect under that name.
                if (datakey.equalsIgnoreCase("sqliteCache")) {
                    rows = SQLiteMemory.runSqlQueryWithFieldMeta(sql);
                } else {
                    rows = new DBConnect(datakey).runSqlQuery(sql);
                }
            } catch (YosException e) {
                return this.getErrReturnObject().setErrMsg(e.getMessage()).toString();
            }
            JSONObject object = new JSONObject();
            object.put("rows", rows);
            object.put("columns", rows.getFieldList());
            // The field metadata map is converted to JSON with one object per field, and each
            // object is then given column_title and fieldtype.
            JSONObject metaObject = (JSONObject) JSON.toJSON(rows.getFieldMetaMap());
            for (String fieldname : rows.getFieldMetaMap().keySet()) {
                String tablename = rows.getFieldMeta(fieldname).getTable_name();
                // Titles are looked up from the source table and column reported in the result
                // metadata, not from the result alias.
                metaObject.getJSONObject(fieldname).put("column_title", getTableColumnTitle(tablename, rows.getFieldMeta(fieldname).getColumn_name()));
                metaObject.getJSONObject(fieldname).put("fieldtype", rows.getFieldMeta(fieldname).getFieldtype().getSimpleName());
            }
            object.put("columnsmeta", metaObject);
            return this.getSucReturnObject().setData(object).toString();
        }
    }

    /**
     * Returns the first matching template row, or an error when the id matches nothing.
     */
    @API(title = "sql模版查询")
    public String queryTempletSQL() throws YosException {
        long sys_dataquery_sqltempletid = content.getLong("sys_dataquery_sqltempletid");
        Rows rows = dbConnect.runSqlQuery("select * from sys_dataquery_sqltemplet where sys_dataquery_sqltempletid=" + sys_dataquery_sqltempletid);
        if (rows.isNotEmpty()) {
            return getSucReturnObject().setData(rows.get(0)).toString();
        } else {
            return getErrReturnObject().setErrMsg("找不到有效的SQL模板").toString();
        }
    }

    @API(title = "sql模版新增")
    public String insertTempletSQL() throws YosException {
        String templetname = this.content.getString("templetname");
        String datakey = this.content.getString("datakey");
        String sqlstr = this.content.getString("sqlstr", true);
        // An inline statement starting with "sql:", whose $name$ placeholders are filled by the
        // addParameter calls below.
        SQLFactory sqlFactory = new SQLFactory("sql:insert into sys_dataquery_sqltemplet(sys_dataquery_sqltempletid,templetname,datakey,sqlstr) select $sys_dataquery_sqltempletid$,$templetname$,$datakey$,$sqlstr$");
        // The new row's id comes from createTableID for sys_dataquery_sqltemplet.
        sqlFactory.addParameter("sys_dataquery_sqltempletid", createTableID("sys_dataquery_sqltemplet"));
        sqlFactory.addParameter("templetname", templetname);
        sqlFactory.addParameter("datakey", datakey);
        sqlFactory.addParameter("sqlstr", sqlstr);
        this.dbConnect.runSqlUpdate(sqlFactory.getSQL());
        return getSucReturnObject().toString();
    }

    @API(title = "sql模版删除")
    public String deleteTempletSQL() throws YosException {
        long sys_dataquery_sqltempletid = this.content.getLong("sys_dataquery_sqltempletid");
        // The id is read as a long, so only a number is concatenated into the delete.
        this.dbConnect.runSqlUpdate("delete from sys_dataquery_sqltemplet where sys_dataquery_sqltempletid=" + sys_dataquery_sqltempletid);
        return this.getSucReturnObject().toString();
    }


}
