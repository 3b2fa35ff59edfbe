-- 系统表
create table if not exists sys_object (
    table_name       varchar(100) not null primary key comment '表名',
    table_comment    varchar(200) comment '表描述',
    uniquecolumnname varchar(100) comment 'ID字段',
    issystem         tinyint      not null default 0 comment '是否系统表',
    status           char(1) comment '状态 A新增 C修改 D删除 空为已生效',
    createdate       datetime comment '创建时间',
    changedate       datetime comment '修改时间'
) comment '数据表';

create table if not exists sys_objectcols (
    table_name        varchar(100) not null comment '表名',
    column_name       varchar(100) not null comment '字段名',
    column_title      varchar(200) comment '字段标题',
    column_comment    varchar(200) comment '字段描述',
    column_type       varchar(50) comment '字段类型',
    numeric_precision int comment '长度',
    numeric_scale     int comment '小数位',
    column_default    varchar(200) comment '默认值',
    is_nullable       tinyint not null default 1 comment '可为空',
    savedatalog       tinyint not null default 0 comment '记录数据日志',
    uniqued           tinyint not null default 0 comment '唯一',
    sequence          int comment '排序',
    status            char(1) comment '状态 A新增 C修改 D删除 空为已生效',
    createdate        datetime comment '创建时间',
    primary key (table_name, column_name)
) comment '数据表字段';

create table if not exists sys_systemapp (
    systemappid   bigint not null primary key comment '应用ID',
    systemapp     varchar(100) comment '应用编号',
    systemappname varchar(200) comment '应用名称'
) comment '系统应用';

create table if not exists sys_objectapps (
    sys_objectappsid bigint not null primary key comment 'ID',
    systemappid      bigint not null comment '应用ID',
    table_name       varchar(100) not null comment '表名'
) comment '数据表关联应用';

create table if not exists sys_users (
    userid bigint not null primary key comment '账号ID',
    name   varchar(100) comment '姓名'
) comment '账号';

create table if not exists sys_datalog (
    sys_datalogid bigint not null auto_increment primary key comment 'ID',
    type          varchar(20) comment '操作',
    table_name    varchar(100) comment '表名',
    dataid        bigint comment '数据ID',
    olddata       text comment '原数据',
    newdata       text comment '新数据',
    changeuserid  bigint comment '修改人账号ID',
    changedate    datetime comment '修改时间',
    changeby      varchar(100) comment '修改人'
) comment '数据日志';

create table if not exists sys_dataquery_sqltemplet (
    sys_dataquery_sqltempletid bigint not null primary key comment 'ID',
    templetname                varchar(200) comment '模板名称',
    datakey                    varchar(100) comment '数据源',
    sqlstr                     text comment 'SQL'
) comment '数据查询SQL模板';
