/*
 * Stores and reads single values in a private SharedPreferences file named after the app's
 * package. The runtime type of the value, or of the default, picks the typed getter or setter.
 * Only Boolean, Float, Integer, Long and String are accepted.
 */
package chihane.utils;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("ALL")
public class Prefs {
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		// Null and any other type, such as Double or a Set, throw IllegalArgumentException, and
		// nothing is written.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof String)
			editor.putString(key, (String) value);
		else
			throw new IllegalArgumentException("Argument illegal, see JavaDocs.");
		// `apply` writes to disk asynchronously, but later reads through SharedPreferences already
		// see the new value.
		editor.apply();
	}

	public static <P> P get(Context context, String key, P defaultValue) {
		SharedPreferences preferences =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		Object value = null;
		// A null default throws, since the type cannot be chosen. For example, `get(ctx, "n", 0)`
		// reads an int, and SharedPreferences throws ClassCastException if "n" holds a long.
		if (defaultValue instanceof Boolean)
			value = preferences.getBoolean(key, (Boolean) defaultValue);
		else if (defaultValue instanceof Float)
			value = preferences.getFloat(key, (Float) defaultValue);
		else if (defaultValue instanceof Integer)
			value = preferences.getInt(key, (Integer) defaultValue);
		else if (defaultValue instanceof Long)
			value = preferences.getLong(key, (Long) defaultValue);
		else if (defaultValue instanceof String)
			value = preferences.getString(key, (String) defaultValue);
		else
			throw new IllegalArgumentException("Argument illegal, see JavaDocs.");
		// The cast is unchecked, so P must match the default's type.
		return (P) value;
	}

	public static boolean hasKey(Context context, String key) {
		SharedPreferences preferences =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return preferences.contains(key);
	}

	public static void remove(Context context, String key) {
		SharedPreferences preferences =
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Removing an absent key does nothing and opens no editor.
		if (preferences.contains(key))
			preferences.edit().remove(key).apply();
	}
}
