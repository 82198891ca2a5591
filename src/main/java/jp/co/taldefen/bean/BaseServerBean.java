/*
 * Base for server reply beans that fills subclass properties from JSON by reflection. For each key
 * it finds the public getter named after the key, uses the getter's return type to choose the
 * setter and the JSON accessor, and invokes the setter. error starts at 0, and isSuccess reports
 * whether it is still 0.
 */
package jp.co.taldefen.bean;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONObject;

import app.util2.FileLogger;

/**
 * サーバIF用のBeanの基底クラス
 *
 */
public class BaseServerBean {

	/**
	 * Can also be filled from a JSON "error" key through getError/setError, so a non-zero server
	 * value makes isSuccess false.
	 */
	private int error = 0;

	/**
	 * If parsing fails, the error is logged and error is set to -1, so isSuccess is false.
	 */
	public void setJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			setJson(obj);

		} catch (Exception e) {
			FileLogger.logError(null, e);
			this.error = -1;
		}
	}

	public void setJson(JSONObject obj) {
		// Keys are taken in JSONObject order; a key that lacks a public getX and a matching setX
		// is logged and skipped.
		for(Iterator<String> itr = obj.keys(); itr.hasNext();) {
			String key = itr.next();
			// Key "checkIn" becomes getCheckIn and setCheckIn. An empty key makes substring throw
			// here, outside the try, which ends the loop; through setJson(String), that sets error
			// to -1.
			String methodName = new StringBuilder()
					.append("get")
					.append(key.substring(0, 1).toUpperCase())
					.append(key.substring(1))
					.toString();
			String setterMethodName = new StringBuilder()
					.append("set")
					.append(key.substring(0, 1).toUpperCase())
					.append(key.substring(1))
					.toString();
			try {
				Method method = getClass().getMethod(methodName);
				Class<?> retClazz = method.getReturnType();
				method = getClass().getMethod(setterMethodName, retClazz);

				// Types other than String and the four primitives are read with getJSONObject; if
				// the setter does not take a JSONObject, the call fails and is logged.
				if (String.class.isAssignableFrom(retClazz)) {
					method.invoke(this, obj.getString(key));

				} else if (int.class.isAssignableFrom(retClazz)) {
					method.invoke(this, obj.getInt(key));

				} else if (long.class.isAssignableFrom(retClazz)) {
					method.invoke(this, obj.getLong(key));

				} else if (double.class.isAssignableFrom(retClazz)) {
					method.invoke(this, obj.getDouble(key));

				} else if (boolean.class.isAssignableFrom(retClazz)) {
					method.invoke(this, obj.getBoolean(key));

				} else {
					method.invoke(this, obj.getJSONObject(key));
				}

			} catch (Exception e) {
				// A failure on one key, such as a missing accessor or a JSON value of the wrong
				// type, skips only that key.
				FileLogger.warn(null, e);
			}
		}
	}


	/**
	 * サーバーエラーの確認.
	 * @return サーバーエラー時false
	 */
	public boolean isSuccess() {
		if (error == 0) {
			return true;
		}

		return false;
	}

	public BaseServerBean() {
	}


	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}


	@Override
	public String toString() {
		return new StringBuilder()
				.append("BaseServerIfBeen[error=")
				.append(error)
				.append("]")
				.toString();
	}


}
