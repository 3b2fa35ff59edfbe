select t1.*
from sys_systemapp t1
where not exists(select * from sys_objectapps where sys_objectapps.systemappid = t1.systemappid and sys_objectapps.table_name = $table_name$)
  and $where$
