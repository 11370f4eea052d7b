package com.valnetra;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

// Common DB Class for Message DB
public class AppDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "ParentSocialApp";
    private static final int DATABASE_VERSION = 19;
    public static final String DATABASE_NAME = "bpadb" + DATABASE_VERSION + ".db";

    private static AppDBHelper instance;

    /**
     * @return single instance of AppDBHelper
     */
    public static synchronized AppDBHelper getInstance(Context c) {
        if (instance == null)
            instance = new AppDBHelper(c);
        return instance;
    }

    private AppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            /**
             * Creates the "appUser" table when the database gets constructed for the first time
             */
            TableUtils.createTable(connectionSource, appUser.class);
            Log.e("Table Created", "appUser");

            /**
             * Creates the "appMessage" table when the database gets constructed for the first time
             */
            TableUtils.createTable(connectionSource, appMessage.class);
            Log.e("Table Created", "appMessage");
        } catch (SQLException e) {
            Log.e("Unable to create tables", e.toString());
        }


    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * This is called when your application is upgraded and it has a higher version
     * number. No migration is done here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Returns the Database Access Object (DAO) for our appUser class. It will create it or just give the cached
     * value.
     */
    public Dao<appUser, Integer> getAppUserDao() throws SQLException {
        return getDao(appUser.class);
    }

    /**
     * Returns the Database Access Object (DAO) for our appMessage class. It will create it or just give the cached
     * value.
     */
    public Dao<appMessage, Integer> getMessageDao() throws SQLException {
        return getDao(appMessage.class);
    }

    public void CreateMessageDB(String fileName) {
    }
}
