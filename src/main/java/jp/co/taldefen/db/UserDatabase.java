/*
 * Keeps per-user records in a database file named user.db: a base row with uuid and dev_tkn, push
 * and agree flags, profile fields, check-ins, used coupons and favourite coupons. The public
 * methods fetch their SQL text from string resources, bind any arguments and run it through the
 * inherited query, insert and execute calls. Rows become beans either through BeanMapper or by
 * reading named columns. The save and upsert methods read the existing row first, then choose
 * between update and insert, and fill blank arguments from stored values. A constructor must run
 * first, because it builds or reuses the static helper that every method opens.
 */
package jp.co.taldefen.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import app.beacon4.DatabaseHelper;
import app.beacon4.SqlScriptOpenHelper;

import app.util2.BeanMapper;
import app.util2.DeviceUtils;
import app.util2.FileLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.CheckinBean;
import jp.co.taldefen.bean.CouponUsedHistoryBean;
import jp.co.taldefen.bean.FavoriteCouponBean;
import jp.co.taldefen.bean.UserBaseBean;
import jp.co.taldefen.bean.UserConfirmBean;
import jp.co.taldefen.bean.UserInfoBean;

/**
 * Every public method takes the shared static _lock, opens the shared dbHelper and closes it again in
 * finally, so all instances share one connection and each call is a complete open/close cycle.
 */
public class UserDatabase extends DatabaseHelper {
    /**
     * Static, so callers on different UserDatabase instances wait on one monitor; the
     * blank-argument checks in the public methods run before it is taken.
     */
    private static final Object _lock = new Object();
    /**
     * Shared by all instances; the constructor replaces it only when the file name or version
     * stops matching, and closeIfStale sets it to null.
     */
    private static SqlScriptOpenHelper dbHelper;

