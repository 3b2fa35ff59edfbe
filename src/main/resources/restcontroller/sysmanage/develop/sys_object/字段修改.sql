update sys_objectcols
set column_title=$column_title$,
    column_comment=$column_comment$,
    column_type=$column_type$,
    numeric_precision=$numeric_precision$,
    numeric_scale=$numeric_scale$,
    column_default=$column_default$,
    is_nullable=$is_nullable$,
    savedatalog=$savedatalog$,
    uniqued=$uniqued$,
    status=(case when status is null then 'C' else status end)
where table_name = $table_name$
  and column_name = $column_name$
