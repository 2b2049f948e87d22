package pt.elsif.agleitura;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The transfer database of the active company (MainMod.DB_TransfName): the readings waiting to be
 * sent (MovLeituras) and the user's itinerary (ItinerarioLeituras), uploaded whole to the server.
 * open() creates the file and the tables when missing.
 */
public class DB_Transf
{
	private Context m_ctx;
	private String m_name;
	private SQLiteDatabase db=null;

	public DB_Transf(Context ctx,String name)
	{
		m_ctx=ctx;
		m_name=name;
	}

//--------------------------------------------------------------------------------------------------
	public void open()
	{
		File f=m_ctx.getDatabasePath(m_name);
		f.getParentFile().mkdirs();
		db=SQLiteDatabase.openOrCreateDatabase(f,MainMod.Device_ID,null);
		db.execSQL("CREATE TABLE IF NOT EXISTS MovLeituras (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Identificador TEXT, Leitura REAL, Data TEXT, Cliente INTEGER, Guid TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS ItinerarioLeituras (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Utilizador TEXT, Identificador TEXT, Ordem INTEGER)");
	}

	public void close()
	{
		if (db!=null) db.close();
	}

	public SQLiteDatabase Database()
	{
		return(db);
	}

//--------------------------------------------------------------------------------------------------
	/** Updates the row numregisto of table; returns the rows changed. */
	public int Update(String table,ContentValues values,int numregisto)
	{
		return(db.update(table,values,"NumRegisto=?",new String[]{String.valueOf(numregisto)}));
	}
}
