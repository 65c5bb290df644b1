// Stand-in for ActiveAndroid's table info (see ActiveAndroid.java): a model class's table name and
// its @Column fields.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TableInfo {
    final String name;
    final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<?> type) {
        // Without @Table this throws; ActiveAndroid falls back to the simple class name.
        name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
    }

    public static TableInfo of(Class<?> type) {
        return new TableInfo(type);
    }

    public String getTableName() {
        return name;
    }

    static String column(Field f) {
        return f.getAnnotation(Column.class).name();
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            // ActiveAndroid maps float and double to REAL; here every non-String field becomes
            // INTEGER.
            sql.append(", ").append(column(f)).append(f.getType() == String.class ? " TEXT" : " INTEGER");
        }
        return sql.append(')').toString();
    }
}
