/*
 * Checks on a background thread whether the remote SOAP service answers and whether this device is
 * registered with it, then reports the outcome through a listener. Verifica starts an AsyncTask
 * that shows a progress dialog and calls the service's Teste operation. Only if Teste answers "ok"
 * does it go on to call CheckReg with the licence login and device id. onPostExecute then
 * dismisses the dialog and passes the boolean result and message to the listener set with
 * setOnVerifiedListener.
 */
package pt.elsif.agleitura;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaServico
{
	private Context m_ctx;
	ProgressDialog dialog;
	VerificaServico thisInstance;
	
	public interface onVerifiedListener
	{
		public void onVerified(boolean result,String errors);
	}
	
	/**
	 * While this is null, the result of a finished check is discarded without notice.
	 */
	private onVerifiedListener onVerified=null;
	public void setOnVerifiedListener(onVerifiedListener _onVerified)
	{
		onVerified=_onVerified;
	}
	
	public VerificaServico(Context ctx)
	{
		m_ctx=ctx;
		thisInstance=this;
	}
	
	/**
	 * Each call builds a new task, because an AsyncTask instance can be executed only once.
	 */
	public void Verifica()
	{
		AT_TestaSrv mTestaSrv = new AT_TestaSrv();
		mTestaSrv.execute();
	}
	
	private class AT_TestaSrv extends AsyncTask<Void, Void, Boolean> 
    {
    	private String mRetMsg="";
    	ProgressDialog dialog = new ProgressDialog(m_ctx);

    	@Override
        protected Boolean doInBackground(Void... arg0) 
        {
    		// Runs off the UI thread; mRetMsg written here is read in onPostExecute, which
    		// AsyncTask runs after this returns.
    		return TestaSrv();
        }

    	@Override
        protected void onPreExecute()
        {
    		dialog=ProgressDialog.show(m_ctx,"Aguarde por Favor!","Verificando Serviço ",true);
            super.onPreExecute();
        }
            
    	@Override
        protected void onPostExecute(Boolean result) 
        {
    		dialog.dismiss();
    		if(thisInstance.onVerified!=null)
            {
            	thisInstance.onVerified.onVerified(result, mRetMsg);
            }
    		
    		super.onPostExecute(result);
        }

    	/**
    	 * Returns true only when Teste answers "ok" and CheckReg answers exactly "1". In every
    	 * other case mRetMsg carries the registration answer or an exception message for the
    	 * listener.
    	 */
    	private boolean TestaSrv()
    	{
    		boolean TA=true;
    		mRetMsg="";
    		String mWSURL=MainMod.WS_AGLeituraService_ServerAddress;
			SoapObject request = new SoapObject("http://tempuri.org/", "Teste");
			PropertyInfo a = new PropertyInfo();
			a.setName("aa");
			a.setValue("ok");
			request.addProperty(a);
		
			// This system property affects the whole process, not just this request.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet and implicitTypes set how ksoap2 serializes the request: .NET-style encoding,
			// without xsi:type attributes on the values.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			envelope.implicitTypes = true;
			Object response = null;
			// The timeout is in milliseconds, so 60000 allows 60 seconds.
			HttpTransportSE ht = new HttpTransportSE(mWSURL, 60000);
			try 
			{
				new MarshalBase64().register(envelope); // serialization
				ht.debug = true;
				ht.call("http://tempuri.org/IAndroidImport/Teste", envelope); // call
				response = envelope.getResponse();
				// If getResponse returns null, toString throws and the general catch below reports
				// failure with the exception message.
				if (response.toString().trim().equals("ok"))
				{
					// service is up, now check the device registration
					mRetMsg=VerificaDevReg();
					// Any answer other than "1" fails, including the "exp_" strings VerificaDevReg
					// builds from exceptions. The prefix is stripped, so "exp_timeout" reaches the
					// listener as "timeout".
					if(!mRetMsg.equals("1"))
					{
						TA=false;
						mRetMsg=mRetMsg.replace("exp_","");
					}
				} 
				else 
				{
					// An answer other than "ok" fails with an empty message.
					TA=false;
				}
				try 
				{
					ht.getConnection().disconnect();
				} 
				catch (IOException e)
				{
					mRetMsg=String.valueOf(e.getMessage());
					e.printStackTrace();
				}
			} 
			catch(ConnectException ce)
			{
				TA=false;
				mRetMsg=String.valueOf(ce.getMessage());
			} catch (Exception e)
			{
				TA=false;
				e.printStackTrace();
				mRetMsg=String.valueOf(e.getMessage());
			}
			
    		return TA;	
    	}
    	
    	/**
    	 * Never throws: it returns the trimmed CheckReg answer, or "exp_" followed by the
    	 * exception message when the call fails. It sends the licence server, login and password,
    	 * the device id and a fixed application id.
    	 */
    	private String VerificaDevReg()
    	{
    		String retorno="";
    		String mWSURL=MainMod.WS_AGLeituraService_ServerAddress;
			SoapObject request = new SoapObject("http://tempuri.org/", "CheckReg");
			PropertyInfo Server = new PropertyInfo();
			Server.setName("s");
			Server.setValue(MainMod.WS_AGLeituraService_SQLServerLIC);
			request.addProperty(Server);
			PropertyInfo Login = new PropertyInfo();
			Login.setName("u");
			Login.setValue(MainMod.WS_AGLeituraService_SQLLoginLIC);
			request.addProperty(Login);
			PropertyInfo Password = new PropertyInfo();
			Password.setName("p");
			Password.setValue(MainMod.WS_AGLeituraService_SQLPasswordLIC);
			request.addProperty(Password);
			PropertyInfo Dev_ID = new PropertyInfo();
			Dev_ID.setName("did");
			Dev_ID.setValue(MainMod.Device_ID);
			request.addProperty(Dev_ID);
			PropertyInfo App_ID = new PropertyInfo();
			App_ID.setName("aid");
			App_ID.setValue("AGL321");
			request.addProperty(App_ID);
		
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			envelope.implicitTypes = true;
			Object response = null;
			HttpTransportSE ht = new HttpTransportSE(mWSURL, 60000);
			try 
			{
				new MarshalBase64().register(envelope); // serialization
				ht.debug = true;
				ht.call("http://tempuri.org/IAndroidImport/CheckReg", envelope); // call
				response = envelope.getResponse();
			
				retorno = response.toString().trim();	       		
			
				try 
				{
					ht.getConnection().disconnect();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			} 
			catch(ConnectException ce)
			{
				// The "exp_" prefix is what lets TestaSrv tell a failed call from a service
				// answer; a null message gives "exp_null".
				retorno="exp_"+ce.getMessage();
	        } 
			catch (Exception e) 
			{
				retorno="exp_"+e.getMessage();
				e.printStackTrace();
			}
    		return retorno;
    	}
    }

}
