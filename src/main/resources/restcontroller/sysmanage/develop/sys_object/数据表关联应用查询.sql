select t1.sys_objectappsid, t1.systemappid, t2.systemapp, t2.systemappname
from sys_objectapps t1
         inner join sys_systemapp t2 on t1.systemappid = t2.systemappid
where t1.table_name = $table_name$
