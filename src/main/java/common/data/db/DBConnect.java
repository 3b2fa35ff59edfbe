/*
 * Opens JDBC connections for a named data source whose driver, url, user and password come from
 * db.properties on the classpath, and runs queries and update batches on them. Connections are
 * taken from a per-key list in DBConnectPool and given back after each call, so every instance
 * with the same key shares the same idle connections. Queries return fully read Rows; an update
 * list runs as one transaction. A SQLException becomes a YosException with the same message.
 */
package common.data.db;

import common.YosException;
import common.data.Rows;
import common.data.SQLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据源连接,数据源配置见db.properties
 */
public class DBConnect {
    private static final Properties SETTINGS = new Properties();
    private static final Pattern DB_NAME = Pattern.compile("//[^/]*/([^?;]*)");

    static {
        try (InputStream in = DBConnect.class.getResourceAsStream("/db.properties")) {
            // Loaded once when the class is loaded; an IOException here makes the class unusable
            // through ExceptionInInitializerError.
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String url;
    private final String user;
    private final String password;
    private final LinkedList<Connection> pool;

    public DBConnect(String datakey) throws YosException {
        String driver = SETTINGS.getProperty(datakey + ".driver");
        if (driver == null) {
            throw new YosException("数据源" + datakey + "不存在");
        }
        try {
            // Loading the driver class by name lets it register with DriverManager.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new YosException("数据源" + datakey + "的驱动" + driver + "不存在");
        }
        url = SETTINGS.getProperty(datakey + ".url");
        user = SETTINGS.getProperty(datakey + ".user");
        password = SETTINGS.getProperty(datakey + ".password");
        // computeIfAbsent on the concurrent map creates one list per key, so all instances for
        // that key share it.
        pool = DBConnectPool.POOLS_MAP.computeIfAbsent(datakey, key -> new LinkedList<>());
    }

    /**
     * 数据库名,取自连接地址
     */
    public String getDBName() {
        Matcher matcher = DB_NAME.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
        return runSqlQuery(sqlFactory.getSQL());
    }

    public Rows runSqlQuery(String sql) throws YosException {
        Connection connection = takeConnection();
        // The Rows constructor reads every row before the statement and result set are closed.
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            return new Rows(resultSet);
        } catch (SQLException e) {
            throw new YosException(e.getMessage());
        } finally {
            // The connection is given back whether the query succeeded or not.
            giveBack(connection);
        }
    }

    public void runSqlUpdate(String sql) throws YosException {
        runSqlUpdate(List.of(sql));
    }

    /**
     * 在一个事务中依次执行
     */
    public void runSqlUpdate(List<String> sqllist) throws YosException {
        Connection connection = takeConnection();
        try (Statement statement = connection.createStatement()) {
            // With auto-commit off, the whole list forms one transaction, so a failure in the
            // second statement also undoes the first.
            connection.setAutoCommit(false);
            for (String sql : sqllist) {
                statement.execute(sql);
            }
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }
            throw new YosException(e.getMessage());
        } finally {
            try {
                // Auto-commit is restored before the connection is pooled, so the next borrower
                // finds it in its default mode.
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
            giveBack(connection);
        }
    }

    /**
     * 取一个空闲连接,已关闭的丢弃,没有时新建
     */
    private Connection takeConnection() throws YosException {
        synchronized (pool) {
            // Closed connections, and those whose isClosed check fails, are dropped from the list;
            // the lock covers only the list, and a new connection is opened outside it.
            while (!pool.isEmpty()) {
                Connection connection = pool.poll();
                try {
                    if (!connection.isClosed()) {
                        return connection;
                    }
                } catch (SQLException ignored) {
                }
            }
        }
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            throw new YosException(e.getMessage());
        }
    }

    private void giveBack(Connection connection) {
        synchronized (pool) {
            // Each borrowed connection is appended here, so the list grows to the largest number
            // of connections used at once.
            pool.add(connection);
        }
    }
}
