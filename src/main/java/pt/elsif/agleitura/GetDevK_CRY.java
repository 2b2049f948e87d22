package pt.elsif.agleitura;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Loads the device key from DB_DeviceID into MainMod.Device_ID in the background (run with
 * execute(ctx)), then reports to the listener, if any.
 */
public class GetDevK_CRY extends AsyncTask<Context,Void,Boolean>
{
	private String lastErrorMsg="";

	public interface onTerminouListener
	{
		public void onTerminou(boolean status,String msg);
	}

	private onTerminouListener onTerminou=null;
	public void setOnTerminouListener(onTerminouListener listener)
	{
		onTerminou=listener;
	}

//--------------------------------------------------------------------------------------------------
	@Override protected Boolean doInBackground(Context... ctx)
	{
		DB_DeviceID db=new DB_DeviceID(ctx[0]);
		try
		{
			db.open();
			return(true);
		}
		catch (Exception e)
		{
			lastErrorMsg=e.getMessage();
			return(false);
		}
		finally { db.close(); }
	}

	@Override protected void onPostExecute(Boolean result)
	{
		if (onTerminou!=null) onTerminou.onTerminou(result,lastErrorMsg);
	}
}
