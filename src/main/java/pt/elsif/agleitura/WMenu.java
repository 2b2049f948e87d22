/*
 * Main menu screen of a meter-reading app. On creation it checks permissions, loads the SQLCipher
 * libraries once, derives the app version, wires four menu buttons, and then lets DBCrypt finish
 * before LoadDados runs. LoadDados reads the active Configura row into MainMod statics on a
 * background thread, counts pending readings and seeds the transfer database's itinerary. Back on
 * the UI thread it either asks the user to create a company, offers a data import, or starts
 * update checks and a base sync. ImportaDados has a SOAP service build the company database, polls
 * until the file is ready, downloads it in Base64 chunks, replaces and encrypts the local copy,
 * and then reloads the screen.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WMenu extends Activity 
{
//--------------------------------------------------------------------------------------------------
	
	private static int mnuManutEmpresas=1,mnuImportaDados=2;
	private TextView txtEmpresa,txtInfo;
	
	/**
	 * isLoading is true only while ImportaDados runs; during that time onConfigurationChanged
	 * reapplies temporientation, so rotating the device keeps the orientation that was requested
	 * when the import started.
	 */
	private boolean bigscr=false,mNaoExistemEmpresas=false,isLoading=false;
	private int temporientation=0;
	Activity m_activity;
	private Context mctx;

	private MenuItem mnuImporta;
	
	/**
	 * appname, apppackage and appversion are filled by LoadOnCreate and passed to
	 * UpdateClient.InitUpdateClient. ImportaDados declares its own lastErrorMsg, which hides this
	 * one inside that task.
	 */
	private String id="",msg="",lastErrorMsg="",appname="",apppackage="",appversion="";
	
	/**
	 * Assigned from the layout view in LoadDados.onPostExecute, but only on the branch where a
	 * company exists.
	 */
	private UpdateClient updClient;
	/**
	 * onResume resets this to false; while it is false, onPause clears MainMod.Util_ValidouPass.
	 */
	private boolean mWaitResult=false;
	
// Botões do menu
	Button butRecolha,butHistorico,butEnviarRecolhas,butItinerario;
//--------------------------------------------------------------------------------------------------

	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		// Closing the shared company and config databases is wrapped in empty catches, so a
		// connection that is null or already closed cannot stop the rest of the teardown.
		try { if (MainMod.dbEmp.Database().isOpen()) MainMod.dbEmp.close(); } catch (Exception e) {}
		try { if (MainMod.dbConfig.Database().isOpen()) MainMod.dbConfig.close(); } catch (Exception e) {}
		
		// Cancels the periodic readings-sync timer held in MainMod, so its scheduled runs stop
		// along with this activity.
		if (MainMod.tmrSyncLeituras != null)
		{
			MainMod.tmrSyncLeituras.cancel();
		}
	}

//--------------------------------------------------------------------------------------------------
	
	@Override protected void onPause() 
	{
	    super.onPause();
	    if (!mWaitResult)
	    { 
	    	MainMod.Util_ValidouPass=false;
	    }
	}

	@Override protected void onResume() 
	{
	    super.onResume();
	    mWaitResult=false;
	} 
	
//--------------------------------------------------------------------------------------------------
	
	private  String GetTamanhoEcran(Context context)
	{
		// Opens its own DB_Config connection and closes it before returning. The result is "2"
		// when the query returns no cursor or no active row; otherwise it is the TamanhoEcran text
		// of the first active row.
		String result="2";
		Cursor cursor=null;
		
	    DB_Config dbConfig=new DB_Config(context,MainMod.DB_ConfigName);
	    dbConfig.open();

	    cursor=dbConfig.Database().rawQuery("Select TamanhoEcran from Configura Where Activo=1 ",null);
	    if (cursor!=null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		result=cursor.getString(cursor.getColumnIndex("TamanhoEcran"));
	    	}
	    	cursor.close();
	    }
		
	    dbConfig.close();

		return(result);
	}

