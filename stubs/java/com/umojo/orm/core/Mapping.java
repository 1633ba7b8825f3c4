// Part of a small working replacement for the com.umojo.orm library (see EntityManager):
// how one entity class maps to its table, read from the annotations.
package com.umojo.orm.core;

import android.database.Cursor;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Mapping<T> {
    private static final Map<Class<?>, Mapping<?>> sCache = new HashMap<Class<?>, Mapping<?>>();

    public final String table;
    public final String idColumn;
    private final Class<T> mType;
    private final List<Field> mFields = new ArrayList<Field>();
    private final List<String> mColumns = new ArrayList<String>();
    private Field mIdField;

    @SuppressWarnings("unchecked")
    public static synchronized <T> Mapping<T> of(Class<T> type) {
        Mapping<T> m = (Mapping<T>) sCache.get(type);
        if (m == null) {
            m = new Mapping<T>(type);
            sCache.put(type, m);
        }
        return m;
    }

    private Mapping(Class<T> type) {
        mType = type;
        table = quote(type.getAnnotation(Entity.class).table());
        String id = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col == null || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                mFields.add(f);
                mColumns.add(col.name());
                if (f.isAnnotationPresent(Id.class)) {
                    mIdField = f;
                    id = col.name();
                }
            }
        }
        idColumn = id;
    }

    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** Value as it is stored: booleans as 0/1, dates as milliseconds. */
    public static Object toSql(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        if (value instanceof Date) return ((Date) value).getTime();
        return value;
    }

    /** CREATE TABLE and CREATE INDEX statements, all "IF NOT EXISTS". */
    public List<String> createSql() {
        List<String> sql = new ArrayList<String>();
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        for (int i = 0; i < mFields.size(); i++) {
            Field f = mFields.get(i);
            Class<?> t = f.getType();
            String type = f == mIdField ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                    : t == String.class ? "TEXT"
                    : t == double.class || t == Double.class || t == float.class || t == Float.class ? "REAL" : "INTEGER";
            sb.append(i == 0 ? "" : ", ").append(quote(mColumns.get(i))).append(' ').append(type);
            Index index = f.getAnnotation(Index.class);
            if (index != null) {
                sql.add("CREATE INDEX IF NOT EXISTS " + quote(index.name()) + " ON " + table + " (" + quote(mColumns.get(i)) + ")");
            }
        }
        sql.add(0, sb.append(")").toString());
        return sql;
    }

    /** Quoted names of all columns but the id. */
    public List<String> columns() {
        List<String> cols = new ArrayList<String>();
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.get(i) != mIdField) cols.add(quote(mColumns.get(i)));
        }
        return cols;
    }

    /** Values of all columns but the id, in the order of columns(). */
    public List<Object> values(Object entity) {
        List<Object> values = new ArrayList<Object>();
        try {
            for (Field f : mFields) {
                if (f != mIdField) values.add(toSql(f.get(entity)));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    public Object getId(Object entity) {
        try {
            return mIdField.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setId(Object entity, long id) {
        try {
            Class<?> t = mIdField.getType();
            mIdField.set(entity, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Maps every row to a new entity and closes the cursor. NULL leaves a primitive at its default. */
    public List<T> readAll(Cursor c) {
        List<T> list = new ArrayList<T>();
        try {
            Constructor<T> ctor = mType.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T entity = ctor.newInstance();
                for (int i = 0; i < mFields.size(); i++) {
                    int col = c.getColumnIndex(mColumns.get(i));
                    if (col < 0) continue;
                    Field f = mFields.get(i);
                    Class<?> t = f.getType();
                    if (c.isNull(col)) {
                        if (!t.isPrimitive()) f.set(entity, null);
                    } else if (t == int.class || t == Integer.class) f.set(entity, c.getInt(col));
                    else if (t == long.class || t == Long.class) f.set(entity, c.getLong(col));
                    else if (t == boolean.class || t == Boolean.class) f.set(entity, c.getLong(col) != 0);
                    else if (t == double.class || t == Double.class) f.set(entity, c.getDouble(col));
                    else if (t == float.class || t == Float.class) f.set(entity, c.getFloat(col));
                    else if (t == Date.class) f.set(entity, new Date(c.getLong(col)));
                    else f.set(entity, c.getString(col));
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
        return list;
    }
}
