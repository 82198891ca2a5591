/*
 * Fills a bean from a database cursor row or from a JSON object by reflection. Each column name or
 * JSON key is turned from snake_case into a getter and setter name. The getter's return type picks
 * the setter's parameter type and how the value is read, and only String, int and long are read. A
 * failure in the cursor path ends the whole mapping, while in the JSON path only the failing key
 * is skipped.
 */
package app.util2;

import android.database.Cursor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BeanMapper {

    /**
     * SQLiteから取得したカーソルを登録し、オブジェクトを再現します
     */
    public static <T> T fromCursor(Cursor cursor, Class<T> c) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        try {
            // The target class needs a public no-argument constructor, because newInstance is used
            // to create the object.
            T obj = c.newInstance();
            for (String columnName : cursor.getColumnNames()) {
                // For a column "user_id", the getter is getUserId and the setter is setUserId.
                String getter = accessorNameFromColumn("get", columnName);
                Method get = c.getMethod(getter);
                // The getter only serves to learn the property type; a column with no matching
                // getter or setter throws NoSuchMethodException and stops the mapping.
                Class<?> type = get.getReturnType();
                String setter = accessorNameFromColumn("set", columnName);
                Method set = c.getMethod(setter, type);
                // The cursor must already be positioned on a row; this method never moves it.
                set.invoke(obj, readColumn(cursor, columnName, type));
            }
            FileLogger.debug("DB -- " + obj.toString(), null);
            return obj;
        } catch (RuntimeException e) {
            FileLogger.logError(null, e);
            throw e;
        } catch (Exception e) {
            FileLogger.logError(null, e);
            throw e;
        }
    }

    /**
     * JSONによるマッピングを行います
     */
    public static <T> T fromJson(String json, Class<T> c) throws IllegalAccessException, InstantiationException {
        // Null or empty text returns null without creating an object.
        if(DeviceUtils.isBlank(json)) {
            return  null;
        }
        JSONObject jo = null;
        // Text that is not a JSON object is logged and gives null instead of an exception.
        try {
            jo = new JSONObject(json);
        } catch (JSONException e) {
            FileLogger.logError(null, e);
            return null;
        }

        T obj = null;
        try {
            obj = c.newInstance();
            Iterator<String> it = jo.keys();
            while(it.hasNext()) {
                String key = it.next();
                // Each key gets its own try, so an unknown key or a value of the wrong type is
                // logged as a warning and the remaining keys still map.
                try {
                    String getter = accessorNameFromKey("get", key);
                    Method get = c.getMethod(getter);
                    Class<?> type = get.getReturnType();
                    String setter = accessorNameFromKey("set", key);
                    Method set = c.getMethod(setter, type);
                    set.invoke(obj, readJsonValue(jo, key, type));
                } catch (Exception e) {
                    FileLogger.warn(null, e);
                }
            }
            FileLogger.debug(obj.toString(), null);
        } catch (RuntimeException e) {
            FileLogger.logError(null, e);
            throw e;
        } catch (Exception e) {
            FileLogger.logError(null, e);
            throw e;
        }
        return obj;
    }

    /**
     * DBのカラム名からAndroidオブジェクトのhoge_is_fugaといったフィールド名をSnakeからキャメルに変換します
     */
    private static String accessorNameFromColumn(String prefix, String columnName) {
        // The first character is upper-cased, each underscore is dropped, and the character after
        // it is upper-cased; "hoge_is_fuga" with prefix "get" becomes "getHogeIsFuga", and "a__b"
        // becomes "getAB". An empty name throws on charAt(0).
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(Character.toUpperCase(columnName.charAt(0)));
        boolean isUnder = false;
        for(int i = 1; i < columnName.length(); ++i) {
            if('_' == columnName.charAt(i)) {
                isUnder = true;
            } else {
                if(isUnder) {
                    sb.append(Character.toUpperCase(columnName.charAt(i)));
                    isUnder = false;
                } else {
                    sb.append(columnName.charAt(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * JSONのフィールド名からJavaフィールド名に変換します
     */
    private static String accessorNameFromKey(String prefix, String key) {
        // Same conversion as accessorNameFromColumn, applied to JSON keys: "start_time" with "set"
        // gives "setStartTime".
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(Character.toUpperCase(key.charAt(0)));
        boolean isUnder = false;
        for(int i = 1; i < key.length(); ++i) {
            if('_' == key.charAt(i)) {
                isUnder = true;
            } else {
                if(isUnder) {
                    sb.append(Character.toUpperCase(key.charAt(i)));
                    isUnder = false;
                } else {
                    sb.append(key.charAt(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 汎用的にカーソルを探索します
     */
    @SuppressWarnings("unchecked")
    private static <T> T readColumn(Cursor cursor, String columnName, Class<T> type) {
        // isAssignableFrom on Integer.TYPE and Long.TYPE matches only the primitive int and long
        // types, so properties typed Integer or Long fall through to null.
        if(String.class.isAssignableFrom(type))
            return (T) cursor.getString(cursor.getColumnIndex(columnName));
        if(Integer.TYPE.isAssignableFrom(type))
            return (T) Integer.valueOf(cursor.getInt(cursor.getColumnIndex(columnName)));
        if(Long.TYPE.isAssignableFrom(type))
            return (T) Long.valueOf(cursor.getLong(cursor.getColumnIndex(columnName)));
        // Any other type, such as double or boolean, gives null.
        return null;
    }

    /**
     * JSONから該当する型の値を読み出します
     */
    @SuppressWarnings("unchecked")
    private static <T> T readJsonValue(JSONObject jo, String key, Class<T> type) throws JSONException {
        // getString, getInt and getLong throw JSONException when the value cannot be read as that
        // type, and fromJson catches it for that key.
        if(String.class.isAssignableFrom(type))
            return (T) jo.getString(key);
        if(Integer.TYPE.isAssignableFrom(type))
            return (T) Integer.valueOf(jo.getInt(key));
        if(Long.TYPE.isAssignableFrom(type))
            return (T) Long.valueOf(jo.getLong(key));
        return null;
    }
}
