insert into sys_objectcols(table_name, column_name, column_title, column_comment, column_type, numeric_precision,
                           numeric_scale, column_default, is_nullable, savedatalog, uniqued, sequence, status, createdate)
values ($table_name$, $column_name$, $column_title$, $column_comment$, $column_type$, $numeric_precision$,
        $numeric_scale$, $column_default$, $is_nullable$, $savedatalog$, $uniqued$, $sequence$, 'A', now())
