/*
 * Provides static helpers that save, read and remove int, String and boolean values in one private
 * SharedPreferences file, named by the string resource prefs_filename. Every call looks the file
 * up again through the Context. Writes use commit(), which stores the change before returning.
 * Reads fall back to defaults: 0 for ints, null for strings, and false for booleans, except for
 * four alarm and screen keys that default to true.
 */
package keli.sensor.client.instrument.utils;

import android.content.Context;
import android.content.SharedPreferences;

import keli.sensor.client.smartInstrument.R;

/**
 * <p>
 * Class for accessing the system preference file.
 * </p>
 */
public class PrefsUtil {
	/**
	 * 保存整型配置
	 */
	public static void savedIntPref(Context ctx,String key,int value)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySP.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getIntPref(Context ctx, String key)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		// Returns 0 both when the key is missing and when 0 was stored, so the caller cannot tell
		// these two cases apart.
		return mySP.getInt(key, 0);
	}
	
	public static void savedStringPref(Context ctx,String key,String value)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySP.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void savedBooleanPref(Context ctx,String key,boolean value)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySP.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static String getStringPref(Context ctx, String key)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		
		// Returns null when the key has never been saved or has been removed.
		return mySP.getString(key, null);
	}
	
	//通用值
	public static boolean getBooleanPref(Context ctx, String key)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		
		// The key must not be null, because equals is called on it. Each of the four alert and
		// display keys is compared against its resource string and defaults to true when it has
		// not been saved.
		if (key.equals(ctx.getString(R.string.prefs_alm_function_show_key))) {
			return mySP.getBoolean(key, true);
		} else if (key.equals(ctx.getString(R.string.prefs_alm_notify_key))) {
			return mySP.getBoolean(key, true);
		} else if (key.equals(ctx.getString(R.string.prefs_heng_function_show_key))) {
			return mySP.getBoolean(key, true);
		} else if (key.equals(ctx.getString(R.string.prefs_heng_notify_key))) {
			return mySP.getBoolean(key, true);
		} else {
			// Every other boolean key defaults to false when it is absent.
			return mySP.getBoolean(key, false);
		}
	}
	
	public static void removePref(Context ctx,String key)
	{
		SharedPreferences mySP =ctx.getSharedPreferences(ctx.getString(R.string.prefs_filename),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySP.edit();
		// Removing a key that is absent leaves the file unchanged, and afterwards the getters
		// return their defaults for it.
		editor.remove(key).commit();
		
	}

}
