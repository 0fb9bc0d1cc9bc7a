// Small working replacement for ActiveAndroid's table bookkeeping: reads a model class's @Table/@Column
// annotations, builds its CREATE TABLE statement, and turns query rows back into model objects (one object per
// table row Id is kept and reused, as ActiveAndroid's cache does).
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<>();
    private static final Map<String, Model> sCache = new HashMap<>();

    public static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /** The @Column fields of the class and its superclasses up to Model. */
    static synchronized List<Field> getColumns(Class<?> type) {
        List<Field> fields = sColumns.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            sColumns.put(type, fields);
        }
        return fields;
    }

    /** Strings as TEXT, byte[] as BLOB; numbers, booleans, dates (milliseconds) and models (their Id) as INTEGER. */
    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumns(type)) {
            Class<?> fieldType = field.getType();
            // Only String and byte[] fields get TEXT and BLOB here, and every other field type is
            // declared INTEGER, so float and double fields become INTEGER columns. ActiveAndroid
            // declares them REAL. Model.save also stores numbers through longValue(), and
            // readValue has no float or double branch.
            sql.append(", ").append(getColumnName(field)).append(' ')
                    .append(fieldType == String.class ? "TEXT" : fieldType == byte[].class ? "BLOB" : "INTEGER");
        }
        return sql.append(')').toString();
    }

    /** A date as its milliseconds, a boolean as 1 or 0, a model as its Id; other values as they are. */
    public static Object toSqlValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a query for whole rows of the type's table, with the arguments bound, and returns the rows as models. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] args) {
        List<T> models = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase(type).rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                models.add((T) load(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private static Model load(Class<? extends Model> type, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        String key = getTableName(type) + "@" + id;
        Model model;
        synchronized (sCache) {
            model = sCache.get(key);
        }
        try {
            if (model == null) {
                Constructor<? extends Model> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                model = constructor.newInstance();
            }
            model.setId(id);
            for (Field field : getColumns(type)) {
                field.set(model, readValue(cursor, cursor.getColumnIndexOrThrow(getColumnName(field)), field.getType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        synchronized (sCache) {
            sCache.put(key, model);
        }
        return model;
    }

    private static Object readValue(Cursor cursor, int i, Class<?> type) {
        if (cursor.isNull(i) && !type.isPrimitive()) {
            return null;
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(i) != 0;
        } else if (type == String.class) {
            return cursor.getString(i);
        } else if (type == byte[].class) {
            return cursor.getBlob(i);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(i));
        }
        Class<? extends Model> modelType = type.asSubclass(Model.class);
        String id = String.valueOf(cursor.getLong(i));
        synchronized (sCache) {
            Model model = sCache.get(getTableName(modelType) + "@" + id);
            if (model != null) {
                return model;
            }
        }
        List<Model> models = rawQuery(modelType, "SELECT * FROM " + getTableName(modelType) + " WHERE Id = ?",
                new String[] { id });
        return models.isEmpty() ? null : models.get(0);
    }

    static void removeFromCache(Model model) {
        synchronized (sCache) {
            sCache.remove(getTableName(model.getClass()) + "@" + model.getId());
        }
    }

    static void clearCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }
}