//--------------------------------------------------------------------------------------------------

	private void LoadOnCreate()
	{
		int tmpDisplaySize; 
		
		// LoadOnCreate runs from onCreate, after company management returns, and after a manual
		// send. Each run sets the content view again, rebinds every button listener and starts
		// another DBCrypt/LoadDados chain.
		mctx=this;
		m_activity=this;
	// Verifica as permissões	
		if (MainMod.checkPermissions(mctx).length>0)
		{
	    	// If any permission is still missing, control passes to CheckPermissions and this
	    	// activity finishes. The return skips all layout and database work.
	    	startActivity(new Intent(mctx,CheckPermissions.class));
	    	finish();
	    	return;
		}		
				
	// Verificar se inicializa Cipher	
	    if (!MainMod.SQLCipherLoadLibs)
	    {
	        // SQLCipher's native libraries must be loaded before any encrypted database is opened.
	        // The MainMod flag limits this to once per process, not once per activity instance.
	        SQLiteDatabase.loadLibs(mctx);
	        
	    	MainMod.SQLCipherLoadLibs=true;
	    	
	    	// DB_DeviceID is opened once right after the libraries load and is closed again in the
	    	// finally block. An open failure is only printed and does not stop startup.
	    	DB_DeviceID db1=new DB_DeviceID(mctx);
	    	
	    	try
	    	{
	    		db1.open();	    		
	        }
	        catch (Exception e1)
	        {
	        	e1.printStackTrace();
	        }
	        finally
	        {
	            if (db1.Database().isOpen()) db1.close();
	        }
	    }
		
		apppackage=mctx.getPackageName();
		appversion="";
		try
		{
			// Takes the major and minor parts around the first dot; for "3.12" they are "3" and
			// "12". Each goes through Funcoes.Zerar with width 4, with "0000" placed between them.
			// With no dot, indexOf returns -1 and substring throws, so appversion ends up "" even
			// though versionName was read.
			appversion=(this.getPackageManager().getPackageInfo(getPackageName(), 0)).versionName;  
			String vMajor=appversion.substring(0, appversion.indexOf("."));
			String vMinor=Funcoes.Zerar(appversion.substring(appversion.indexOf(".") + 1), 4);
		    MainMod.Mov_AppVersion=Funcoes.Zerar(vMajor, 4) + "0000" + vMinor;
		}
		catch (Exception ex)
		{
			appversion="";
		}		
		
		appname=this.getResources().getString(R.string.app_name);
	    setTitle(appname +" - v"+appversion); 

	// Trocar entre o Ecran Normal/Grande (Usar Settings)
		tmpDisplaySize=1;
		// The "ecra" setting defaults to "1". Text that is not a number becomes -1 in the catch,
		// and the next step resets the value to 1 and saves it back.
		try
		{ tmpDisplaySize=Integer.valueOf(SaveSettings.getStringSetting(mctx,"ecra","1")); }
		catch (Exception ex)
		{ tmpDisplaySize=-1;
		  ex.printStackTrace();
		}
		if (tmpDisplaySize==-1)
		{   tmpDisplaySize=1;
			SaveSettings.setStringSetting(mctx,"ecra","1");
		}	

		
		MainMod.displaySize=tmpDisplaySize;
		// Funcoes.SetIsBigDisplay_(false) runs before the layout is set. bigscr is then read back
		// and later picks the 64 or 48 pixel menu icons.
		Funcoes.SetIsBigDisplay_(false);
			
		setContentView(R.layout.frmwmenu);
		bigscr=Funcoes.boolean_IsBigDisplay();
		
		txtEmpresa=(TextView) findViewById(R.id.txtEmpresa);
		txtInfo=(TextView) findViewById(R.id.txtInfo);
		
		butRecolha  = (Button) findViewById(R.id.butRecolha);
	
	    butRecolha.setOnClickListener(new View.OnClickListener() 
	    {	public void onClick(View v) 
	    	{
	    		// The result arrives in onActivityResult with FRMRECOLHA. That code is not
	    		// FRMSELEMPRESAS, so the screen reloads through LoadDados(false) when a company
	    		// exists.
	    		Intent intent1=frmRecolha.GetBaseIntent(mctx);
	    		startActivityForResult(intent1,MainMod.FRMRECOLHA);

	    	}
		});
	    
	    butHistorico  = (Button) findViewById(R.id.butHistorico);
	    
	    butHistorico.setOnClickListener(new View.OnClickListener() 
	    {	public void onClick(View v) 
	    	{
	    		Intent intent1=frmHistorico.GetBaseIntent(mctx);
	    		startActivityForResult(intent1,MainMod.FRMHISTORICO);

	    	}
		});
	    
	    butEnviarRecolhas  = (Button) findViewById(R.id.butEnviarRecolhas);
	    
	    butEnviarRecolhas.setOnClickListener(new View.OnClickListener() 
	    {	public void onClick(View v) 
	    	{
	    		Alert mAlert;
	    		mAlert=new Alert(mctx);
	    		
	    		// When MainMod.ContaLeituras reports zero readings there is nothing to send, so
	    		// only an info alert appears.
	    		if (MainMod.ContaLeituras(mctx)==0)
	    		{
	    			mAlert.ShowInfoAlert("Aten\u00e7\u00e3o","N\u00e3o tem recolhas efetuadas para enviar!", "OK").show();
	    			return;
	    		}	    	
	    		
	    		// The dialog is shown before its listener is attached. The listener then receives
	    		// the pressed button, and res 1 means "Sim".
	    		mAlert.Show2ButtonAlert("Enviar Recolhas","Confirma o Envio das Recolhas?","Sim","N\u00e3o").show();
	    		mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
					public void RetAlert(Context context, int res, String title,
							String msg, String buttom) {
						if (res == 1) {
							// The automatic sync timer is cancelled first so it cannot run
							// alongside this manual send. The cancelled timer is still handed to
							// SyncLeituras2Srv.
							if (MainMod.tmrSyncLeituras != null)
   							{
  								MainMod.tmrSyncLeituras.cancel();
  							}
  							SyncLeituras2Srv mSync=new SyncLeituras2Srv(MainMod.tmrSyncLeituras,mctx);
  							mSync.setOnTerminouListener(new SyncLeituras2Srv.onTerminouListener() {
								
								@Override
								public void onTerminou(int status, String msg) {
										Alert mAlert;
										mAlert=new Alert(mctx);
										
										// A status of -1 means the send failed, and msg carries
										// the server or exception detail. Any other status counts
										// as success.
										if (status==-1)
	    									mAlert.ShowInfoAlert("Envio manual de recolhas","Ocorreu um erro ao tentar enviar as recolhas para o servidor.\n"+msg,"OK").show();
										else
											mAlert.ShowInfoAlert("Envio manual de recolhas","Terminado com sucesso.","OK").show();
										// Rebuilding the screen reruns DBCrypt and LoadDados, so
										// the pending-readings count in txtInfo reflects what was
										// just sent.
										LoadOnCreate();
								}
							});
  							mSync.execute();
						}
					}
				});
	    		
	    	}
		});
	    
	    butItinerario  = (Button) findViewById(R.id.butItinerario);
	    
	    butItinerario.setOnClickListener(new View.OnClickListener() 
	    {	public void onClick(View v) 
	    	{
	    		Intent intent1=frmItinerario.GetBaseIntent(mctx);
	    		// Started without a request code, so returning from the itinerary does not reach
	    		// onActivityResult and does not reload the screen.
	    		startActivity(intent1);

	    	}
		});
	    
	       
	// Encriptar BD das Leituras
 		
		DBCrypt mDBcrypt=new DBCrypt(mctx);
		// LoadDados(true) starts whatever status DBCrypt reports, so the configuration is loaded
		// even when encryption did not succeed.
		mDBcrypt.setOnTerminouListener(new DBCrypt.onTerminouListener() {
				
			@Override
			public void onTerminou(boolean status, String msg) {
				new LoadDados(true).execute();
				
			}
		});
			
			mDBcrypt.Processa();
		
	}
	
