// Part of a small working replacement for the com.umojo.orm library (see EntityManager): one
// database and one EntityManager per process; reopened when the application or the database changes
// (as between test runs).
package com.umojo.orm;

import android.content.Context;

public class EntityManagerFactory {
    private static final String DATABASE_NAME = "orm.db";
    private static Context sContext;
    private static EntityManager sManager;

    public static synchronized EntityManager getEntityManager(Context context) {
        if (context == null) return null;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sManager == null || sContext != app || !sManager.getDatabase().isOpen()) {
            sContext = app;
            sManager = new EntityManager(app.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null));
        }
        return sManager;
    }
}
