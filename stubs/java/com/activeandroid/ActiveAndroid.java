// Small working replacement for ActiveAndroid's entry point: opens the app's SQLite database, creates each model's
// table (from its @Table/@Column annotations) the first time the model is used, and runs transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sCreatedTables = Collections.synchronizedSet(new HashSet<Class<?>>());

    /** Opens (creating if needed) the database "Application.db"; call once from Application.onCreate. */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sCreatedTables.clear();
        TableInfo.clearCache();
        sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
    }

    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }

    /** The database, after making sure the table of the given model class exists. */
    public static SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (!sCreatedTables.contains(type)) {
            sDatabase.execSQL(TableInfo.createTableSql(type));
            sCreatedTables.add(type);
        }
        return sDatabase;
    }
}