//--------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Clears the shared sync-running flag before the first load of this activity.
		MainMod.m_sync_running=false;
		
		LoadOnCreate();

	}

//--------------------------------------------------------------------------------------------------
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{   super.onWindowFocusChanged(hasFocus);
	}
	

	@Override public void onBackPressed() 
	{
		// Pressing back only asks for confirmation. The activity finishes when button 1 ("Sim") is
		// chosen; any other answer keeps it open.
		Alert alerta=new Alert(mctx);
		alerta.Show2ButtonAlert("Aten\u00e7\u00e3o!","Confirma a saida da aplica\u00e7\u00e3o?","Sim","N\u00e3o");
		alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
  			public void RetAlert(Context ctx,int AlertId,String title,String msg,String button) 
  			{
  	            if (AlertId==1) 
  	            	finish();
  	        }
  		});
	}
	
	  
	public void onConfigurationChanged(Configuration newConfig) 
	{ super.onConfigurationChanged(newConfig);
	
	  // The orientation is pinned only while an import is running. Outside an import,
	  // configuration changes pass through unchanged.
	  if (isLoading)
		  setRequestedOrientation(temporientation);  
    }
//--------------------------------------------------------------------------------------------------	

	 public boolean onCreateOptionsMenu(Menu menu)
	 {
			MenuItem mnuMaop;
			
			// Both items share group 1 and order 1. Their ids, 1 and 2, are matched in
			// onOptionsItemSelected.
			mnuMaop=menu.add(1,mnuManutEmpresas,1, "Manuten\u00e7\u00e3o de Empresas");
	        if (bigscr)
	        {   mnuMaop.setIcon(R.drawable.data_64);   
	        }        	
	        else
	        {   mnuMaop.setIcon(R.drawable.data_48);   
	        }	
	        
	        mnuImporta=menu.add(1,mnuImportaDados,1, "Importa\u00e7\u00e3o de Dados");
	        if (bigscr)
	        {   mnuImporta.setIcon(R.drawable.pda_into_64);   
	        }        	
	        else
	        {   mnuImporta.setIcon(R.drawable.pda_into_48);   
	        }
	        
	        return true;
	 }
	 
//--------------------------------------------------------------------------------------------------

	 
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning from company management goes to onActivityResult with FRMSELEMPRESAS, which
		// closes the company database and rebuilds the screen.
		if (item.getItemId()==mnuManutEmpresas) 
		{
			Intent intent1=new Intent(mctx,frmSelEmpresa.class);
			startActivityForResult(intent1,MainMod.FRMSELEMPRESAS);
		}
		else if (item.getItemId()==mnuImportaDados) 
		{   
			// Import is refused while MainMod.ContaLeituras reports any reading still to send.
			if  (MainMod.ContaLeituras(mctx)>0)
			{		
				Alert mAlert;
				mAlert=new Alert(mctx);
	    		mAlert.ShowInfoAlert("Aten\u00e7\u00e3o","N\u00e3o pode importar dados com recolhas por enviar!", "OK").show();
	    		return(false);
			}
		// Verificar Servico			    
		    VerificaServico mVerificaServico=new VerificaServico(mctx);
			
			// ImportaDados starts only after VerificaServico confirms the service. On failure the
			// message it returns is shown instead.
			mVerificaServico.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
				
				@Override
				public void onVerified(boolean status, String msg) {
					if (status)
						new ImportaDados().execute();
					else 
					{	
						Alert mAlert1;
				    	mAlert1=new Alert(mctx);
				    	mAlert1.ShowInfoAlert("Ocorreu uma falha ao ligar ao servi\u00e7o:",msg,"OK").show();
					}
				}
			});
			mVerificaServico.Verifica();
			
		}	
		// The method returns false whichever item was chosen, including when the import was
		// refused.
		return false;
	}
	
//--------------------------------------------------------------------------------------------------

	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // After company management, the shared company connection is closed and the screen is
        // rebuilt. LoadOnCreate starts its own LoadDados(true) after DBCrypt, and one more starts
        // here when a company exists.
        if (requestCode==MainMod.FRMSELEMPRESAS)
        {
	// Fechar a Empresa
	        if (MainMod.dbEmp_IsOpen())
	        	MainMod.dbEmp.close();

			
	        LoadOnCreate();
    		if (MainMod.ExisteEmpresa(mctx))
	        	new LoadDados(true).execute();	
        } 
        else
        { 
            // For every other request code, the screen reloads without the service test when a
            // company exists. Otherwise only the update client is initialised, and any exception
            // from it is swallowed.
            if (MainMod.ExisteEmpresa(mctx))
	        	new LoadDados(false).execute();	
            else
           	try
           	{ updClient.InitUpdateClient((Activity)mctx,MainMod.WS_AGLeituraService_ServerAddress,MainMod.WS_AGLeituraService_SQLServer,MainMod.WS_AGLeituraService_SQLLogin,MainMod.WS_AGLeituraService_SQLPassword,MainMod.WS_AGLeituraService_SQLDataBase, appname, apppackage, appversion);
           	}
           	catch (Exception ex)
           	{}
        }    
    }

