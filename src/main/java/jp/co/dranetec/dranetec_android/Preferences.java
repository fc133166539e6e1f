/*
 * Keeps phoneUuid and lastDeviceId as name/value rows in the SQLite table built by SQLiteManager.
 * Writes update the existing rows, which onCreate seeds, rather than inserting new ones. phoneUuid
 * falls back to the SharedPreferences file DranetecData and copies any value found there into the
 * table. clear() empties both stores.
 */
package jp.co.dranetec.dranetec_android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Preferences {
    
    public static final String phoneUuid = "phoneUuid";
    public static final String lastDeviceId = "lastDeviceId";
    
    Preferences(Context context) {
        mContext = context;
    }
    
    
    /*-------------------------------*
     * Public (Interface) *
     *-------------------------------*/
    
    public String phoneUuid() {
        // Only a null from the table triggers the fallback; a stored value is returned directly.
        String result = readData(phoneUuid);
        if (result != null) {
            return result;
        }
        
        // The SharedPreferences handle is cached in mSP, which clear() reuses.
        mSP = mContext.getSharedPreferences("DranetecData", Context.MODE_PRIVATE);
        result = mSP.getString(phoneUuid, null);
        if (result != null) {
            updateData(phoneUuid, result);
        }
        return result;
    }
    public boolean setPhoneUuid(String value) {
        return updateData(phoneUuid, value) != -1;
    }
    
    public String lastDeviceId() {
        return readData(lastDeviceId);
    }
    
    public void setLastDeviceId(String value) {
        updateData(lastDeviceId, value);
    }
    
    public void clear() {
        clearData();
        
        if (mSP == null) {
            mSP = mContext.getSharedPreferences("DranetecData", Context.MODE_PRIVATE);
        }
        // commit writes synchronously, so the cleared preferences are on disk when clear()
        // returns.
        mSP.edit().clear().commit();
    }
    
    
    /*-------------------------------*
     * Private (Method) *
     *-------------------------------*/
    
    private void prepareDatabase() {
        // The helper is created once; the database handle is fetched again on every call because
        // updateData closes it.
        if (mDBManager == null) {
            mDBManager = new SQLiteManager(mContext);
        }
        mDB = mDBManager.getReadableDatabase();
    }
    
    private String readData(String name) {
        prepareDatabase();

        String table = SQLiteManager.TABLE_NAME;
        String[] columns = new String[]{"data_value"};
        String selection = "data_name = ?";
        String[] selectionArgs = new String[]{name};
        Cursor cursor = mDB.query(table, columns, selection, selectionArgs, null, null, null);

        try {
            // The value comes from the first matching row; the cursor is closed even if reading
            // throws.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
        finally {
            cursor.close();
        }
    }
    
    /**
     * Returns the number of rows changed, which is 0 when no row has that name, because nothing is
     * inserted.
     */
    private int updateData(String name, String value) {
        prepareDatabase();

        ContentValues values = new ContentValues();
        values.put("data_value", value);
        String table = SQLiteManager.TABLE_NAME;
        String whereClause = "data_name = ?";
        String[] whereArgs = new String[]{name};
        try {
            return mDB.update(table, values, whereClause, whereArgs);
        }
        finally {
            // Closed after every write, so the next read or write reopens it through
            // prepareDatabase.
            mDB.close();
        }
    }
    
    private void clearData() {
        // Sets values to NULL rather than deleting rows, so later updates still find their rows.
        updateData(phoneUuid, null);
        updateData(lastDeviceId, null);
    }
    
    
    /*-------------------------------*
     * Private (Parameter) *
     *-------------------------------*/
    
    private Context mContext;
    
    private SQLiteManager mDBManager = null;
    private SQLiteDatabase mDB = null;
    private SQLiteDatabase mDB2 = null;
    
    private SharedPreferences mSP = null;
    
}
