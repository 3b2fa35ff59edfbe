/*
 * Stand-in, not part of the product: a JDBC driver that plays a MySQL 8 server on this machine's
 * MariaDB. It opens MySQL Connector/J's connection to the MariaDB server (URL jdbc:mysql8stub:…
 * becomes jdbc:mysql:…) and passes every statement on, renamed where MariaDB differs from MySQL 8:
 * InnoDB's dictionary tables INNODB_INDEXES / INNODB_TABLES / INNODB_FIELDS are INNODB_SYS_* here,
 * and a name in a window's "over(order by …)" that is also a select alias is qualified with the
 * statement's one table, as MySQL reads it as the column.
 */
package mysql8stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySQL8OnMariaDB implements Driver {
    private static final String PREFIX = "jdbc:mysql8stub:";
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
    private static final Pattern INNODB = Pattern.compile("(?i)\\bINNODB_(INDEXES|TABLES|FIELDS)\\b");
    private static final Pattern WINDOW_ORDER = Pattern.compile("(?i)\\bover\\s*\\(\\s*order\\s+by\\s+([^)]*)\\)");
    private static final Pattern ORDER_NAME = Pattern.compile("(^|,)(\\s*)(\\w+)\\b(?!\\.)");
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(from|join)\\s+(\\w+)");

    static {
        try {
            DriverManager.registerDriver(new MySQL8OnMariaDB());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Driver mysql;

    public MySQL8OnMariaDB() throws SQLException {
        mysql = new com.mysql.cj.jdbc.Driver();
    }

    static String rewrite(String sql) {
        sql = INNODB.matcher(sql).replaceAll("INNODB_SYS_$1");
        Matcher table = TABLE.matcher(sql);
        String oneTable = table.find() ? table.group(2) : null;
        Matcher window = WINDOW_ORDER.matcher(sql);
        // Statements naming no table, or more than one table after from or join, keep every window
        // order unchanged.
        if (oneTable == null || table.find() || !window.find()) {
            return sql;
        }
        StringBuilder result = new StringBuilder();
        window.reset();
        while (window.find()) {
            String order = window.group(1);
            StringBuilder qualified = new StringBuilder();
            Matcher name = ORDER_NAME.matcher(order);
            while (name.find()) {
                boolean isAlias = Pattern.compile("(?i)\\)\\s*(as\\s+)?" + name.group(3) + "\\s*(,|\\bfrom\\b)").matcher(sql).find();
                name.appendReplacement(qualified, "$1$2" + (isAlias ? oneTable + "." : "") + "$3");
            }
            name.appendTail(qualified);
            window.appendReplacement(result, Matcher.quoteReplacement(window.group().replace(order, qualified)));
        }
        window.appendTail(result);
        return result.toString();
    }

    private static Object passOn(Object target, Class<?> type) {
        return Proxy.newProxyInstance(MySQL8OnMariaDB.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName())) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return method.getName().equals("createStatement") ? passOn(result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return (Connection) passOn(mysql.connect("jdbc:mysql:" + url.substring(PREFIX.length()), info), Connection.class);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Returns no properties for any URL, whereas Connector/J's driver lists the connection
        // properties it supports.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // A fixed 8.0 is reported, not the version of the Connector/J driver it wraps.
        return 8;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(MySQL8OnMariaDB.class.getName());
    }
}