    /**
     * Runs after open fails: when isSucceeded reports false, the helper is closed and set to null,
     * so the next constructor call builds a new one instead of reusing it.
     */
    private void closeIfStale() {
        if (dbHelper != null && !dbHelper.isSucceeded()) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = null;
        }
    }

    /**
     * Stores one used-coupon row per space-separated sid, all with the same shop and time. For "12
     * 34" two inserts run. The first negative insert result returns false, and rows this call
     * already inserted stay in place. A string of only spaces splits to no pieces, so false is
     * returned; a null string throws once finally has closed the helper.
     */
    public boolean insertCouponsUsed(String messSids, int shopSid, String usedTime) {
        synchronized (_lock) {
            // When open fails, the method returns its failure value before entering try, so
            // finally never closes a helper that this call did not open.
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            try {
                // sids are separated by spaces
                String[] messes = messSids.split(" ");
                boolean ret = false;
                for (String mess : messes) {
                    if (0 > insert(getString(R.string.sql_coupon_used_history_insert),
                            mess, shopSid, usedTime))
                        return false;
                    // ret only turns true after a piece is inserted, which tells an empty split
                    // apart from success.
                    ret = true;
                }
                return ret;
            } finally {
                // Runs on every exit, including the early return inside the loop, so each call
                // leaves the helper closed.
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Runs the delete once per piece and ignores its outcome, so true only means the split gave at
     * least one piece. Two spaces in a row give an empty piece, which is bound as well.
     */
    public boolean deleteFavoriteCoupons(String messSids) {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            try {
                // sids are separated by spaces
                String[] messes = messSids.split(" ");
                boolean ret = false;
                for (String mess : messes) {
                    execute(getString(R.string.sql_favorite_coupon_delete), mess);
                    ret = true;
                }
                return ret;
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Queries a check-in for the user, binding the start of the current day as a second value.
     * Returns the first row mapped by BeanMapper, or null for a blank id, a failed open or no row.
     */
    public CheckinBean selectCheckin(String userId) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (DeviceUtils.isBlank(userId))
            return null;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return null;
            }
            Cursor c = null;
            try {
                // The start-of-day millis is turned into a date-time string in the pattern shown;
                // the statement receives this string, not the number.
                String calendar = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                        DeviceUtils.startOfDayMillis()).toString();
                c = query(getString(R.string.sql_checkin_select), userId, calendar);
                // Only the first row is mapped; the reflection exceptions declared on the method
                // come from BeanMapper.
                if (c.moveToFirst())
                    return BeanMapper.fromCursor(c, CheckinBean.class);
                return null;
            } catch (Exception ex) {
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Reads every used-coupon row into beans by column name. An empty result gives null, not an
     * empty list.
     */
    public ArrayList<CouponUsedHistoryBean> selectCouponsUsed() {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return null;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_coupon_used_history_select));
                // Unlike the single-row selects, this method checks for a null cursor and returns
                // null.
                if (c == null)
                    return null;
                if (c.moveToFirst()) {
                    ArrayList<CouponUsedHistoryBean> l = new ArrayList<>();
                    do {
                        CouponUsedHistoryBean b = new CouponUsedHistoryBean();
                        b.setMessSid(c.getInt(c.getColumnIndex("mess_sid")));
                        b.setUsedTime(c.getString(c.getColumnIndex("used_time")));
                        b.setShopSid(c.getInt(c.getColumnIndex("shop_sid")));
                        l.add(b);
                    } while (c.moveToNext());
                    return l;
                }
                return null;
            } catch (Exception ex) {
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Same shape as selectCouponsUsed, but only mess_sid is read; no rows also gives null.
     */
    public ArrayList<FavoriteCouponBean> selectFavoriteCoupons() {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return null;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_favorite_coupon_select));
                if (c == null)
                    return null;
                if (c.moveToFirst()) {
                    ArrayList<FavoriteCouponBean> l = new ArrayList<>();
                    do {
                        FavoriteCouponBean b = new FavoriteCouponBean();
                        b.setMessSid(c.getInt(c.getColumnIndex("mess_sid")));
                        l.add(b);
                    } while (c.moveToNext());
                    return l;
                }
                return null;
            } catch (Exception ex) {
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * There is no blank check on userId here, so a blank id still reaches the query.
     */
    public UserBaseBean selectUserBase(String userId) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return null;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_base_select), userId);
                if (c.moveToFirst())
                    return BeanMapper.fromCursor(c, UserBaseBean.class);
                return null;
            } catch (Exception ex) {
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    public UserConfirmBean selectUserConfirm(String userId) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (DeviceUtils.isBlank(userId))
            return null;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return null;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_confirm_select), userId);
                if (c.moveToFirst())
                    return BeanMapper.fromCursor(c, UserConfirmBean.class);
                return null;
            } catch (Exception ex) {
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    public UserInfoBean selectUserInfo(String userId) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (DeviceUtils.isBlank(userId))
            return null;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return null;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_info_select), userId);
                // A zero count returns null before moveToFirst is tried; both paths give null when
                // there are no rows.
                int num = c.getCount();
                if (0 == num)
                    return null;
                if (c.moveToFirst())
                    return BeanMapper.fromCursor(c, UserInfoBean.class);
                return null;
            } catch (Exception ex) {
                FileLogger.logError(null, ex);
                throw ex;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Clears the user's check-ins and then inserts a new one. Success needs a row id above zero,
     * which is stricter than the other inserts: they fail only on a negative result.
     */
    public boolean resetAndInsertCheckin(String userId) {
        if (DeviceUtils.isBlank(userId))
            return false;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            try {
                execute(getString(R.string.sql_checkin_reset), userId);
                long rowId = insert(getString(R.string.sql_checkin_insert), userId);
                return rowId > 0;
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    public boolean insertFavoriteCoupons(String messSids) {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            try {
                // sids are separated by spaces
                String[] messes = messSids.split(" ");
                boolean ret = false;
                for (String mess : messes) {
                    if (0 > insert(getString(R.string.sql_favorite_coupon_insert), mess))
                        return false;
                    ret = true;
                }
                return ret;
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Updates the existing base row or inserts a new one. For an existing row, a blank uuid keeps
     * the stored uuid and dev_tkn is read back from the row. A new row gets userId and uuid, with
     * null in the token position.
     */
    public boolean saveUserBase(String userId, String uuid, String token) {
        if (DeviceUtils.isBlank(userId))
            return false;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_base_select), userId);
                boolean has = c.moveToFirst();
                if (has) {
                    if (DeviceUtils.isBlank(uuid))
                        uuid = c.getString(c.getColumnIndex("uuid"));
                    // the token argument is not used; the stored device token is kept
                    String devToken = null;
                    if (DeviceUtils.isBlank(null))
                        devToken = c.getString(c.getColumnIndex("dev_tkn"));
                    execute(getString(R.string.sql_user_base_update), uuid, devToken, userId);
                } else {
                    if (0 > insert(getString(R.string.sql_user_base_insert), userId, uuid, null)) {
                        return false;
                    }
                }
                return true;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Always tries an insert, with the flags stored as 1 or 0, and does not look for an existing
     * row first.
     */
    public boolean insertUserConfirm(String userId, boolean isPushOK, boolean isDlgOK) {
        if (DeviceUtils.isBlank(userId))
            return false;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            DbOperation ope = DbOperation.INSERT;
            try {
                return upsertUserConfirm(ope, userId, isPushOK ? 1 : 0, isDlgOK ? 1 : 0);
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Sets the agree flag and keeps the stored push value. With a row that holds push 1, passing
     * true runs UPDATE with (1, 1). With no row, it inserts push as -1 and agree as 1.
     */
    public boolean upsertAgreeConfirm(String userId, boolean isDlgOK) {
        if (DeviceUtils.isBlank(userId))
            return false;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            DbOperation ope = DbOperation.INSERT;
            int isPushOK = -1;
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_confirm_select), userId);
                if (c.moveToFirst()) {
                    isPushOK = c.getInt(c.getColumnIndex("push"));
                    ope = DbOperation.UPDATE;
                }
                return upsertUserConfirm(ope, userId, isPushOK, isDlgOK ? 1 : 0);
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Mirrors upsertAgreeConfirm: it keeps the stored agree value, and when no row exists it
     * inserts agree as -1 beside the new push flag.
     */
    public boolean upsertPushConfirm(String userId, boolean isPushOK) {
        if (DeviceUtils.isBlank(userId))
            return false;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            DbOperation ope = DbOperation.INSERT;
            int isDlgOK = -1;
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_confirm_select), userId);
                if (c.moveToFirst()) {
                    isDlgOK = c.getInt(c.getColumnIndex("agree"));
                    ope = DbOperation.UPDATE;
                }
                return upsertUserConfirm(ope, userId, isPushOK ? 1 : 0, isDlgOK);
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Merges the arguments with the stored profile. For an existing row, each blank shop, birth or
     * sex is replaced by its stored value before the update. Example: stored A, B, C and a call
     * with blank shop and sex and birth X writes A, X, C. A new row is inserted with the arguments
     * as given.
     */
    public boolean saveUserInfo(String userId, String shop, String birth, String sex) {
        if (DeviceUtils.isBlank(userId))
            return false;
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            Cursor c = null;
            try {
                c = query(getString(R.string.sql_user_info_select), userId);
                boolean has = c.moveToFirst();
                if (has) {
                    if (DeviceUtils.isBlank(shop))
                        shop = c.getString(c.getColumnIndex("shop"));
                    if (DeviceUtils.isBlank(birth))
                        birth = c.getString(c.getColumnIndex("birth"));
                    if (DeviceUtils.isBlank(sex))
                        sex = c.getString(c.getColumnIndex("sex"));
                    execute(getString(R.string.sql_user_info_update), shop, birth, sex, userId);
                } else {
                    if (0 > insert(getString(R.string.sql_user_info_insert), userId, shop, birth, sex)) {
                        return false;
                    }
                }
                return true;
            } finally {
                if (c != null)
                    c.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * There is no blank check on userId; true is returned once execute comes back without
     * throwing.
     */
    public boolean resetCheckin(String userId) {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                this.closeIfStale();
                return false;
            }
            try {
                execute(this.getString(R.string.sql_checkin_reset), userId);
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
            // Reached only when the try block finishes; an exception from execute propagates after
            // the helper is closed.
            return true;
        }
    }

    /**
     * Clears the whole used-coupon history with a statement that takes no parameters.
     */
    public boolean resetCouponsUsed() {
        synchronized (_lock) {
            if (!open(false, dbHelper)) {
                closeIfStale();
                return false;
            }
            try {
                execute(getString(R.string.sql_coupon_used_history_reset));
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
            return true;
        }
    }

    /**
     * Reads the database version from a resource, so raising that value makes the next
     * construction build a new helper. Otherwise every instance reuses the shared helper.
     * super(context) runs outside the lock.
     */
    public UserDatabase(Context context) {
        super(context);
        synchronized (_lock) {
            int version = context.getResources().getInteger(R.integer.tsubame_db_version);
            if (dbHelper != null && dbHelper.matches("user.db", version))
                return;
            dbHelper = new SqlScriptOpenHelper(context, "user.db", version);
        }
    }

    /**
     * Chooses the statement from ope. UPDATE binds push, agree, userId and always returns true.
     * INSERT binds userId, push, agree and returns false only when insert gives a negative result.
     * SELECT takes the else-if branch because it is not INSERT, so it returns false without
     * touching the database.
     */
    private boolean upsertUserConfirm(DbOperation ope, String userId, int isPushOK, int isDlgOK) {
        if (DbOperation.UPDATE == ope) {
            execute(getString(R.string.sql_user_confirm_update), isPushOK, isDlgOK, userId);
        } else if (DbOperation.INSERT != ope || 0 > insert(getString(R.string.sql_user_confirm_insert),
                userId, isPushOK, isDlgOK)) {
            return false;
        }
        return true;
    }
}
