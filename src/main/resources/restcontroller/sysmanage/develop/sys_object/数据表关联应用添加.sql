insert into sys_objectapps(sys_objectappsid, systemappid, table_name)
values ($sys_objectappsid$, $systemappid$, $table_name$)
