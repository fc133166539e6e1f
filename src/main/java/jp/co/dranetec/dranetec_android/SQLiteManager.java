/*
 * Opens dranetec.db at version 1 with a single name/value table. onCreate seeds three named rows
 * with NULL values, so callers can set any of them with an update by name. On any version change,
 * in either direction, the table is dropped and rebuilt, and all stored values are lost.
 */
package jp.co.dranetec.dranetec_android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteManager extends SQLiteOpenHelper {
    
    SQLiteManager(Context context) {
        super(context, SQLiteManager.DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // data_name is UNIQUE, so each name maps to at most one row and lookups by name are
        // unambiguous.
        db.execSQL(
                   "CREATE TABLE "+SQLiteManager.TABLE_NAME+" ("+android.provider.BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, data_name TEXT UNIQUE, data_value TEXT" +")"
                   );
        
        db.execSQL(
                   "INSERT INTO "+SQLiteManager.TABLE_NAME+" (data_name, data_value) values"+"('phoneUuid', null);"
                   );
        db.execSQL(
                   "INSERT INTO "+SQLiteManager.TABLE_NAME+" (data_name, data_value) values"+"('lastDeviceId', null);"
                   );
        db.execSQL(
                   "INSERT INTO "+SQLiteManager.TABLE_NAME+" (data_name, data_value) values"+"('deviceTokenString', null);"
                   );
        Log.d("DranetecAndroid", "SQLiteManager.onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before onCreate is needed because onCreate uses a plain CREATE TABLE.
        db.execSQL("DROP TABLE IF EXISTS "+SQLiteManager.TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Treated the same as an upgrade, so a lower version also resets the table.
        onUpgrade(db, oldVersion, newVersion);
    }
    
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "dranetec.db";
    
    public static final String TABLE_NAME = "dranetec";
    
}
