select t1.*, t2.TABLE_ROWS table_rows
from sys_object t1
         left join information_schema.TABLES t2 on t2.TABLE_SCHEMA = $TABLE_SCHEMA$ and t2.TABLE_NAME = t1.table_name
where $where$