//--------------------------------------------------------------------------------------------------
	private class LoadDados  extends AsyncTask <Void,Void,Void>
	{
	// Valores Obtidos atraves da SQL
	    private  boolean mNaoExistemEmpresas=false,mJaImportouEmpresa=false;
	    private  int mContaTransf=0,mContaInventario=0;
	    private  StringBuilder mVendedores,mUtil;
	    private  String mNomeEmpresa="";
	    private  boolean mButconsultas=false,mShowconfig=false;
	    
	    private ProgressDialog pgDial;
	    
	    /**
	     * The count of readings still to send, filled by ActDados and shown in txtInfo.
	     */
	    private int totalLeituras=0;
	    /**
	     * When true, onPostExecute tests the server connection and, on success, runs GetDevK_CRY.
	     * LoadDados(false) skips both.
	     */
	    private boolean mAskService=true; 
	    
	    
	    public LoadDados(boolean askService)
	    {
	    	mAskService=askService;
	    }
//--------------------------------------------------------------------------------------------------
	    
		@Override protected void onPreExecute() 
		{
			super.onPreExecute();
				
			// The dialog is not cancelable and is dismissed in onPostExecute, so the user waits
			// until ActDados has finished.
			pgDial = new ProgressDialog(mctx);
	        pgDial.setIndeterminate(true);
	        pgDial.setCancelable(false);
	        pgDial.setTitle("Aguarde por Favor");
	        pgDial.setMessage("Carregando Configura\u00e7\u00f5es");
	        pgDial.show();
		}

//--------------------------------------------------------------------------------------------------
		
		@Override protected Void doInBackground(Void... params) 
		{
			// ActDados touches only databases and statics, so it can run off the UI thread. All
			// view updates wait for onPostExecute.
			ActDados();
			
			return(null);
		}

//--------------------------------------------------------------------------------------------------
		
		@Override protected void onPostExecute(Void params) 
		{
			super.onPostExecute(params);
			
			if (mAskService)
			{
				ServiceConnect mConn=new ServiceConnect((Activity)mctx,mctx,MainMod.WS_AGLeituraService_ServerAddress);
				mConn.setOnConnectSrvListener(new ServiceConnect.onConnectSrvListener() {
				
					@Override
					public void onConnectStatus(boolean status) {
						if (status)
							new GetDevK_CRY().execute(mctx);
					}
				});
				mConn.TestaServico(true);
			}
			
			pgDial.dismiss();
						
			// MainMod.config_Utilizaor is read here after ActDados has loaded it from the active
			// Configura row.
			txtEmpresa.setText(mNomeEmpresa+"\nUtilizador: "+MainMod.config_Utilizaor);
		    txtInfo.setText("Total de leituras por sincronizar :"+totalLeituras);
    	
		    // mNaoExistemEmpresas means no active Configura row could be read. Dismissing the
		    // welcome alert opens frmSelEmpresa with FRMSELEMPRESAS.
		    if (mNaoExistemEmpresas)
			{
				Alert mAlert=new Alert(mctx);
				mAlert.setOnRetAlertListener(new Alert.RetAlertListener() 
				{	public void RetAlert(Context context,int AlertId,String Title,String Msg,String Button )
					{
	                 	Intent intent1=new Intent(mctx,frmSelEmpresa.class);
	                 	startActivityForResult(intent1,MainMod.FRMSELEMPRESAS);
					}
				});
				
				mAlert.ShowInfoAlert("Bem Vindo ao AGLeitura Android","Para come\u00e7ar a trabalhar, crie uma empresa.", "Ok");
			} 
		    else if (!MainMod.ExisteEmpresa(mctx))
		    {
		    	// There is a configuration but MainMod.ExisteEmpresa is false. Once the service is
		    	// verified the user is offered an import, and choosing Cancel disables the four
		    	// menu buttons.
		    	VerificaServico mService=new VerificaServico(mctx);
		    	mService.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
					
					@Override
					public void onVerified(boolean status, String msg) {
						if (status)
						{
					    	Alert mAlert1;
							mAlert1=new Alert(mctx);
					    	mAlert1.Show2ButtonAlert("Aten\u00e7\u00e3o!", "Ainda n\u00e3o importou os dados do Servidor!", "Importar", "Cancelar");
							
					    	mAlert1.setOnRetAlertListener(new Alert.RetAlertListener() {
					    		public void RetAlert(Context ctx, int res,
					    				String title, String msg, String buttom) {
			    	           		if (res==1)
					    				new ImportaDados().execute();
					    			else 
					    				SetBotoesMenu(false);
					    		}
							});
						}
						else
				    		new Alert(mctx).ShowInfoAlert("Ocorreu uma falha ao ligar ao servi\u00e7o:", msg, "ok");
					}
				});
		    	mService.Verifica();
	    		
		    }	
		    else
		    {
				// A company exists, so the update client is started with the connection data that
				// ActDados loaded. A base sync is then run.
				updClient=(UpdateClient)findViewById(R.id.updClientMenu);
		    	updClient.InitUpdateClient((Activity)mctx,MainMod.WS_AGLeituraService_ServerAddress,MainMod.WS_AGLeituraService_SQLServer,MainMod.WS_AGLeituraService_SQLLogin,MainMod.WS_AGLeituraService_SQLPassword,MainMod.WS_AGLeituraService_SQLDataBase, appname, apppackage, appversion);
		    	
				// When SincronizaBase finishes, LoadDados(false) reloads the screen without
				// repeating the service test.
				SincronizaBase mSync=new SincronizaBase();
				mSync.setOnTerminouListener(new SincronizaBase.onTerminouListener() {
					public void onTerminou(int status) {
						
						new LoadDados(false).execute();
						
					} 
				});
				mSync.InitSincronizacao(mctx);
				
		    }	
		}

