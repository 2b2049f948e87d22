package pt.elsif.agleitura;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database helpers: cursor reads by column name (0 or "" for a null value or a missing column),
 * statements and the encryption of a plain database.
 */
public class FuncoesDB
{
//--------------------------------------------------------------------------------------------------
	public static int ci(Cursor c,String col)
	{
		int i=c.getColumnIndex(col);
		return((i<0 || c.isNull(i)) ? 0 : c.getInt(i));
	}

	public static double cd(Cursor c,String col)
	{
		int i=c.getColumnIndex(col);
		return((i<0 || c.isNull(i)) ? 0 : c.getDouble(i));
	}

	public static String cs(Cursor c,String col)
	{
		int i=c.getColumnIndex(col);
		return((i<0 || c.isNull(i)) ? "" : c.getString(i));
	}

//--------------------------------------------------------------------------------------------------
	public static void ExecStatement(SQLiteDatabase db,String sql)
	{
		db.execSQL(sql);
	}

//--------------------------------------------------------------------------------------------------
	/**
	 * Rewrites the plain database name (at ctx.getDatabasePath) as one keyed with key: the plain
	 * file is exported into a keyed copy, which then replaces it. (Opened with create, since
	 * ATTACH opens the new file with the flags of the main database.)
	 */
	public static void encryptDB(Context ctx,String name,String key)
	{
		File original=ctx.getDatabasePath(name);
		File crypt=ctx.getDatabasePath(name+"_crypt.tmp");
		crypt.delete();

		SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(original,"",null);
		try
		{
			db.rawExecSQL("ATTACH DATABASE "+DatabaseUtils.sqlEscapeString(crypt.getPath())+" AS encrypted KEY "+DatabaseUtils.sqlEscapeString(key));
			db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
			db.rawExecSQL("DETACH DATABASE encrypted");
		}
		finally { db.close(); }

		original.delete();
		crypt.renameTo(original);
	}
}
