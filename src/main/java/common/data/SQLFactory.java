/*
 * Builds SQL text from a template: either the text after a "sql:" prefix, or a UTF-8 resource
 * "name.sql" found beside the controller's class. addParameter and addParameter_SQL record
 * replacement text for $name$ markers, and getSQL substitutes them when called. getSQL then
 * appends an order by clause and a limit clause when paging values were given.
 */
package common.data;

import common.Controller;
import common.YosException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL模板:控制器类所在包下的"名称.sql",或"sql:"开头的SQL;$name$为参数
 */
public class SQLFactory {
    /**
     * A marker name is one or more word characters between dollar signs.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$(\\w+)\\$");
    private final String sql;
    private final HashMap<String, String> parameters = new HashMap<>();
    private int pageSize;
    private int pageNumber;
    private String pageSorting = "";

    public SQLFactory(String sql) {
        // The first four characters are dropped without checking them, so the text passed in must
        // start with "sql:".
        this.sql = sql.substring("sql:".length());
    }

    public SQLFactory(Controller controller, String name) throws YosException {
        // A relative resource name resolves in the package of the concrete controller class.
        try (InputStream in = controller.getClass().getResourceAsStream(name + ".sql")) {
            if (in == null) {
                throw new YosException("SQL模板" + name + "不存在");
            }
            this.sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new YosException(e.getMessage());
        }
    }

    public SQLFactory(Controller controller, String name, int pageSize, int pageNumber, String pageSorting) throws YosException {
        this(controller, name);
        this.pageSize = pageSize;
        // Page numbers below 1 become 1, so the computed offset is never negative.
        this.pageNumber = Math.max(pageNumber, 1);
        this.pageSorting = pageSorting;
    }

    /**
     * 参数写为SQL值:文本加引号并转义,数字及布尔原样,null及"null"为NULL
     */
    public void addParameter(String name, Object value) {
        String literal;
        if (value == null || "null".equals(value)) {
            literal = "NULL";
        } else if (value instanceof Number || value instanceof Boolean) {
            literal = value.toString();
        } else {
            // Backslashes are doubled before quotes are, so it's becomes 'it''s' and a single \
            // becomes \\.
            literal = "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
        }
        parameters.put(name, literal);
    }

    /**
     * 参数原样写为SQL
     */
    public void addParameter_SQL(String name, CharSequence sql) {
        parameters.put(name, sql.toString());
    }

    public String getSQL() {
        Matcher matcher = PARAMETER.matcher(sql);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // A marker without a parameter stays as written; values go in verbatim through
            // quoteReplacement, and since only the template is scanned, a $int$ inside a value is
            // not replaced again.
            String value = parameters.getOrDefault(matcher.group(1), matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        if (pageSorting != null && !pageSorting.equals("")) {
            result.append(" order by ").append(pageSorting);
        }
        if (pageSize > 0) {
            // The offset is (pageNumber-1)*pageSize, so page 3 with size 3 gives limit 6,3.
            result.append(" limit ").append((pageNumber - 1) * pageSize).append(",").append(pageSize);
        }
        return result.toString();
    }
}
