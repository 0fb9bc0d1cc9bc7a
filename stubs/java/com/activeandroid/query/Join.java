// Small working replacement for ActiveAndroid's query.Join: adds "INNER JOIN <table> ON <condition>" to a chain.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Join {
    private final From mFrom;
    private final Class<? extends Model> mType;

    Join(From from, Class<? extends Model> type) {
        mFrom = from;
        mType = type;
        ActiveAndroid.getDatabase(type);
    }

    public From on(String condition) {
        return mFrom.addJoin(" INNER JOIN " + TableInfo.getTableName(mType) + " ON " + condition);
    }
}