//--------------------------------------------------------------------------------------------------
		
		private void ActDados()
		{
			// Defaults assume no company exists, and the service statics are cleared. If
			// dbConfig.open throws, the outer catch leaves mNaoExistemEmpresas true, which leads
			// to the welcome prompt.
			mNaoExistemEmpresas=true;
		    mJaImportouEmpresa=false;

		    MainMod.WS_AGLeituraService_ServerAddress="";
		    MainMod.WS_AGLeituraService_SQLServer="";
		    MainMod.WS_AGLeituraService_SQLLogin="";
		    MainMod.WS_AGLeituraService_SQLPassword="";
		    MainMod.WS_AGLeituraService_SQLDataBase="";
			MainMod.LastUserSelected="";

			DB_Config dbConfig=new DB_Config(mctx,MainMod.DB_ConfigName);

			try
			{ dbConfig.open();
			  String FileName="";
		      
			  // Reached only after the config database opened. From here, a missing active row is
			  // the only path that sets the flag back to true.
			  mNaoExistemEmpresas=false;
		    // Obter Parametros Gerais
	 	      Cursor cursor=dbConfig.Database().rawQuery("Select * from Configura where activo=1",null);
			  // Only the first row with activo=1 is read. Every MainMod setting below comes from
			  // that single row.
			  if (cursor.moveToNext())
			  {
				  FileName=cursor.getString  (cursor.getColumnIndex("NomeEmpresa"));
				  MainMod.WS_AGLeituraService_ServerAddress=cursor.getString(cursor.getColumnIndex("ServerAddress"));
				  MainMod.WS_AGLeituraService_SQLServer=cursor.getString(cursor.getColumnIndex("SQLServer"));
				  MainMod.WS_AGLeituraService_SQLLogin=cursor.getString(cursor.getColumnIndex("SQLLogin"));
				  MainMod.WS_AGLeituraService_SQLPassword=cursor.getString(cursor.getColumnIndex("SQLPassword"));
				  MainMod.WS_AGLeituraService_SQLDataBase=cursor.getString(cursor.getColumnIndex("SQLDatabase"));
				  MainMod.LastUserSelected=cursor.getString(cursor.getColumnIndex("LastUserSelected"));
			      MainMod.DB_EmpresaName=cursor.getString(cursor.getColumnIndex("FileName"));
			      MainMod.config_Utilizaor=cursor.getString(cursor.getColumnIndex("Utilizador"));
			      MainMod.TamanhoEcran=cursor.getString(cursor.getColumnIndex("TamanhoEcran"));
			      MainMod.config_NumDiasMovsAnt=cursor.getInt(cursor.getColumnIndex("NumDiasMovsAnt"));
			      VibraSounds.TocaSonsAlerta=cursor.getInt(cursor.getColumnIndex("TocaAlertas"));
			      VibraSounds.VibraAlerta=cursor.getInt(cursor.getColumnIndex("VibraAlertas"));
			      MainMod.TempoSyncLeituras=cursor.getInt(cursor.getColumnIndex("TempoSync"));
			      MainMod.lastVersion=cursor.getString(cursor.getColumnIndex("LastVersion"));
                  MainMod.WS_AGLeituraService_SQLServerLIC=cursor.getString(cursor.getColumnIndex("SQLServerLic"));
                  MainMod.WS_AGLeituraService_SQLLoginLIC=cursor.getString(cursor.getColumnIndex("SQLLoginLic"));
                  MainMod.WS_AGLeituraService_SQLPasswordLIC=cursor.getString(cursor.getColumnIndex("SQLPasswordLic"));
			      
                  // The transfer database name comes from the company file name; for "emp1" it is
                  // "emp1_Transf.db".
                  MainMod.DB_TransfName=MainMod.DB_EmpresaName+"_Transf.db";
			  }
			  else 
			  {
				  mShowconfig=true;
				  mNaoExistemEmpresas=true;
			  }  
	 		  cursor.close();
			  dbConfig.close();
			  
			  
			// Contar os registos a enviar para mostrar no ecra principal
			  totalLeituras=MainMod.ContaLeituras(mctx);
			  // A null TamanhoEcran column falls back to "2", the same default GetTamanhoEcran
			  // uses.
			  if (MainMod.TamanhoEcran==null) MainMod.TamanhoEcran="2";

			  // An empty NomeEmpresa is replaced by "server.database"; for SQLServer "srv" and
			  // database "dados" the label reads "srv.dados".
			  if (FileName.trim().length()==0)
				  mNomeEmpresa=MainMod.WS_AGLeituraService_SQLServer+"."+MainMod.WS_AGLeituraService_SQLDataBase;
			  else mNomeEmpresa=FileName;
			  
	// Obter parametros da empresa ativa (casas decimais do stock)
			  if (MainMod.dbEmp_IsOpen())
			  { 
				  // The shared company connection is closed and nulled before this method opens
				  // its own connections to the company and transfer databases.
				  MainMod.dbEmp.close();
				  MainMod.dbEmp=null;
			  }
			  
				DB_Transf dbTransf=new DB_Transf(mctx,MainMod.DB_TransfName);
				DB_Empresa dbEmp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
				
			try
			{ 
			  dbTransf.open();
			  dbEmp.open();
			  // With no ParamGeral row, MainMod.ParamGeral_CasaDecQuant keeps its previous value.
			  Cursor cursor1 = dbEmp.Database().rawQuery("Select CasaDecQuant from ParamGeral ", new String[]{});
			  if (cursor1.moveToNext())
				  MainMod.ParamGeral_CasaDecQuant = cursor1.getInt(cursor1.getColumnIndex("CasaDecQuant"));
			  cursor1.close();
			  
			// Copiar o Itinerario
			  int contador=0;
			  // The itinerary is copied only when the transfer database has no ItinerarioLeituras
			  // rows, so an existing itinerary there is left as it is.
			  cursor1 = dbTransf.Database().rawQuery("Select Count(NumRegisto) as Contagem from ItinerarioLeituras", new String[]{});
			  if (cursor1.moveToNext())
				  contador = cursor1.getInt(cursor1.getColumnIndex("Contagem"));
			  cursor1.close();
			  
			  // Only the current user's rows are copied, with Utilizador, Identificador and Ordem
			  // carried over.
			  if (contador==0)
			  {  
				  Cursor cursor2=dbEmp.Database().rawQuery("Select * from ItinerarioLeituras Where Utilizador=?",new String[] {MainMod.config_Utilizaor});
				  while (cursor2.moveToNext())
				  {   
					  ContentValues values=new ContentValues();
					  values.put("Utilizador",cursor2.getString(cursor2.getColumnIndex("Utilizador")));
					  values.put("Identificador",cursor2.getString(cursor2.getColumnIndex("Identificador")));
					  values.put("Ordem",cursor2.getInt(cursor2.getColumnIndex("Ordem")));
				  
					  // insertOrThrow aborts the copy at the first failed insert. The exception is
					  // printed by the catch below, and rows inserted before it stay in place.
					  dbTransf.Database().insertOrThrow("ItinerarioLeituras",null,values);
				  }	  
				  cursor2.close();
			  }	  
			}
			catch (Exception e) {System.out.println(e.getMessage());}
			finally
			{
				// The underlying databases are closed directly, in the finally block, so both
				// close even when reading or copying failed.
				if (dbTransf.Database().isOpen()) 
					dbTransf.Database().close();
				
				if (dbEmp.Database().isOpen()) 
					dbEmp.Database().close();
			}	    
				
			try 
			{	  									        
			  mJaImportouEmpresa=true;
		
				
			}
			catch (Exception e)
			{  	mButconsultas=false;
	     	   	e.printStackTrace();
			}

		}
		catch (Exception e)
		{
		    mButconsultas=false;
		    e.printStackTrace();
		}
	  }
	  
	}

