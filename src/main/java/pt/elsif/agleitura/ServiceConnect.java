/*
 * Wraps calls to a SOAP web service. Each public method builds a request from named parameters,
 * sends it with ksoap2 over HTTP to MainMod.WS_AGLeituraService_ServerAddress, and turns the reply
 * or a thrown exception into a return value. Most methods also leave a message in lastErrorMsg.
 * The chunk methods signal failure with an "exp_" prefix, the license methods return integers or
 * raw strings, and LocalDBToSrv uploads a whole local database file in one request. TestaServico
 * runs a reachability probe on an AsyncTask and reports the outcome to the onConnectSrvListener
 * set beforehand. The other methods block on the network, and Android throws on network calls made
 * from the main thread, so they belong on a worker thread.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceConnect {
	
	String m_serveraddress = "";
	/**
	 * Same object as this; the inner task reaches the listener through it in onPostExecute.
	 */
	private ServiceConnect thisInstance;
	Activity m_actBase;
	Context m_ctx;
	/**
	 * GetFileChunk, SendFileChunk, KillFile, CheckPassword and Teste clear this first, then fill
	 * it with the server's error reply or an exception message; InitLic only writes it when an
	 * exception occurs.
	 */
	public String lastErrorMsg;
	/**
	 * Decides whether TestaServicoOnline shows a progress dialog; each TestaServico overload
	 * writes it just before starting the task.
	 */
	private boolean m_ShowPrg = true;
	
	/**
	 * A single listener slot: a later setOnConnectSrvListener call replaces the earlier one, and
	 * null means probe results are dropped.
	 */
	private onConnectSrvListener onConnectSrv = null;	
	public void setOnConnectSrvListener(onConnectSrvListener listener) {     
		onConnectSrv = listener;    
	}
	
	
	
	
	/**
	 * Act is used to post UI work from LocalDBToSrv; ctx supplies the progress dialog, the
	 * database path and the toasts.
	 */
	public ServiceConnect(Activity Act, Context ctx, String serveraddress) {
    	m_actBase = Act;
    	thisInstance = this;
    	this.m_ctx = ctx;
    	m_serveraddress = serveraddress;
    }
	
	
	
	/**
	 * Asks the GetFileChunk_New operation for the chunk of db_filename at StartIndex with size
	 * Length and returns the reply as text. A reply starting with exp_ in any case, e.g. Exp_x, is
	 * copied to lastErrorMsg and returned as is. A refused connection or any other exception
	 * returns exp_ followed by a message, so callers only need to test the prefix.
	 */
	public String GetFileChunk(String db_filename, int StartIndex, int Length) {
		
		lastErrorMsg = "";
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "GetFileChunk_New"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/GetFileChunk_New"; 
		String NAMESPACE = "http://tempuri.org/";
		   
		    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
		    PropertyInfo propinfo = new PropertyInfo() ;
		    propinfo.setName("db_filename");
		    propinfo.setValue(db_filename);
		    request.addProperty(propinfo);
		    
		    PropertyInfo propinfo2 = new PropertyInfo() ;
		    propinfo2.setName("StartIndex");
		    propinfo2.setValue(StartIndex);
		    request.addProperty(propinfo2);
		    
		    PropertyInfo propinfo3 = new PropertyInfo() ;
		    propinfo3.setName("Length");
		    propinfo3.setValue(Length);
		    request.addProperty(propinfo3);
		    
		    
		    // Disables HTTP connection reuse for the whole process, not just for this request, and
		    // the setting stays after the method returns.
		    System.setProperty("http.keepAlive", "false");
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    
		    // Makes ksoap2 write the body in the form .NET SOAP services expect.
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request); 
		    // The timeout is in milliseconds: 600000 is ten minutes, so a stalled server can block
		    // this thread that long.
		    HttpTransportSE httpTranSE = new HttpTransportSE(URL, 600000);
		    String envres = "";
		    
		    try{
		        httpTranSE.call(SOAP_ACTION, envelope);
		        envres = envelope.getResponse().toString();
		        // Lower-casing first makes the prefix check case-insensitive, so EXP_ and Exp_
		        // both count as errors.
		        if (envres.toLowerCase().startsWith("exp_")) {
		        	lastErrorMsg = envres;
		        	return envres;
		        }
		        
		    }catch(ConnectException e) {    	
		    	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		    	envres = "exp_" + lastErrorMsg;
		    }catch(Exception e){    	
		    	// getMessage can be null, and string concatenation then yields the text exp_null.
		    	lastErrorMsg = e.getMessage();
		    	envres =  "exp_" + lastErrorMsg;
		    }
		
		// On success this is the plain reply; after a catch it is the exp_ text.
		return envres;
	}
	
	/**
	 * Uploads data as the chunk of db_filename at StartIndex. It follows the same "exp_" error
	 * convention as GetFileChunk.
	 */
	public String SendFileChunk(String db_filename, int StartIndex, int Length, byte[] data) {
		
		// Cleared so that, after the call, a non-empty value comes only from this upload.
		lastErrorMsg = "";
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "SendFileChunk"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SendFileChunk"; 
		String NAMESPACE = "http://tempuri.org/";
		   
		    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
		    PropertyInfo propinfo = new PropertyInfo() ;
		    propinfo.setName("db_filename");
		    propinfo.setValue(db_filename);
		    request.addProperty(propinfo);
		    
		    PropertyInfo propinfo2 = new PropertyInfo() ;
		    propinfo2.setName("StartIndex");
		    propinfo2.setValue(StartIndex);
		    request.addProperty(propinfo2);
		    
		    PropertyInfo propinfo3 = new PropertyInfo() ;
		    propinfo3.setName("Length");
		    propinfo3.setValue(Length);
		    request.addProperty(propinfo3);
		    
		    // The raw bytes go in as a parameter; they can be serialized only because
		    // MarshalBase64 is registered below.
		    PropertyInfo propinfo4 = new PropertyInfo() ;
		    propinfo4.setName("data");
		    propinfo4.setValue(data);
		    request.addProperty(propinfo4);
		    
		    
		    System.setProperty("http.keepAlive", "false");
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request); 
		    HttpTransportSE httpTranSE = new HttpTransportSE(URL, 600000);
		    String envres = "";
		    
		    try{
		    	// Registers base64 encoding for byte[] values, without which the envelope cannot
		    	// write the data parameter; it must come before call, which serializes the
		    	// request.
		    	new MarshalBase64().register(envelope); 	
		    	httpTranSE.call(SOAP_ACTION, envelope);
		        envres = envelope.getResponse().toString();
		        if (envres.toLowerCase().startsWith("exp_")) {
		        	lastErrorMsg = envres;
		        	return envres;
		        }
		        
		    }catch(ConnectException e) {    	
		    	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		    	envres = "exp_" + lastErrorMsg;
		    }catch(Exception e){    	
		    	lastErrorMsg = e.getMessage();
		    	envres =  "exp_" + lastErrorMsg;
		    }
		
		return envres;
	}
	
	/**
	 * Calls the KillFile operation for db_filename and ignores its reply. The outcome shows only
	 * in lastErrorMsg: empty when the call returned, a fixed message on a refused connection, or
	 * the exception text otherwise.
	 */
	public void KillFile(String db_filename) {
		
		lastErrorMsg = "";
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "KillFile"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/KillFile"; 
		String NAMESPACE = "http://tempuri.org/";
		   
		    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
		    PropertyInfo propinfo = new PropertyInfo() ;
		    propinfo.setName("db_filename");
		    propinfo.setValue(db_filename);
		    request.addProperty(propinfo);
		    
		    System.setProperty("http.keepAlive", "false");
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request); 
		    HttpTransportSE httpTranSE = new HttpTransportSE(URL, 600000);
		    
		    try{
		        httpTranSE.call(SOAP_ACTION, envelope);
		    }catch(ConnectException e) {    	
		    	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		    }catch(Exception e){    	
		    	lastErrorMsg = e.getMessage();
		    }
		
		return;
	}
	
	
	/**
	 * Sends server name, database and credentials to CheckPassword and returns true only when the
	 * trimmed reply is exactly ok. Case matters, so OK fails. Any other reply is kept in
	 * lastErrorMsg, and exceptions leave the result false.
	 */
	public boolean CheckPassword(String sqlServer, String dbName, String uid, String pwd) {
		
		lastErrorMsg = "";
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "CheckPassword"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/CheckPassword"; 
		String NAMESPACE = "http://tempuri.org/";
		   
		    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
		    PropertyInfo propinfo = new PropertyInfo() ;
		    propinfo.setName("sqlServer");
		    propinfo.setValue(sqlServer);
		    request.addProperty(propinfo);
		    
		    PropertyInfo propinfo2 = new PropertyInfo() ;
		    propinfo2.setName("dbName");
		    propinfo2.setValue(dbName);
		    request.addProperty(propinfo2);
		    
		    PropertyInfo propinfo3 = new PropertyInfo() ;
		    propinfo3.setName("uid");
		    propinfo3.setValue(uid);
		    request.addProperty(propinfo3);
		    
		    PropertyInfo propinfo4 = new PropertyInfo() ;
		    propinfo4.setName("pwd");
		    propinfo4.setValue(pwd);
		    request.addProperty(propinfo4);
		    
		    
		    
		    System.setProperty("http.keepAlive", "false");
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request); 
		    HttpTransportSE httpTranSE = new HttpTransportSE(URL, 600000);
		    String envres = "";
		    boolean validado = false;
		    
		    try{
		        httpTranSE.call(SOAP_ACTION, envelope);
		        envres = envelope.getResponse().toString();
		        // trim strips surrounding whitespace, so " ok\n" passes while "okay" does not.
		        if (envres.trim().equals("ok")) {
		        	validado = true;
		        } else {
		        	lastErrorMsg = envres;
		        }
		        
		    }catch(ConnectException e) {    	
		    	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		    }catch(Exception e){    	
		    	lastErrorMsg = e.getMessage();
		    	e.printStackTrace();
		    }
		
		return validado;
	}
	
	
	
	// ======================================================
	// WELIC
	// ======================================================
	
	public int InitLic(String sqlServer, String dbName, String uid, String pwd, int mvnum, String assembly, String terminalid) {
		
		// Calls WELIC_Init with the connection data, mvnum, assembly and terminal id, and returns
		// the reply parsed by Funcoes.ParseInt. -999 means the call or reading the reply threw;
		// -98 means the exception text mentioned Network is unreachable. This method does not
		// clear lastErrorMsg first and leaves http.keepAlive untouched.
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "WELIC_Init"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_Init"; 
		String NAMESPACE = "http://tempuri.org/";
		   
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
	    PropertyInfo propinfo = new PropertyInfo() ;
	    propinfo.setName("sqlServer");
	    propinfo.setValue(sqlServer);
	    request.addProperty(propinfo);
	    
	    PropertyInfo propinfo2 = new PropertyInfo() ;
	    propinfo2.setName("dbName");
	    propinfo2.setValue(dbName);
	    request.addProperty(propinfo2);
	    
	    PropertyInfo propinfo3 = new PropertyInfo() ;
	    propinfo3.setName("uid");
	    propinfo3.setValue(uid);
	    request.addProperty(propinfo3);
	    
	    PropertyInfo propinfo4 = new PropertyInfo() ;
	    propinfo4.setName("pwd");
	    propinfo4.setValue(pwd);
	    request.addProperty(propinfo4);
	    
	    PropertyInfo propinfo5 = new PropertyInfo() ;
	    propinfo5.setName("mvnum");
	    propinfo5.setValue(mvnum);
	    request.addProperty(propinfo5);
	    
	    PropertyInfo propinfo6 = new PropertyInfo() ;
	    propinfo6.setName("assembly");
	    propinfo6.setValue(assembly);
	    request.addProperty(propinfo6);
	    
	    PropertyInfo propinfo7 = new PropertyInfo() ;
	    propinfo7.setName("terminalid");
	    propinfo7.setValue(terminalid);
	    request.addProperty(propinfo7);
	    
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request); 
	    // Integer.MAX_VALUE milliseconds is about 24.8 days, so the call effectively waits as long
	    // as the connection stays open.
	    HttpTransportSE httpTranSE = new HttpTransportSE(URL, Integer.MAX_VALUE);
	    String envres = "";
	    
	    // Sentinel that stays when anything in the try block throws.
	    int result = -999;
	    
	    try{
	    	new MarshalBase64().register(envelope); 	
	    	httpTranSE.call(SOAP_ACTION, envelope);
	        envres = envelope.getResponse().toString();
	        
	        result = Funcoes.ParseInt(envres);
	        
	    }catch(Exception e){    	
	    	lastErrorMsg = e.getMessage();
	    	
	    	// Only this exact message text maps to -98; any other exception leaves -999.
	    	if (e.getMessage().contains("Network is unreachable")) {
	    		result = -98;
	    	}
	    	
	    }
	    
	    return result;
	}
	
	/**
	 * Sends in as the In parameter to WELIC_IsAlive and returns the reply text, or the exception
	 * message when the call fails; the return value does not tell the two cases apart.
	 */
	public String isAlive(String in) {
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "WELIC_IsAlive"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_IsAlive"; 
		String NAMESPACE = "http://tempuri.org/";
		   
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
	    PropertyInfo propinfo = new PropertyInfo() ;
	    propinfo.setName("In");
	    propinfo.setValue(in);
	    request.addProperty(propinfo);
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request); 
	    HttpTransportSE httpTranSE = new HttpTransportSE(URL, Integer.MAX_VALUE);
	    String envres = "";
	    String result = "";
	    
	    
	    try{
	    	new MarshalBase64().register(envelope); 	
	    	httpTranSE.call(SOAP_ACTION, envelope);
	        envres = envelope.getResponse().toString();
	        
	        result = envres;
	        
	    }catch(Exception e){    	
	    	result = e.getMessage();
	    }
	    
	    return result;
	}
	
	/**
	 * Sends terminalid to WELIC_LicCheckIn and blocks until the server replies or the connection
	 * fails; exceptions are caught here and not rethrown.
	 */
	public int LicCheckIn(String terminalid) {
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "WELIC_LicCheckIn"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_LicCheckIn"; 
		String NAMESPACE = "http://tempuri.org/";
		   
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
	    PropertyInfo propinfo = new PropertyInfo() ;
	    propinfo.setName("terminalid");
	    propinfo.setValue(terminalid);
	    request.addProperty(propinfo);
	        
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request); 
	    HttpTransportSE httpTranSE = new HttpTransportSE(URL, Integer.MAX_VALUE);
	    String envres = "";
	    try{
	    	new MarshalBase64().register(envelope); 	
	    	httpTranSE.call(SOAP_ACTION, envelope);
	        envres = envelope.getResponse().toString();
	        
	    }catch(Exception e){    	
	    	envres = e.getMessage();
	    }
	    
	    int result = 0;
	    
	    
	    
	    
	    return result;
	}
	
	/**
	 * Sends terminalid to WELIC_LicLogoff, with the same unbounded wait and exception handling as
	 * LicCheckIn.
	 */
	public int LicLogoff(String terminalid) {
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "WELIC_LicLogoff"; 
		String SOAP_ACTION = "http://tempuri.org/IAndroidImport/WELIC_LicLogoff"; 
		String NAMESPACE = "http://tempuri.org/";
		
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
		PropertyInfo propinfo = new PropertyInfo() ;
		propinfo.setName("terminalid");
		propinfo.setValue(terminalid);
		request.addProperty(propinfo);
		
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request); 
		HttpTransportSE httpTranSE = new HttpTransportSE(URL, Integer.MAX_VALUE);
		String envres = "";
		try{
	    	new MarshalBase64().register(envelope); 	
	    	httpTranSE.call(SOAP_ACTION, envelope);
	        envres = envelope.getResponse().toString();
	        
	    }catch(Exception e){    	
	    	envres = e.getMessage();
	    }
		
		int result = 0;
		
		return result;
	}
	
	
	// ======================================================
	// FIM-WELIC
	// ======================================================
	
	
	
	
	private boolean Teste() {
		
		// Probe used by TestaServicoOnline: sends aa=ok to the Teste operation and returns true
		// only when the trimmed reply is ok. It runs on the task's worker thread and writes the
		// outer lastErrorMsg from there.
		lastErrorMsg = "";
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "Teste"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Teste"; 
		String NAMESPACE = "http://tempuri.org/";
		   
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
	    PropertyInfo propinfo = new PropertyInfo() ;
	    propinfo.setName("aa");
	    propinfo.setValue("ok");
	    request.addProperty(propinfo);
	    
	    System.setProperty("http.keepAlive", "false");
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request); 
	    // 3000 ms caps this probe at three seconds, instead of the ten minutes the other calls
	    // allow.
	    HttpTransportSE httpTranSE = new HttpTransportSE(URL, 3000);
	    String envres = "";
	    boolean validado = false;
	    
	    try{
	        httpTranSE.call(SOAP_ACTION, envelope);
	        envres = envelope.getResponse().toString();
	        if (envres.trim().equals("ok")) {
	        	validado = true;
	        } else {
	        	lastErrorMsg = envres;
	        }
	        
	    }catch(ConnectException e) {    	
	    	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
	    }catch(Exception e){    	
	    	lastErrorMsg = e.getMessage();
	    	e.printStackTrace();
	    }
		
		return validado;
	}
	
	/**
	 * Shows the progress dialog by default. Each call creates a new task because an AsyncTask
	 * instance can be executed only once.
	 */
	public void TestaServico() {
		
		this.m_ShowPrg = true;
		
		TestaServicoOnline tstOnline = new TestaServicoOnline();
   		tstOnline.execute();
	}
	
	/**
	 * Same as the no-argument form, except that ShowPrg false runs the probe without any dialog.
	 */
	public void TestaServico(boolean ShowPrg) {
		
		this.m_ShowPrg = ShowPrg;
		
		TestaServicoOnline tstOnline = new TestaServicoOnline();
   		tstOnline.execute();
	}
	
	 /**
	  * A non-static inner class, so it reads the outer m_ShowPrg, m_ctx and listener; its Boolean
	  * result is whatever Teste returns.
	  */
	 public class TestaServicoOnline extends AsyncTask<Void, Void, Boolean> {
		    /**
		     * Set in onPreExecute only when a dialog is shown; null otherwise.
		     */
		    private ProgressDialog pgdial;
		    /**
		     * Shadows the outer lastErrorMsg; Teste writes the outer field, not this one.
		     */
		    private String lastErrorMsg = "";
		    public Context Ctx;
		
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        // pgdial exists only if m_ShowPrg is true here. The flag lives on the outer object
		        // and is shared with later TestaServico calls, so onPostExecute tests pgdial itself.
		        if (m_ShowPrg) {
		        	// Created on the UI thread, where onPreExecute runs.
		        	pgdial = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Procurando Serviço...", true);
		        }
		    }
		
		    @Override
		    protected void onPostExecute(Boolean result) {
		        super.onPostExecute(result);
		        
		        if (pgdial != null) {
		        	pgdial.dismiss();
		        }
		        
		        // Runs on the UI thread, so the listener may touch views directly; with no
		        // listener set, the result is dropped.
		        if (thisInstance.onConnectSrv != null) {
		        	thisInstance.onConnectSrv.onConnectStatus(result);
		        }
		    }
		
		    @Override
		    protected Boolean doInBackground(Void... params) {
		    	
		    	// Clears only this task's field; the outer lastErrorMsg is cleared inside Teste.
		    	lastErrorMsg = "";
			    
		    	// Runs on a worker thread, which keeps the network call off the UI thread.
		    	return Teste();
			    
		    }
	}
	
	
	/**
	 * Callback for TestaServico; status is true only when the probe got an ok reply.
	 */
	public interface onConnectSrvListener {
		void onConnectStatus(boolean status);
	};
	
	/**
	 * Uploads the whole local database file db_filename to DeviceDBToSRV, along with server,
	 * database and credentials, and returns true only when the reply is exactly 0. Every failure
	 * is shown to the user on the UI thread and yields false; nothing is written to lastErrorMsg.
	 */
	public boolean LocalDBToSrv(String sqlServer, String dbName, String uid, String pwd, String db_filename) {
		
		String URL = MainMod.WS_AGLeituraService_ServerAddress; 
		String METHOD_NAME = "DeviceDBToSRV"; 
	    String SOAP_ACTION = "http://tempuri.org/IAndroidImport/DeviceDBToSRV"; 
		String NAMESPACE = "http://tempuri.org/";
		   
	    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
	    PropertyInfo propinfo = new PropertyInfo() ;
	    propinfo.setName("pp");
	    propinfo.setValue("<SERVICE_PASSKEY>");
	    request.addProperty(propinfo);
	    
	    PropertyInfo propinfo1 = new PropertyInfo() ;
	    propinfo1.setName("s");
	    propinfo1.setValue(sqlServer);
	    request.addProperty(propinfo1);
	    
	    propinfo1 = new PropertyInfo() ;
	    propinfo1.setName("db");
	    propinfo1.setValue(dbName);
	    request.addProperty(propinfo1);
	    
	    propinfo1 = new PropertyInfo() ;
	    propinfo1.setName("u");
	    propinfo1.setValue(uid);
	    request.addProperty(propinfo1);
	    
	    propinfo1 = new PropertyInfo() ;
	    propinfo1.setName("p");
	    propinfo1.setValue(pwd);
	    request.addProperty(propinfo1);
	    
	    // If reading the file throws, the error is shown and nothing is uploaded.
	    byte[] dbFile = new byte[1];
	    
	    try {
			    // This is the app's databases directory.
			    String  currentDBPath =  m_ctx.getDatabasePath(db_filename).getPath();
			
			    File currentDB = new File(currentDBPath);
			    // The whole file is held in memory at once, sized from the file length; e.g. a 3
			    // MB file gives a 3145728-byte array.
			    int size = (int) currentDB.length();
			    dbFile = new byte[size];
			    FileInputStream fis = new FileInputStream(currentDB);
			    fis.read(dbFile);
			    fis.close();
	    }
	    catch (final Exception e) {
	    	// Posts to the main thread so the sound and toast run there whatever thread called
	    	// this; e is final so the Runnable can read it.
	    	m_actBase.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					VibraSounds.Play_Fail(m_ctx);
					Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
	    	return false;
        }
	    
	    
	    
	    // Borrows a unique name from the temp directory: the file is created only for its name,
	    // then deleted. If creation fails, the name stays empty and the server-side name ends in a
	    // bare underscore.
	    String randFileName = "";
	    try {
			File file = File.createTempFile("AGLeituraDB", null);
			randFileName = file.getName();
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    PropertyInfo propinfo2 = new PropertyInfo() ;
	    propinfo2.setName("db_filename");
	    // E.g. local.db with temp name AGLeituraDB123.tmp gives local.db_AGLeituraDB123.tmp, so
	    // uploads of the same database usually get different names.
	    propinfo2.setValue(db_filename + "_" + randFileName);
	    request.addProperty(propinfo2);
	    
	    
	    PropertyInfo propinfo3 = new PropertyInfo() ;
	    propinfo3.setName("db_data");
	    propinfo3.setValue(dbFile);
	    request.addProperty(propinfo3);
	    
	    
	   
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request); 
	    HttpTransportSE httpTranSE = new HttpTransportSE(URL, Integer.MAX_VALUE);
	    boolean ok = false;
	    
	    try{
	    	// Needed so dbFile, a byte array, can be serialized as base64; it must come before
	    	// call.
	    	new MarshalBase64().register(envelope); 	
	    	httpTranSE.call(SOAP_ACTION, envelope);
	        final String envres = envelope.getResponse().toString();
	        
	        // Exact match: a 0 with spaces or a newline counts as failure and is shown in the
	        // alert.
	        if (envres.equals("0")) {
	        	ok = true;
	        } else {
	        	m_actBase.runOnUiThread(new Runnable() {
	    			
	    			@Override
	    			public void run() {
	    				VibraSounds.Play_Fail(m_ctx);
	    				Alert alert = new Alert(m_ctx);
	    				alert.ShowInfoAlert("Atenção!", "Ocorreu um erro no servidor.\n" + envres, "OK").show();
	    			}
	    		});
	        }
	    }
	    catch(final Exception e) {
	    	// Covers network errors and failures reading the reply; the message goes into an alert
	    	// rather than a toast.
	    	m_actBase.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
				}
			});
	    }
	    
	    return ok;
	}
}
