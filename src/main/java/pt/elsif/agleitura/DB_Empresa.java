package pt.elsif.agleitura;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The company database imported from the server (MainMod.DB_EmpresaName): ParamGeral, the meters
 * (MovLeituras), the history (MovLeiturasHist) and the itineraries. It is never created here:
 * open() fails when the company has not been imported.
 */
public class DB_Empresa
{
	private Context m_ctx;
	private String m_name;
	private SQLiteDatabase db=null;

	public DB_Empresa(Context ctx,String name)
	{
		m_ctx=ctx;
		m_name=name;
	}

//--------------------------------------------------------------------------------------------------
	public void open()
	{
		db=SQLiteDatabase.openDatabase(m_ctx.getDatabasePath(m_name).getPath(),MainMod.Device_ID,null,SQLiteDatabase.OPEN_READWRITE);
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
	/** Updates the rows of table matching where (one ? bound to arg); returns the rows changed. */
	public int Update(String table,ContentValues values,String where,String arg)
	{
		return(db.update(table,values,where,new String[]{arg}));
	}
}
