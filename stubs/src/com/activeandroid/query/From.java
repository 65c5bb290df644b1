// Stand-in for ActiveAndroid's From (see com/activeandroid/ActiveAndroid.java): the FROM and WHERE
// of a Select or a Delete; the WHERE values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArgs;

    From(Class<T> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From<T> where(String clause, Object... args) {
        mWhere = clause;
        mArgs = toArgs(args);
        return this;
    }

    /** The rows found; for a Delete, the rows are deleted and null is returned. */
    public List<T> execute() {
        SQLiteDatabase db = Cache.openDatabase(mType);
        String table = TableInfo.of(mType).getTableName();
        if (mDelete) {
            db.delete(table, mWhere, mArgs);
            return null;
        }
        List<T> result = new ArrayList<>();
        // Rows are always sorted by Id; ActiveAndroid's From orders them only when orderBy is
        // called.
        try (Cursor c = db.query(table, null, mWhere, mArgs, null, null, "Id")) {
            while (c.moveToNext()) {
                // A new object for every row; ActiveAndroid reuses a cached instance with the same
                // Id.
                T item = mType.getDeclaredConstructor().newInstance();
                item.loadFromCursor(c);
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    static String[] toArgs(Object[] args) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            out[i] = a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a);
        }
        return out;
    }

    public T executeSingle() {
        List<T> rows = execute();
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
