package pt.elsif.agleitura;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The settings database (MainMod.DB_ConfigName): one Configura row per company, the active one
 * with Activo=1. open() creates the file and the table when missing.
 */
public class DB_Config
{
	private Context m_ctx;
	private String m_name;
	private SQLiteDatabase db=null;

	public DB_Config(Context ctx,String name)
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
		db.execSQL("CREATE TABLE IF NOT EXISTS Configura (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Activo INTEGER, LastActivo INTEGER, "
				+"NomeEmpresa TEXT, ServerAddress TEXT, SQLServer TEXT, SQLLogin TEXT, SQLPassword TEXT, SQLDatabase TEXT, Utilizador TEXT, "
				+"VibraAlertas INTEGER, TocaAlertas INTEGER, TempoSync INTEGER, NumDiasMovsAnt INTEGER, SQLServerLic TEXT, SQLLoginLic TEXT, "
				+"SQLPasswordLic TEXT, FileName TEXT, LastUserSelected TEXT, TamanhoEcran TEXT, LastVersion TEXT)");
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
	/** Inserts a row and returns its NumRegisto; throws when the insert fails. */
	public long Insert(String table,ContentValues values)
	{
		return(db.insertOrThrow(table,null,values));
	}
}