//--------------------------------------------------------------------------------------------------
	
	private void SetBotoesMenu(boolean val)
	{
		// Enables or disables all four menu buttons together. It is called with false when the
		// user declines the import, and with true after a successful import and key fetch.
		butRecolha.setEnabled(val);
		butHistorico.setEnabled(val);
		butEnviarRecolhas.setEnabled(val);
		butItinerario.setEnabled(val);
	}


//--------------------------------------------------------------------------------------------------
	
	public class ImportaDados extends AsyncTask <String,String,Boolean>
	{	
		private ProgressDialog pgdial;
		
		/**
		 * This task-local message is the one onPostExecute shows on failure. CheckFile,
		 * GetFileSize and doInBackground all write it.
		 */
		private String lastErrorMsg="";
		public  Context Ctx;
		

//--------------------------------------------------------------------------------------------------

		@Override protected void onProgressUpdate(String... values) 
		{
			// The first value passed to publishProgress becomes the progress dialog's message.
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
		
//--------------------------------------------------------------------------------------------------
		
		@Override protected void onPreExecute() 
		{ 
			pgdial=ProgressDialog.show(mctx,"Aguarde por Favor!","",true);
			
	  		// The orientation requested at import start is saved, and isLoading is raised so
	  		// onConfigurationChanged keeps that orientation until onPostExecute.
	  		temporientation=getRequestedOrientation();
	  		isLoading=true;
				  
			pgdial.setMessage("Importando Dados do Servidor...");
			super.onPreExecute();
		}

//--------------------------------------------------------------------------------------------------
		
		private String CheckFile(String fn)
		{  String ret="";
		 
		   // CheckFile asks the service CheckFile_New whether the prepared file is ready. An empty
		   // string is returned if the transport cannot be created, if the call throws, or if the
		   // reply starts with "exp_"; only the "exp_" case sets lastErrorMsg. doInBackground
		   // reads a one-character reply as "not yet" and a longer one as "name|size".
		   String METHOD_NAME,NAMESPACE,NAME,SOAP_ACTION,URL;
		   
		   NAMESPACE="http://tempuri.org/";
		   METHOD_NAME="CheckFile_New";
		   SOAP_ACTION=NAMESPACE+"IAndroidImport/"+METHOD_NAME;
		   NAME="i_pp";
		   
		   URL=MainMod.WS_AGLeituraService_ServerAddress;

		   SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);

		   PropertyInfo pi=new PropertyInfo();            
		   pi.setName(NAME);
		   
		   String ClearTxt="YOUR_SERVICE_KEY";
		   
		   pi.setValue(ClearTxt);
		   request.addProperty(pi);
		   
		   pi=new PropertyInfo();            
		   pi.setName("fn");
		   pi.setValue(fn);
		   request.addProperty(pi);
		   
		   
		   // This disables HTTP keep-alive for the whole process, not only for this call.
		   System.setProperty("http.keepAlive", "false");
		   
		   SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		   // dotNet switches the ksoap2 envelope to the .NET-style encoding of the request
		   // parameters.
		   envelope.dotNet=true;    
		   envelope.setOutputSoapObject(request);
		     
		   HttpTransportSE androidHttpTransport=null;
		   
	       try
	       {  androidHttpTransport = new HttpTransportSE(URL, 2*60*1000);  }
	       catch (Exception e)
	       { e.printStackTrace(); 
			 return(ret);
	       }	   
		   try 
		   {
			   androidHttpTransport.call(SOAP_ACTION, envelope);    
			   ret=(envelope.getResponse()).toString();
			   // A server-side error comes back as text starting with "exp_" in any letter case.
			   // It is moved into lastErrorMsg and ret is cleared, which makes the polling loop
			   // stop.
			   if (ret.toLowerCase().startsWith("exp_")) {lastErrorMsg=ret;ret="";}
			   
		   }
		   catch (Exception e)
		   {  e.printStackTrace();
		   }

		   return(ret);
		}
		
//--------------------------------------------------------------------------------------------------
		
		private long GetFileSize(String db_filename)
		{
		   // GetFileSize asks the service for the size of the prepared file. It returns 0 on a
		   // transport failure, on an "exp_" reply, or when the call throws; the last two set
		   // lastErrorMsg.
		   long ret=0;
		   
	  		String METHOD_NAME,NAMESPACE,SOAP_ACTION,URL;
		   
		   NAMESPACE="http://tempuri.org/";
		   METHOD_NAME="GetFileSize";
		   SOAP_ACTION=NAMESPACE+"IAndroidImport/"+METHOD_NAME;
		   
		   URL=MainMod.WS_AGLeituraService_ServerAddress;

		   SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);

		   PropertyInfo pi;
		   
		   pi=new PropertyInfo();            
		   pi.setName("db_filename");
		   pi.setValue(db_filename);
		   request.addProperty(pi);
		   
		  
		   System.setProperty("http.keepAlive", "false");
		   
		   SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		   envelope.dotNet=true;    
		   envelope.setOutputSoapObject(request);
		   
		   HttpTransportSE androidHttpTransport=null;
		   
		   try
		   {  androidHttpTransport = new HttpTransportSE(URL, 2*60*1000);  }
		   catch (Exception e)
		   { e.printStackTrace(); 
		     return(0);
		   }	   
		   
		   try 
		   {	  
			   androidHttpTransport.call(SOAP_ACTION, envelope);    
			   String resultado=(envelope.getResponse()).toString();
			   
			   if (resultado.toLowerCase().startsWith("exp_")) {lastErrorMsg=resultado;return(0);}
			   // The reply text is converted with Funcoes.drlong. That value bounds the download
			   // loop as the total number of decoded bytes.
			   ret=Funcoes.drlong(resultado);

		   }
		   catch (Exception e)
		   {  e.printStackTrace();
		      lastErrorMsg=e.getMessage();
		   }

		   return(ret);
		}
	
		
