/*
 * Base class that runs SQL against a SQLiteDatabase obtained from a SqlScriptOpenHelper.
 * Subclasses call open() first, which stores the database in the field. query, insert and execute
 * then check isOpen() and throw SQLiteException when it is false. insert and execute each wrap one
 * compiled statement in its own transaction and rethrow SQLite errors after logging them.
 */
package app.beacon4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import app.util2.FileLogger;

/**
 * Base for SQLite access through a SqlScriptOpenHelper. database is set by open() and checked with
 * isOpen() before each statement.
 */
public class DatabaseHelper {
    protected final Context context;
    protected SQLiteDatabase database = null;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    protected String getString(int resid) {
        return this.context.getString(resid);
    }

    /**
     * False before any successful open() and once the stored database has been closed.
     */
    protected boolean isOpen() {
        if (this.database == null) {
            return false;
        }
        if (this.database.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without touching database when the helper is null or did not succeed, or when
     * getting the database throws SQLiteException. In those cases any previous database value is
     * left in place.
     */
    protected boolean open(boolean readOnly, SqlScriptOpenHelper helper) {
        if (helper == null || !helper.isSucceeded()) {
            return false;
        }
        try {
            if (readOnly) {
                this.database = helper.getReadableDatabase();
            } else {
                this.database = helper.getWritableDatabase();
            }
        } catch (SQLiteException e) {
            FileLogger.logError(null, e);
            return false;
        }
        if (isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Binds each argument to its 1-based position by type: null, String, Integer and Long, Double,
     * byte[]. Example: ("a", 5, null) binds string "a" at 1, long 5 at 2 and NULL at 3. Any other
     * type still takes a position but is left unbound.
     */
    protected void bindArgs(SQLiteStatement sqLiteStatement, Object... args) {
        int length = args.length;
        int i = 0;
        while (i < length) {
            Object obj = args[i];
            if (obj == null) {
                // The index is incremented before binding because SQLite parameters start at 1.
                i++;
                sqLiteStatement.bindNull(i);
                FileLogger.debug(Integer.toString(i) + ": NULL", null);
            } else if (obj instanceof String) {
                i++;
                sqLiteStatement.bindString(i, (String) obj);
                FileLogger.debug(Integer.toString(i) + " : " + obj, null);
            } else if (obj instanceof Integer) {
                i++;
                sqLiteStatement.bindLong(i, (Integer) obj);
                FileLogger.debug(Integer.toString(i) + " : " + obj.toString(), null);
            } else if (obj instanceof Long) {
                i++;
                sqLiteStatement.bindLong(i, (Long) obj);
                FileLogger.debug(Integer.toString(i) + " : " + obj.toString(), null);
            } else if (obj instanceof Double) {
                i++;
                sqLiteStatement.bindDouble(i, (Double) obj);
                FileLogger.debug(Integer.toString(i) + " : " + obj.toString(), null);
            } else if (obj instanceof byte[]) {
                i++;
                sqLiteStatement.bindBlob(i, (byte[]) obj);
            } else {
                i++;
            }
        }
    }

    /**
     * Runs rawQuery with the given arguments, logs the row count and returns the cursor open; the
     * caller owns it and must close it. Calling getCount() here makes the cursor run the query
     * before it is returned.
     */
    protected Cursor query(String sql, String... selectionArgs) {
        if (isOpen()) {
            FileLogger.debug("----------------------", null);
            FileLogger.debug(sql, null);
            Cursor cur = this.database.rawQuery(sql, selectionArgs);
            String str = "ret(records count) : ";
            if (cur != null) {
                str = str + cur.getCount();
            } else {
                str = str + "null";
            }
            FileLogger.debug(str, null);
            return cur;
        }
        throw new SQLiteException("Database does not opend.");
    }

    /**
     * Returns the row id from executeInsert. The transaction is committed only when that id is 0
     * or more, so a result of -1 is returned with its transaction rolled back.
     */
    protected long insert(String sql, Object... args) {
        if (isOpen()) {
            this.database.beginTransaction();
            try {
                FileLogger.debug("----------------------", null);
                FileLogger.debug(sql, null);
                SQLiteStatement sqlite = this.database.compileStatement(sql);
                bindArgs(sqlite, args);
                long ret = sqlite.executeInsert();
                sqlite.close();
                FileLogger.debug("ret : " + ret, null);
                if (0 <= ret) {
                    this.database.setTransactionSuccessful();
                }
                return ret;
            } catch (SQLiteException e) {
                SQLiteException ex = e;
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                // endTransaction commits when marked successful and otherwise rolls back,
                // including after a rethrown SQLiteException.
                this.database.endTransaction();
            }
        } else {
            throw new SQLiteException("Database does not opend.");
        }
    }

    /**
     * Returns true on success; failure surfaces only as a thrown SQLiteException, after which the
     * transaction is rolled back.
     */
    protected boolean execute(String sql, Object... args) {
        if (isOpen()) {
            this.database.beginTransaction();
            try {
                FileLogger.debug("----------------------", null);
                FileLogger.debug(sql, null);
                SQLiteStatement sqlite = this.database.compileStatement(sql);
                bindArgs(sqlite, args);
                sqlite.execute();
                sqlite.close();
                this.database.setTransactionSuccessful();
                FileLogger.debug("ret : true", null);
                return true;
            } catch (SQLiteException e) {
                SQLiteException ex = e;
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                this.database.endTransaction();
            }
        } else {
            throw new SQLiteException("Database does not opend.");
        }
    }
}
