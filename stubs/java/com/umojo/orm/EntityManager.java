// A small working replacement for the com.umojo.orm library over android.database.sqlite. Entities
// are plain classes annotated with @Entity/@Column/@Id/@Index; a table and its indexes are created on
// the first use of a class. All managers of a process share one SQLiteDatabase (EntityManagerFactory),
// so calls nested inside a transaction run on the same connection.
package com.umojo.orm;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.umojo.orm.core.Mapping;
import com.umojo.orm.core.query.Query;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityManager {
    private final SQLiteDatabase mDb;
    private final Set<Class<?>> mCreated = ConcurrentHashMap.newKeySet();

    EntityManager(SQLiteDatabase db) {
        mDb = db;
    }

    SQLiteDatabase getDatabase() {
        return mDb;
    }

    private <T> Mapping<T> mapping(Class<T> type) {
        Mapping<T> m = Mapping.of(type);
        if (!mCreated.contains(type)) {
            for (String sql : m.createSql()) mDb.execSQL(sql);
            mCreated.add(type);
        }
        return m;
    }

    /** Inserts the entity and writes the new id into its @Id field. */
    public void create(Object entity) {
        Mapping<?> m = mapping(entity.getClass());
        List<String> columns = m.columns();
        List<Object> values = m.values(entity);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) marks.append(i == 0 ? "?" : ", ?");
        SQLiteStatement st = mDb.compileStatement("INSERT INTO " + m.table + " (" + join(columns, ", ") + ") VALUES ("
                + marks + ")");
        try {
            for (int i = 0; i < values.size(); i++) DatabaseUtils.bindObjectToProgram(st, i + 1, values.get(i));
            m.setId(entity, st.executeInsert());
        } finally {
            st.close();
        }
    }

    /** Updates the row with the entity's id. */
    public <T> T save(T entity) {
        Mapping<?> m = mapping(entity.getClass());
        List<Object> values = m.values(entity);
        values.add(m.getId(entity));
        mDb.execSQL("UPDATE " + m.table + " SET " + join(m.columns(), " = ?, ") + " = ? WHERE "
                + Mapping.quote(m.idColumn) + " = ?", values.toArray());
        return entity;
    }

    public <T> T find(Class<T> type, Object id) {
        return createQuery(type).where(Mapping.of(type).idColumn).isEqualTo(id).loadSingle();
    }

    public void delete(Object entity) {
        delete(entity.getClass(), Mapping.of(entity.getClass()).getId(entity));
    }

    public void delete(Class<?> type, Object id) {
        createQuery(type).where(Mapping.of(type).idColumn).isEqualTo(id).delete();
    }

    public void deleteAll(Class<?> type) {
        mDb.execSQL("DELETE FROM " + mapping(type).table);
    }

    public <T> Query<T> createQuery(Class<T> type) {
        return new Query<T>(mDb, mapping(type));
    }

    /** Runs a SELECT over the entity's table; the columns of each row fill the entity's fields. */
    public <T> List<T> executeRawQuery(Class<T> type, String sql, String... args) {
        return mapping(type).readAll(mDb.rawQuery(sql, args));
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void commit() {
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) sb.append(i == 0 ? "" : separator).append(parts.get(i));
        return sb.toString();
    }
}
