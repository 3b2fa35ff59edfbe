/*
 * Idle JDBC connections per data source key, shared by all DBConnect instances.
 */
package common.data.db;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各数据源的空闲连接
 */
public class DBConnectPool {
    public static final Map<String, LinkedList<Connection>> POOLS_MAP = new ConcurrentHashMap<>();
}
