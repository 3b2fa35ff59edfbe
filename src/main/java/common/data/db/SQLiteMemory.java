/*
 * Keeps the API answer cache in one in-memory SQLite connection, created on first use with a
 * single table, cacheing(classname, method, content, answer). ApiServlet uses getCache, putCache
 * and cleanCache to look up, insert and delete answers; runSqlQueryWithFieldMeta runs any query on
 * the same database. Every public method is synchronized on the class, so the one connection
 * serves one thread at a time and the lazy creation in getConnection runs once.
 */
package common.data.db;

import common.YosException;
import common.data.Rows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 内存SQLite库,保存接口缓存(表cacheing)
 */
public class SQLiteMemory {
    /**
     * The cached answers exist only while this connection is open and are lost when the JVM stops.
     */
    private static Connection connection;

    private static Connection getConnection() throws SQLException {
        if (connection == null) {
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
            // ":memory:" gives a database private to this connection.
            connection = DriverManager.getConnection("jdbc:sqlite::memory:");
            try (Statement statement = connection.createStatement()) {
                statement.execute("create table cacheing(classname text, method text, content text, answer text)");
            }
        }
        return connection;
    }

    public static synchronized Rows runSqlQueryWithFieldMeta(String sql) throws YosException {
        try (Statement statement = getConnection().createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            return new Rows(resultSet);
        } catch (SQLException e) {
            throw new YosException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(String sql, String... values) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1.
            statement.setString(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * 缓存的结果,没有时返回null
     */
    public static synchronized String getCache(String classname, String method, String content) throws SQLException {
        try (PreparedStatement statement = prepare("select answer from cacheing where classname=? and method=? and content=?", classname, method, content);
             ResultSet resultSet = statement.executeQuery()) {
            // Only the first matching row is read.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    public static synchronized void putCache(String classname, String method, String content, String answer) throws SQLException {
        // ApiServlet calls this only after getCache missed for the same key.
        try (PreparedStatement statement = prepare("insert into cacheing(classname, method, content, answer) values(?,?,?,?)", classname, method, content, answer)) {
            statement.execute();
        }
    }

    public static synchronized void cleanCache(String classname, String method) throws SQLException {
        // Removes the entries for every content of the method at once.
        try (PreparedStatement statement = prepare("delete from cacheing where classname=? and method=?", classname, method)) {
            statement.execute();
        }
    }
}
