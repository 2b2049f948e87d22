package pt.elsif.agleitura;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * General helpers: number parsing, padding, dates as text, the big display flag and the keyboard.
 */
public class Funcoes
{
	private static boolean m_IsBigDisplay=false;

//--------------------------------------------------------------------------------------------------
	/** The text as an int, 0 when it is not a number. */
	public static int ParseInt(String s)
	{
		try { return(Integer.parseInt(s.trim())); }
		catch (Exception e) { return(0); }
	}

	/** The text as a long, 0 when it is not a number. */
	public static long drlong(String s)
	{
		try { return(Long.parseLong(s.trim())); }
		catch (Exception e) { return(0); }
	}

//--------------------------------------------------------------------------------------------------
	/** s with zeros on the left up to len characters ("7",4 gives "0007"); longer texts stay. */
	public static String Zerar(String s,int len)
	{
		return(getString("0",len-s.length())+s);
	}

	/** s repeated n times ("" when n is 0 or less). */
	public static String getString(String s,int n)
	{
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<n;i++) sb.append(s);
		return(sb.toString());
	}

//--------------------------------------------------------------------------------------------------
	/** Today as "yyyy-MM-dd". */
	public static String getCurrentDateAMD()
	{
		return(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	/** Now as "HH:mm:ss". */
	public static String getCurrentTime()
	{
		return(new SimpleDateFormat("HH:mm:ss").format(new Date()));
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentDateTime()
	{
		return(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/** The calendar's date as "yyyy-MM-dd". */
	public static String getCalendarDate(Calendar cal)
	{
		return(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
	}

//--------------------------------------------------------------------------------------------------
	public static String[] stringarray_ArrayList2Array(ArrayList<String> list)
	{
		return(list.toArray(new String[list.size()]));
	}

	/** The text without control characters (such as "\r" and "\t"), which would break a printed line. */
	public static String LimpaStringsChrEsp(String s)
	{
		return(s.replaceAll("\\p{Cntrl}",""));
	}

//--------------------------------------------------------------------------------------------------
	public static void SetIsBigDisplay_(boolean big)
	{
		m_IsBigDisplay=big;
	}

	public static boolean boolean_IsBigDisplay()
	{
		return(m_IsBigDisplay);
	}

//--------------------------------------------------------------------------------------------------
	/** Hides the soft keyboard shown for the window of v. */
	public static void void_FechaTeclado(Context ctx,View v)
	{
		InputMethodManager imm=(InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	}
}
