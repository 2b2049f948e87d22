package pt.elsif.agleitura;

import android.content.Context;

import java.io.File;

/**
 * Keys the readings (transfer) databases with the device key: every "*_Transf.db" not yet done is
 * rewritten with FuncoesDB.encryptDB, and the ones done are remembered in the settings
 * ("DBCrypt_<name>"=1), so later runs do nothing. Runs on the calling thread, then calls onTerminou.
 */
public class DBCrypt
{
	private Context m_ctx;

	public interface onTerminouListener
	{
		public void onTerminou(boolean status,String msg);
	}

	private onTerminouListener onTerminou=null;
	public void setOnTerminouListener(onTerminouListener listener)
	{
		onTerminou=listener;
	}

	public DBCrypt(Context ctx)
	{
		m_ctx=ctx;
	}

//--------------------------------------------------------------------------------------------------
	public void Processa()
	{
		boolean status=true;
		String msg="";

		File[] files=m_ctx.getDatabasePath(MainMod.DB_ConfigName).getParentFile().listFiles();
		if (files!=null)
			for (File f:files)
			{
				String name=f.getName();
				if (!name.endsWith("_Transf.db") || SaveSettings.getStringSetting(m_ctx,"DBCrypt_"+name,"0").equals("1")) continue;
				try
				{
					FuncoesDB.encryptDB(m_ctx,name,MainMod.Device_ID);
					SaveSettings.setStringSetting(m_ctx,"DBCrypt_"+name,"1");
				}
				catch (Exception e)
				{
					status=false;
					msg=e.getMessage();
				}
			}

		if (onTerminou!=null) onTerminou.onTerminou(status,msg);
	}
}
