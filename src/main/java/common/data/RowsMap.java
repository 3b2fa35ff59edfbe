package common.data;

import java.util.HashMap;

/**
 * 按某字段值分组的数据
 */
public class RowsMap extends HashMap<String, Rows> {
}
