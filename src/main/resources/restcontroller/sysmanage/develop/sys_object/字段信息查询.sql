select *
from sys_objectcols
where table_name = $table_name$
  and $where$