//--------------------------------------------------------------------------------------------------
		
		@Override protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			pgdial.dismiss();
			
			// On failure the fail sound or vibration plays and the stored error is shown.
			if (!result)
			{	
			  VibraSounds.Play_Fail(mctx);
		      new Alert(mctx).ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();	
			}  
			else
			{
			// Obtem Login do Cryptograma
			    GetDevK_CRY mGetDevK_CRY=new GetDevK_CRY();
			    // On success the device crypt login is fetched first. Only when that succeeds are
			    // the buttons enabled and the configuration reloaded with the service test.
			    mGetDevK_CRY.setOnTerminouListener(new GetDevK_CRY.onTerminouListener() {
					
					@Override
					public void onTerminou(boolean status, String msg) {
						if (status)
						{	  SetBotoesMenu(true);
								new LoadDados(true).execute();
						}
					}
				});
			    mGetDevK_CRY.execute(mctx);
				
			}
			
			// isLoading is cleared on both outcomes, which ends the orientation pinning.
			isLoading=false;
		}
		
		
//--------------------------------------------------------------------------------------------------
		@Override
		protected Boolean doInBackground(String... arg0) 
		{	
			String METHOD_NAME,NAMESPACE,SOAP_ACTION,URL;
			String ClearTxt="";
			boolean mRet=false;
			// Cleared so a message from an earlier run of this task instance is not shown again.
			lastErrorMsg="";
			
			
			NAMESPACE="http://tempuri.org/";
			METHOD_NAME="SQLToSQLite_AGLeitura";
			SOAP_ACTION=NAMESPACE+"IAndroidImport/"+METHOD_NAME;
			
			URL=MainMod.WS_AGLeituraService_ServerAddress;

			   SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);

			   // Parameters are added in this order: the key "i_pp", the main SQL server,
			   // database, login and password, the licence server, login and password, the history
			   // day count and the user.
			   PropertyInfo pi=new PropertyInfo();            
			   pi.setName("i_pp");
			   
			   ClearTxt="YOUR_SERVICE_KEY";
			   
			   pi.setValue(ClearTxt);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_ser");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLServer);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_db");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLDataBase);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_l");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLLogin);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_p");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLPassword);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_ls");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLServerLIC);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_lu");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLLoginLIC);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_lp");
			   pi.setValue(MainMod.WS_AGLeituraService_SQLPasswordLIC);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_numdiashist");
			   // config_NumDiasMovsAnt is sent as an int, read from NumDiasMovsAnt in ActDados.
			   pi.setValue(MainMod.config_NumDiasMovsAnt);
			   request.addProperty(pi);
			   
			   pi=new PropertyInfo();            
			   pi.setName("i_util");
			   pi.setValue(MainMod.config_Utilizaor);
			   request.addProperty(pi);

			   System.setProperty("http.keepAlive", "false");

			   
			   SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			   envelope.dotNet=true;    
			   envelope.setOutputSoapObject(request);

			   HttpTransportSE androidHttpTransport=null;
			   
			   try
			   {  androidHttpTransport = new HttpTransportSE(URL, 2*60*1000);  }
			   catch (Exception e)
			   { e.printStackTrace(); 
			     return(false);
			   }	   
			   
			   try 
			   {
				   publishProgress("Preparando dados!");
				   
				   androidHttpTransport.call(SOAP_ACTION, envelope);    
				   String result=(envelope.getResponse()).toString();
				   
				   // An "exp_" reply means the server could not start preparing the data. Its text
				   // becomes the error and nothing is downloaded.
				   if (result.toLowerCase().startsWith("exp_")) 
				   {
					   lastErrorMsg=result;
					   return(false);
				   }
				   
				   // Otherwise the reply is the name of the file being prepared. CheckFile polls
				   // it every 2000 ms while the reply is a single character, and the loop ends at
				   // the first empty or longer reply.
				   do
				   {  // Verificar se o ficheiro ja fez o Blob
					  String fileInfo=CheckFile(result);
					  // An empty reply leaves mRet false. lastErrorMsg then holds the "exp_" text
					  // if there was one, and otherwise stays empty.
					  if  (fileInfo.length()==0) break;
					  else if (fileInfo.length()>1) 
					  {
							long filesize=GetFileSize(result);
							// A size of 0 or less throws before the inner try, so the outer catch
							// records lastErrorMsg and nothing is written.
							if (filesize<=0) throw new Exception(lastErrorMsg);
							int filePartPos=0;
							
							publishProgress("Copiando dados!");
							
							// The text before "|" names the file to fetch, and the number after it
							// is the total length used for chunk offsets; "f|9000" gives "f" and
							// 9000.
							String filename=fileInfo.substring(0,fileInfo.indexOf("|"));
							int TamTotal=Funcoes.ParseInt(fileInfo.substring(fileInfo.indexOf("|")+1));
							
							
							try
							{   
								// Downloaded beside the company's database, which it replaces only once whole.
								File f= mctx.getDatabasePath(MainMod.DB_EmpresaName+".tmp");
							    // Opening the temporary file replaces any earlier .tmp left by a
							    // previous attempt.
							    FileOutputStream fos = new FileOutputStream(f);
							    
								ServiceConnect mConn=new ServiceConnect(m_activity,mctx,MainMod.WS_AGLeituraService_ServerAddress); 	
								
							    byte[] buf;
							    
	                            // Each request asks for MainMod.FileGet_ChunkSize units starting
	                            // at filePartPos.
	                            int TamChunk=MainMod.FileGet_ChunkSize;
	                            // Erros counts failed chunks over the whole download, not in a
	                            // row. The fourth failure closes the file and throws the server
	                            // text.
	                            int Erros=0;
	                            
	                            long copiados=0;
	                            
							    // Progress is measured in decoded bytes against filesize, while
							    // the offsets run against TamTotal.
							    while (copiados<filesize)
							    {  
									// The last request is cut to what remains; with TamTotal 9000,
									// chunk 4000 and filePartPos 8000, TamChunk becomes 1000. It
									// stays at that value afterwards.
									if ((filePartPos+TamChunk)>TamTotal)
										TamChunk=TamTotal-filePartPos;
	                            	
							    	String chunknew=mConn.GetFileChunk(filename,filePartPos,TamChunk);
							    	// A failed chunk does not advance filePartPos, so the same
							    	// offset is requested again on the next pass.
							    	if (chunknew.trim().startsWith("exp_"))
							    	{
							    		Erros++;
							    		if  (Erros>3)
							    		{
							    			fos.close();
                                            throw new Exception(chunknew);
							    		}
							    	}	
							    	else
							    	{	
									    filePartPos=filePartPos+TamChunk;
									    
									    buf=Base64.decode(chunknew);
									    
									    fos.write(buf);
									    
									    copiados=copiados+buf.length;
							  		    								    	
									    // The division is done on longs before the conversion to
									    // double; copiados 3000 of filesize 12000 gives
									    // 300000/12000 = 25 and shows "25.0%".
									    double percent=100*copiados/filesize;
									    
									    publishProgress("Copiando dados ("+percent+"%)");
									   
							    	}
							    }
							    
								// The stream is closed before the rename, so the company database
								// is replaced only by a file that is complete and flushed.
								fos.close();
								f.renameTo(mctx.getDatabasePath(MainMod.DB_EmpresaName));
								
								// KillFile asks the server to discard its prepared file now that
								// the copy is local.
								mConn.KillFile(filename);
															    
								// The new company database is encrypted with MainMod.Device_ID
								// before anything opens it again.
								FuncoesDB.encryptDB(mctx,MainMod.DB_EmpresaName,MainMod.Device_ID);
								
							    // Any shared connection to the old file is closed and nulled so
							    // later opens reach the new database.
							    if (MainMod.dbEmp_IsOpen())
							    { 
							    	MainMod.dbEmp.close();
							    	MainMod.dbEmp=null;
							    }
							    
							    String mNomeEmpresa="";
							    DB_Empresa dbEmp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
								try
								{ 
								   dbEmp.open();
								  // The company name stored in the downloaded ParamGeral is copied
								  // into Configura below, and LoadDados later shows it.
								  Cursor cursor = dbEmp.Database().rawQuery("Select NomeEmpresa from ParamGeral",null);
								  if (cursor.moveToFirst())
								  {
									 mNomeEmpresa=cursor.getString(cursor.getColumnIndex("NomeEmpresa"));
								  }
								  cursor.close();
								  dbEmp.close();
								}
								catch (Exception Err)
								{
									lastErrorMsg=Err.getMessage();
									// The rethrow lands in the catch just below, which sets
									// lastErrorMsg again and leaves mRet false.
									throw Err;
								}
								
								DB_Config dbConfig=new DB_Config(mctx,MainMod.DB_ConfigName);
								dbConfig.open();
								
								GregorianCalendar Data=new GregorianCalendar();
								
								Funcoes.getCalendarDate(Data);
								
								ContentValues values=new ContentValues();
				          	  	values.put("NomeEmpresa",mNomeEmpresa);
								values.put("LastVersion",MainMod.Mov_AppVersion);
				          	  	
					    	   
								// Only the active configuration row gets the new company name and
								// the current MainMod.Mov_AppVersion.
								dbConfig.Database().update("Configura", values,"activo=1", null);
								
								dbConfig.close();
									
								// The import counts as successful only after the download, the
								// encryption and the Configura update have all completed.
								mRet=true;
							}
							catch (Exception e)
							{	
								lastErrorMsg=e.getMessage();
							}	
							
							// The loop ends after one download attempt, whether it succeeded or
							// failed.
							break;
					  }
					  else
						  Thread.sleep(2000);
					   	   
				   }
				   while (true);

			   }
			   catch (ConnectException Err)
			   {
				   // A refused connection gets a fixed message about the connection parameters and
				   // the import service. Timeouts and other socket or general errors keep their
				   // exception message.
				   lastErrorMsg="Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";
			   }	   
			   catch (SocketTimeoutException Err)
			   {
				   lastErrorMsg=Err.getMessage();
			   }
			   catch (SocketException e)
			   {
				   lastErrorMsg=e.getMessage();
			   }
			   catch (Exception e1)
			   {
				   lastErrorMsg=e1.getMessage();
			   }
			   

               // mRet is true only when the whole download block completed. onPostExecute uses it
               // to choose between the error alert and the key fetch.
               return(mRet);
		   }
		   

	}

}
