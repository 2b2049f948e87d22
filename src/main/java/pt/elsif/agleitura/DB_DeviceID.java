package pt.elsif.agleitura;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The device key, which keys every other database: made once (a random UUID) and kept in its own
 * database, AGLeituraDevID.db, table DeviceID (one row). This database is not keyed itself.
 * open() loads the key into MainMod.Device_ID, making it first when there is none.
 */
public class DB_DeviceID
{
	private static final String DB_NAME="AGLeituraDevID.db";

	private Context m_ctx;
	private SQLiteDatabase db=null;

	public DB_DeviceID(Context ctx)
	{
		m_ctx=ctx;
	}

//--------------------------------------------------------------------------------------------------
	public void open()
	{
		File f=m_ctx.getDatabasePath(DB_NAME);
		f.getParentFile().mkdirs();
		db=SQLiteDatabase.openOrCreateDatabase(f,"",null);
		db.execSQL("CREATE TABLE IF NOT EXISTS DeviceID (Chave TEXT)");

		String chave="";
		Cursor c=db.rawQuery("Select Chave from DeviceID",null);
		if (c.moveToFirst()) chave=c.getString(0);
		c.close();

		if (chave.length()==0)
		{
			chave=UUID.randomUUID().toString();
			db.execSQL("Insert into DeviceID (Chave) values (?)",new Object[]{chave});
		}
		MainMod.Device_ID=chave;
	}

	public void close()
	{
		if (db!=null) db.close();
	}

	public SQLiteDatabase Database()
	{
		return(db);
	}
}
