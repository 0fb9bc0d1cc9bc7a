// Small working replacement for ActiveAndroid's query.From: collects the given join, where, order, limit and offset
// SQL fragments as they are (several where clauses are joined with AND), binds the where arguments as parameters
// and runs the SELECT (rows come back as model objects) or the DELETE.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mSelect;
    private final StringBuilder mJoins = new StringBuilder();
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArguments = new ArrayList<>();
    private String mOrderBy;
    private Integer mLimit;
    private Integer mOffset;

    From(Class<? extends Model> type, boolean select) {
        mType = type;
        mSelect = select;
    }

    From addJoin(String join) {
        mJoins.append(join);
        return this;
    }

    public Join innerJoin(Class<? extends Model> type) {
        return new Join(this, type);
    }

    public From where(String clause) {
        mWhere.append(mWhere.length() == 0 ? " WHERE (" : " AND (").append(clause).append(')');
        return this;
    }

    public From where(String clause, Object... args) {
        for (Object arg : args) {
            mArguments.add(String.valueOf(TableInfo.toSqlValue(arg)));
        }
        return where(clause);
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        mOffset = offset;
        return this;
    }

    /** The selected rows as models; null for a delete. */
    public <T extends Model> List<T> execute() {
        String table = TableInfo.getTableName(mType);
        String[] args = mArguments.toArray(new String[0]);
        if (!mSelect) {
            ActiveAndroid.getDatabase(mType).execSQL("DELETE FROM " + table + mWhere, args);
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(table).append(".* FROM ").append(table)
                .append(mJoins).append(mWhere);
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return TableInfo.rawQuery(mType, sql.toString(), args);
    }
}
