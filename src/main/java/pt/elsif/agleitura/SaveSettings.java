/*
 * Reads and writes single string and int values in one shared preferences file named by the
 * app_name string resource, so every caller shares the same store.
 */
package pt.elsif.agleitura;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSettings {

	public static String getStringSetting(Context context, String variablename, String strdefault) {
		String    strvalue;
		SharedPreferences settings;
		String    strlabel;
		
		strlabel = context.getString(R.string.app_name);
			
		// Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
		settings = context.getSharedPreferences(strlabel, 0);
		
		strvalue = settings.getString(variablename, strdefault);
		
		return strvalue;
	}
	
	public static void setStringSetting(Context context, String variablename, String value) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		String strlabel;
		
		strlabel = context.getString(R.string.app_name);
		
		settings = context.getSharedPreferences(strlabel, 0);
		editor = settings.edit(); 
		editor.putString(variablename, value);
		// commit writes synchronously before returning, and its success flag is ignored here.
		editor.commit();
	}
	
	public static int getIntSetting(Context context, String variablename, int nDefault)
	{
		int    nValue;
		SharedPreferences settings;
		String strlabel;
		
		strlabel = context.getString(R.string.app_name);
		settings = context.getSharedPreferences(strlabel, 0);
		// getInt throws ClassCastException if the same key was stored earlier through
		// setStringSetting.
		nValue = settings.getInt(variablename, nDefault);
		
		return nValue;
	}
	
	public static void setIntSetting(Context context, String variablename, int value)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		String strlabel;
		
		strlabel = context.getString(R.string.app_name);
		settings = context.getSharedPreferences(strlabel, 0);
		editor = settings.edit(); 
		editor.putInt(variablename, value);
		// Same synchronous commit as setStringSetting, with the result likewise ignored.
		editor.commit();
		
	}
	
}
