/*
 * Uploads the whole local transfer database file as bytes to a SOAP web service on a background
 * thread, then deletes the sent readings locally and marks them as synchronized in the history
 * database. onPreExecute cancels the given timer and raises MainMod.m_sync_running. doInBackground
 * counts pending readings, collects their Guids, reads the file, builds the request and calls the
 * service. onPostExecute clears the flag and passes the result code to the listener: 0 when there
 * is nothing to send, 1 on success, -1 on any failure.
 */
package pt.elsif.agleitura;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SyncLeituras2Srv extends AsyncTask<Void,Void,Integer> {
	
	/**
	 * Called from onPostExecute on the UI thread with the result code (0, 1 or -1) and
	 * lastErrorMsg.
	 */
	public static interface onTerminouListener {
		     public abstract void onTerminou(int res, String msg);
	}
	
    
    private onTerminouListener onTerminou=null;

	public void setOnTerminouListener(onTerminouListener listener)
	{ onTerminou = listener; }

	/**
	 * Stays empty unless a step failed; it is what the listener gets as its message.
	 */
	String lastErrorMsg = "";
	
	Context m_ctx;
	Timer m_tmr;
	SyncLeituras2Srv thisInstance=this;

	
	/**
	 * The timer may be null; when given, it is cancelled before the upload starts.
	 */
	public SyncLeituras2Srv(Timer tmr, Context ctx) {
		super();
		m_tmr=tmr;
		m_ctx=ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A cancelled java.util.Timer drops all its scheduled tasks and cannot be scheduled again,
		// so the caller needs a new Timer to repeat the sync.
		if (m_tmr != null) m_tmr.cancel();
		// Reset only in onPostExecute, so it stays true for the whole upload.
		MainMod.m_sync_running=true;
		Log.e("ELSIF"," Pre Sincronizando.................."+Funcoes.getCurrentDateTime());
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Stays -1 unless the server accepts the upload.
		int ret_v=-1;

		// confere se existem leituras a sincronizar
		// se MovLeituras n tiver linhas
		if (MainMod.ContaLeituras(m_ctx) ==0) return 0;
		
		
		final String url = MainMod.WS_AGLeituraService_ServerAddress;
		final String SOAP_NAMESPACE = "http://tempuri.org/";
		final String SOAP_METHOD = "DeviceTOSQL_AGLeitura"; 
		
		SoapObject request = new SoapObject(SOAP_NAMESPACE, SOAP_METHOD);
		
		PropertyInfo pi = new PropertyInfo();
		pi.setName("s");
		pi.setValue(MainMod.WS_AGLeituraService_SQLServer);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("db");
		pi.setValue(MainMod.WS_AGLeituraService_SQLDataBase);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("u");
		pi.setValue(MainMod.WS_AGLeituraService_SQLLogin);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("p");
		pi.setValue(MainMod.WS_AGLeituraService_SQLPassword);
		request.addProperty(pi);
		
		
    	String filename;
    	byte[] filedata;
    	// The readings in the file read below; readings saved during the upload wait for the next one.
    	ArrayList<String> enviados=new ArrayList<String>();
        
        // carrega ficheiro
    	try
    	{
    		// The Guid list is read from the same database whose file bytes are sent next, so only
    		// those rows are deleted after success.
    		DB_Transf t0=new DB_Transf(m_ctx,MainMod.DB_TransfName);
    		t0.open();
    		Cursor c=t0.Database().rawQuery("Select Guid from MovLeituras",null);
    		while (c.moveToNext()) enviados.add(c.getString(0));
    		c.close();
    		t0.close();
    		File src = m_ctx.getDatabasePath(MainMod.DB_TransfName);
    		// The buffer is sized from the file length on disk, cast to int.
    		filedata= new byte[(int) src.length()];
    		FileInputStream fis = new FileInputStream(src); 
    		fis.read(filedata); 
    		fis.close();
    	}
    	catch (Exception e)
    	{ lastErrorMsg=e.getMessage(); return -1; }

    	
    	// gera nome para guardar no servidor
    	try {
			// A temp file is created only to get a unique name, e.g. "AGLeitura" plus digits plus
			// ".tmp" (the default suffix for null). The local file is deleted at once, and the
			// name goes to the server as db_filename.
			File file = File.createTempFile("AGLeitura", null);
			filename=file.getName();
			file.delete();
		} 
    	catch (IOException e) 
        { lastErrorMsg=e.getMessage(); return -1; }

    	
		pi = new PropertyInfo();
		pi.setName("db_filename");
		pi.setValue(filename);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("db_data");
		pi.setValue(filedata);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("utilizador");
		pi.setValue(MainMod.config_Utilizaor);
		request.addProperty(pi);
		


		pi = new PropertyInfo();
		pi.setName("i_ls");
		pi.setValue(MainMod.WS_AGLeituraService_SQLServerLIC);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("i_lu");
		pi.setValue(MainMod.WS_AGLeituraService_SQLLoginLIC);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("i_lp");
		pi.setValue(MainMod.WS_AGLeituraService_SQLPasswordLIC);
		request.addProperty(pi);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 encode parameters in the form .NET services expect.
		envelope.dotNet = true;
		
	    envelope.setOutputSoapObject(request);
	    // A timeout of Integer.MAX_VALUE milliseconds leaves large uploads effectively unbounded
	    // in time.
	    HttpTransportSE androidHttpTransport = new HttpTransportSE(url,Integer.MAX_VALUE);
	    try
	    {
	       (new MarshalBase64()).register(envelope);
	    	
	       // The SOAP action is built as namespace + "IAndroidImport/" + method name.
	       String url_webservice = SOAP_NAMESPACE+"IAndroidImport/"+SOAP_METHOD;
	       androidHttpTransport.call(url_webservice, envelope);
	       String ret_servidor = envelope.getResponse().toString();
	       // The server reports errors as a normal response starting with "exp_", not as a SOAP
	       // fault. In that case nothing is deleted and ret_v stays -1.
	       if (ret_servidor.startsWith("exp_"))
	           lastErrorMsg=MainMod.FiltraMsgExcep(ret_servidor);
	       else	           
	       {
	    	   // apaga dados leituras do movimentos
		       DB_Transf t= new DB_Transf(m_ctx,MainMod.DB_TransfName);
		       t.open();
		       // The sent readings are cleared only after the server has accepted the upload.
		       for (String g : enviados) t.Database().execSQL("Delete from MovLeituras Where Guid=?",new Object[]{g});
               t.close(); 
               
               
               // Marca Leituras como Sincronizadas
               DB_Empresa db= new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
               db.open();
               // Only rows not yet flagged (RegistoServer null or 0) are updated, so a Guid
               // already marked is left unchanged.
               for (String g : enviados) db.Database().execSQL("Update MovLeiturasHist Set RegistoServer=1 Where ifnull(RegistoServer,0)=0 and Guid=?",new Object[]{g});
               db.close();

	    	   ret_v=1;
	       }
	       
	    }
	    catch (Exception e)
	    { lastErrorMsg=e.getMessage(); }
		
		return ret_v;
	}

	@Override
	protected void onPostExecute(Integer ret_v) {
		super.onPostExecute(ret_v);
		

		// The flag is cleared before the listener runs, so the listener already sees the sync as
		// finished.
		MainMod.m_sync_running=false;

		Log.e("ELSIF"," Post Sincronizando.................."+Funcoes.getCurrentDateTime());
		
		// chama procedimento mediante caso tenha retornado algo (resultado ou excepcao)
		if (thisInstance.onTerminou!=null) thisInstance.onTerminou.onTerminou(ret_v,lastErrorMsg);
		
	}

}
