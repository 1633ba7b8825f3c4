// Part of a small working replacement for the com.umojo.orm library (see EntityManager): a mutable
// query builder. where() opens a condition group, and()/or() extend it left to right with plain SQL
// precedence; several groups are joined with AND. Values are bound as parameters.
package com.umojo.orm.core.query;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.umojo.orm.core.Mapping;

import java.util.ArrayList;
import java.util.List;

public class Query<T> {
    private final SQLiteDatabase mDb;
    private final Mapping<T> mMapping;
    private final List<StringBuilder> mGroups = new ArrayList<StringBuilder>();
    private final List<Object> mArgs = new ArrayList<Object>();
    private String mColumn;
    private String mOrderBy = "";

    public Query(SQLiteDatabase db, Mapping<T> mapping) {
        mDb = db;
        mMapping = mapping;
    }

    public Query<T> where(String column) {
        mGroups.add(new StringBuilder());
        mColumn = column;
        return this;
    }

    public Query<T> and(String column) {
        return join(" AND ", column);
    }

    public Query<T> or(String column) {
        return join(" OR ", column);
    }

    private Query<T> join(String operator, String column) {
        if (mGroups.isEmpty()) return where(column);
        mGroups.get(mGroups.size() - 1).append(operator);
        mColumn = column;
        return this;
    }

    public Query<T> isEqualTo(Object value) {
        return value == null ? condition(" IS NULL") : condition(" = ?", value);
    }

    public Query<T> isNotEqualTo(Object value) {
        return value == null ? condition(" IS NOT NULL") : condition(" <> ?", value);
    }

    public Query<T> in(Object... values) {
        StringBuilder sb = new StringBuilder(" IN (");
        for (int i = 0; i < values.length; i++) sb.append(i == 0 ? "?" : ", ?");
        return condition(sb.append(")").toString(), values);
    }

    private Query<T> condition(String operator, Object... values) {
        mGroups.get(mGroups.size() - 1).append(Mapping.quote(mColumn)).append(operator);
        for (Object v : values) mArgs.add(Mapping.toSql(v));
        return this;
    }

    public Query<T> orderBy(String column, String direction) {
        mOrderBy = " ORDER BY " + Mapping.quote(column) + " " + direction;
        return this;
    }

    private String whereSql() {
        if (mGroups.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < mGroups.size(); i++) sb.append(i == 0 ? "(" : " AND (").append(mGroups.get(i)).append(")");
        return sb.toString();
    }

    private String[] stringArgs() {
        String[] args = new String[mArgs.size()];
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(mArgs.get(i));
        return args;
    }

    public List<T> load() {
        return mMapping.readAll(mDb.rawQuery("SELECT * FROM " + mMapping.table + whereSql() + mOrderBy, stringArgs()));
    }

    /** First matching row, or null. */
    public T loadSingle() {
        List<T> list = mMapping.readAll(mDb.rawQuery("SELECT * FROM " + mMapping.table + whereSql() + mOrderBy
                + " LIMIT 1", stringArgs()));
        return list.isEmpty() ? null : list.get(0);
    }

    public long loadCount() {
        return DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM " + mMapping.table + whereSql(), stringArgs());
    }

    public void delete() {
        mDb.execSQL("DELETE FROM " + mMapping.table + whereSql(), mArgs.toArray());
    }

    public void update(String column, Object value) {
        List<Object> args = new ArrayList<Object>();
        args.add(Mapping.toSql(value));
        args.addAll(mArgs);
        mDb.execSQL("UPDATE " + mMapping.table + " SET " + Mapping.quote(column) + " = ?" + whereSql(), args.toArray());
    }
}
