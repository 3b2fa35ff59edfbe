select t1.*, t2.table_comment
from sys_objectcols t1
         inner join sys_object t2 on t1.table_name = t2.table_name
where t1.table_name != $table_name$
  and not exists(select * from sys_objectcols t3 where t3.table_name = $table_name$ and t3.column_name = t1.column_name)
  and $where$
