// Stand-in for ActiveAndroid's Update (see com/activeandroid/ActiveAndroid.java):
// new Update(Type.class).set("a = ?", x).where("b = ?", y).execute() runs
// UPDATE table SET a = ? WHERE b = ? with x and y bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private String mWhere;
    private final List<Object> mArgs = new ArrayList<>();

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mArgs.addAll(Arrays.asList(args));
        return this;
    }

    public Update where(String where, Object... args) {
        mWhere = where;
        mArgs.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + TableInfo.of(mType).getTableName() + " SET " + mSet
                + (mWhere != null ? " WHERE " + mWhere : "");
        Cache.openDatabase(mType).execSQL(sql, From.toArgs(mArgs.toArray()));
    }
}
