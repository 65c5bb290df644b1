// Stand-in for ActiveAndroid's Model (see ActiveAndroid.java): a row of the table that the
// subclass's @Table names, saved and loaded through its @Column fields.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = Cache.openDatabase(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : info.fields) {
                Object v = f.get(this);
                String column = TableInfo.column(f);
                if (v == null) {
                    values.putNull(column);
                } else if (v instanceof Boolean) {
                    values.put(column, (Boolean) v ? 1 : 0);
                } else if (v instanceof Number) {
                    values.put(column, ((Number) v).longValue());
                } else {
                    values.put(column, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insert(info.name, null, values);
        } else {
            db.update(info.name, values, "Id = ?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            Cache.openDatabase(getClass()).delete(TableInfo.of(getClass()).name, "Id = ?",
                    new String[]{String.valueOf(mId)});
        }
    }

    /** Fills this model from the cursor's current row. */
    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field f : TableInfo.of(getClass()).fields) {
            int i = cursor.getColumnIndexOrThrow(TableInfo.column(f));
            Class<?> t = f.getType();
            if (cursor.isNull(i) && !t.isPrimitive()) {
                f.set(this, null);
            } else if (t == String.class) {
                f.set(this, cursor.getString(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(this, cursor.getInt(i) != 0);
            } else if (t == int.class || t == Integer.class) {
                f.set(this, cursor.getInt(i));
            } else {
                f.set(this, cursor.getLong(i));
            }
        }
    }
}
