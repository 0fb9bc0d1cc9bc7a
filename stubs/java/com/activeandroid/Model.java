// Small working replacement for ActiveAndroid's Model: a row of the table named by the subclass's @Table, whose
// @Column fields are stored by save(), removed by delete() and filled back in by the query package.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId;

    /** The row Id, or null while the object has never been saved or loaded. */
    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /** Inserts the row on the first call, updates it afterwards; returns the row Id. */
    public final Long save() {
        ContentValues values = new ContentValues();
        for (Field field : TableInfo.getColumns(getClass())) {
            String column = TableInfo.getColumnName(field);
            Object value = TableInfo.toSqlValue(TableInfo.get(field, this));
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        String table = TableInfo.getTableName(getClass());
        if (mId == null) {
            mId = db.insert(table, null, values);
        } else {
            db.update(table, values, "Id = ?", new String[] { mId.toString() });
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase(getClass()).delete(TableInfo.getTableName(getClass()), "Id = ?",
                new String[] { String.valueOf(mId) });
        TableInfo.removeFromCache(this);
    }
}
