/*
 * Edits one connection profile, stored as a row of the Configura table in a local SQLite
 * configuration database. onCreate binds the widgets and reads the "modo" and "numreg" extras. It
 * wires the save and QR-scan buttons, then LoadDados fills the form, with template values in mode
 * "N" and the stored row otherwise. A scanned QR code fills the connection fields through
 * onActivityResult. Saving goes Gravar → SaveDados, which validates the form, rejects a duplicate
 * server/database pair, and in one transaction clears every row's Activo flag and writes the
 * form's values with Activo=1, inserting in mode "N" or updating row m_numreg in mode "A".
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class frmConfig extends Activity {
	/**
	 * Uppercased mode from the intent extras: "N" inserts a new row, "A" updates row m_numreg. It
	 * stays empty when no extra is given, and LoadDados then takes the query path.
	 */
	private String m_modo = "";
	/**
	 * NumRegisto of the row being edited. It defaults to 0 and is excluded from the duplicate
	 * server/database check in SaveDados.
	 */
	private int m_numreg = 0;

	private Button butGravar;
	private ImageButton butQRConfig;

	private CheckBox chkTocaAlertas;
	private CheckBox chkVibraAlertas;
	/**
	 * Read and written through getValor/setValor as the NumDiasMovsAnt column.
	 */
	private Inteiro eintNumDiasMovsAnt;
	private boolean bigscr = false;
	private EditText txtServerAddress;
	private EditText txtSQLServer;
	private EditText txtSQLLogin;
	private EditText txtSQLPassword;
	private EditText txtSQLDatabase;
	private EditText txtUtilizador;

	private EditText txtSQLServerLIC;
	private EditText txtSQLLoginLIC;
	private EditText txtSQLPasswordLIC;
	
	SeekBar seekBarSyncLeituras;
	TextView txtseekBarSyncLeituras;

	private Context mctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mctx = this;

		setContentView(R.layout.frmconfig);

		this.txtServerAddress = (EditText) findViewById(R.id.conf_txtServerAddress);
		this.txtSQLServer = (EditText) findViewById(R.id.conf_txtSQLServer);
		this.txtSQLLogin = (EditText) findViewById(R.id.conf_txtSQLLogin);
		this.txtSQLPassword = (EditText) findViewById(R.id.conf_txtSQLPassword);
		this.txtSQLDatabase = (EditText) findViewById(R.id.conf_txtSQLDatabase);

		this.txtUtilizador = (EditText) findViewById(R.id.conf_txtUtilizador);

		this.txtSQLServerLIC = (EditText) findViewById(R.id.conf_txtSQLServerLic);
		this.txtSQLLoginLIC = (EditText) findViewById(R.id.conf_txtSQLLoginLic);
		this.txtSQLPasswordLIC = (EditText) findViewById(R.id.conf_txtSQLPasswordLic);
		
		this.chkVibraAlertas = (CheckBox)findViewById(R.id.conf_chkVibraAlertas);
		this.chkTocaAlertas = (CheckBox)findViewById(R.id.conf_chkTocaAlertas);
		
		eintNumDiasMovsAnt = (Inteiro)findViewById(R.id.conf_eintNumDiasMovsAnt);
		
		seekBarSyncLeituras = (SeekBar) findViewById(R.id.conf_seekBarTempoSync);
		// Progress runs from 0 to 61. Zero means sync is off and any other value is minutes, so
		// progress 15 shows "15 mins" and is stored as TempoSync 15.
		this.seekBarSyncLeituras.setMax(61);
		this.seekBarSyncLeituras.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label is looked up further down, before LoadDados calls setProgress. That
				// order matters because setProgress fires this listener.
				if (progress == 0){
					txtseekBarSyncLeituras.setText("Sincronização Desligada");
				}else{					
					txtseekBarSyncLeituras.setText(String.valueOf(progress) + " mins");
				}
			}
		});

		txtseekBarSyncLeituras = (TextView)findViewById(R.id.conf_txtseekBarTempoSync);
		
		
		Bundle bParms = this.getIntent().getExtras();
		if (bParms != null) {
			if (bParms.containsKey("modo")) {
				this.m_modo = bParms.getString("modo");
				// Uppercased so that the later comparisons with "N" and "A" match whatever case
				// the caller passed.
				this.m_modo = this.m_modo.toUpperCase();
			}
			if (bParms.containsKey("numreg")) {
				m_numreg = bParms.getInt("numreg");
			}
		}

		this.butGravar = (Button) findViewById(R.id.butGravar);
		this.butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Gravar();
			}
		});

		this.butQRConfig = (ImageButton) findViewById(R.id.butQRConfig);
		this.butQRConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner is started from this activity, so its result comes back through
				// onActivityResult.
				IntentIntegrator scan = new IntentIntegrator(
                        (Activity) mctx);
				scan.initiateScan(IntentIntegrator.QR_CODE_TYPES);
			}
		});

		// Runs last, once every field is bound and m_modo and m_numreg are known.
		LoadDados();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// Returns null for results that do not come from the scanner, and those are ignored.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {

				String strQRText = scanResult.getContents();

				QRCodeConfig _qrconfig = new QRCodeConfig("WEuroGest");
				_qrconfig.Init(strQRText);
				try {
					txtServerAddress.setText("http://"+_qrconfig.getValue("WS_Address") + ":" + _qrconfig.getValue("WS_Port") + "/AndroidImportService");
					txtSQLServer.setText(_qrconfig.getValue("WS_SQLServer"));
					txtSQLLogin.setText(_qrconfig.getValue("WS_SQLLogin"));
					txtSQLPassword.setText(_qrconfig.getValue("WS_SQLPassword"));
					txtSQLDatabase.setText(_qrconfig.getValue("WS_SQLDB"));

					txtSQLServerLIC.setText(_qrconfig.getValue("WS_SQLServerLIC"));
					txtSQLLoginLIC.setText(_qrconfig.getValue("WS_SQLLoginLIC"));
					txtSQLPasswordLIC.setText(_qrconfig.getValue("WS_SQLPasswordLIC"));
				} catch (Exception ex) {
					Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			// Failures outside the field-filling block, such as in Init, are only logged.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the intent that opens this screen. modo is uppercased here, so it must not be null.
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, int numreg) {
		Intent i = new Intent(ctx, frmConfig.class);
		Bundle bParms = new Bundle();
		bParms.putString("modo", modo.toUpperCase());
		bParms.putInt("numreg", numreg);
		i.putExtras(bParms);

		return i;
	}

	private void Gravar() {
		// A "/" in the SQL server name first asks for confirmation, and saving continues only when
		// the first button is chosen.
		if (this.txtSQLServer.getText().toString().contains("/")) {
			Alert oAlert = new Alert(mctx);
			oAlert.Show2ButtonAlert("Atenção", "A definição dos servidores de SQL contêm / no seu nome.\nO que normalmente é usado para várias instâncias de SQL seria \\", "Continuar", "Cancelar").show();
			
			oAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx, int Button, String sTitulo, String sMsg, String sTag) {
					// 1 = "Continuar"
					if (Button == 1) {
						// The activity closes with RESULT_OK only when SaveDados succeeds. On a
						// validation failure it stays open with the offending field focused.
						if (SaveDados()) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}
			});
		} else {
			if (SaveDados()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private void LoadDados() {
		// Any exception while loading is swallowed, leaving the form with the values it had.
		DB_Config db_configura = new DB_Config(this.mctx, MainMod.DB_ConfigName);

		try {
			db_configura.open();

			// A new profile gets placeholder text and an editable database name. When an existing
			// row is loaded the database name is locked, so a profile's database cannot be changed
			// by editing it.
			if (this.m_modo.equals("N")) {
				this.txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
				this.txtSQLDatabase.setText("EuroGestXXXX");
				this.txtSQLDatabase.setEnabled(true);
			} else {
				Cursor cursor = db_configura.Database().rawQuery("Select * from Configura Where NumRegisto=?", new String[] { String.valueOf(this.m_numreg) });
				// If no row matches m_numreg, the fields keep their empty values.
				if (cursor.moveToFirst()) {
					this.txtServerAddress.setText(cursor.getString(cursor.getColumnIndex("ServerAddress")));
					this.txtSQLServer.setText(cursor.getString(cursor.getColumnIndex("SQLServer")));
					this.txtSQLLogin.setText(cursor.getString(cursor.getColumnIndex("SQLLogin")));
					this.txtSQLPassword.setText(cursor.getString(cursor.getColumnIndex("SQLPassword")));
					this.txtSQLDatabase.setText(cursor.getString(cursor.getColumnIndex("SQLDatabase")));
					this.txtUtilizador.setText(cursor.getString(cursor.getColumnIndex("Utilizador")));
					this.txtSQLDatabase.setEnabled(false);

					this.txtSQLServerLIC.setText(cursor.getString(cursor.getColumnIndex("SQLServerLic")));
					this.txtSQLLoginLIC.setText(cursor.getString(cursor.getColumnIndex("SQLLoginLic")));
					this.txtSQLPasswordLIC.setText(cursor.getString(cursor.getColumnIndex("SQLPasswordLic")));
					// The flags are stored as integers, and only 1 counts as checked.
					this.chkVibraAlertas.setChecked((cursor.getInt(cursor.getColumnIndex("VibraAlertas"))==1));
					this.chkTocaAlertas.setChecked((cursor.getInt(cursor.getColumnIndex("TocaAlertas"))==1));
					
					// This also updates the label through the seek bar listener.
					seekBarSyncLeituras.setProgress(cursor.getInt(cursor.getColumnIndex("TempoSync")));
					eintNumDiasMovsAnt.setValor(cursor.getInt(cursor.getColumnIndex("NumDiasMovsAnt")));
				}
				cursor.close();
			}
			db_configura.close();
		} catch (Exception ex) {

		}
	}

	private boolean SaveDados() {
		String strSQLDatabase = this.txtSQLDatabase.getText().toString();
		String strSQLServer = this.txtSQLServer.getText().toString();
		String strSQLLogin = this.txtSQLLogin.getText().toString();
		String strServerAddress = this.txtServerAddress.getText().toString();
		String strUtilizador = this.txtUtilizador.getText().toString();

		String strSQLServerLIC = this.txtSQLServerLIC.getText().toString();
		String strSQLLoginLIC = this.txtSQLLoginLIC.getText().toString();
		String strSQLPasswordLIC = this.txtSQLPasswordLIC.getText().toString();

		
		// Fields are checked in a fixed order. The first empty one, with whitespace-only counting
		// as empty, gets focus, a fail sound and a toast, and the method returns false. The main
		// SQL password is not required.
		if (strSQLServer.trim().equals("")) {
			this.txtSQLServer.requestFocus();
			VibraSounds.Play_Fail(this.mctx);
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o SQL Server!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (strSQLServerLIC.trim().equals("")) {
			this.txtSQLServerLIC.requestFocus();
			VibraSounds.Play_Fail(this.mctx);
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o SQL Server de Licenciamento!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (strSQLDatabase.trim().equals("")) {
			VibraSounds.Play_Fail(this.mctx);
			this.txtSQLDatabase.requestFocus();
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o Nome da Base de Dados!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (strSQLLogin.trim().equals("")) {
			VibraSounds.Play_Fail(this.mctx);
			this.txtSQLLogin.requestFocus();
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (strSQLLoginLIC.trim().equals("")) {
			VibraSounds.Play_Fail(this.mctx);
			this.txtSQLLoginLIC.requestFocus();
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor de Licenciamento!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (strServerAddress.trim().equals("")) {
			VibraSounds.Play_Fail(this.mctx);
			this.txtServerAddress.setText("http://" + strSQLServer + ":porta/androidimportservice");
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", Toast.LENGTH_SHORT).show();
			this.txtServerAddress.requestFocus();
			return false;
		}

		if (strUtilizador.trim().equals("")) {
			VibraSounds.Play_Fail(this.mctx);
			this.txtUtilizador.requestFocus();
			Toast.makeText(this.mctx, "Não pode gravar sem indicar o Utilizador!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		int tocaalertas = (this.chkTocaAlertas.isChecked() ? 1 : 0);
		int vibraalertas = (this.chkVibraAlertas.isChecked() ? 1 : 0);
		
		DB_Config db_configura = new DB_Config(this.mctx, MainMod.DB_ConfigName);
		db_configura.open();
		boolean bGravou = false;

		try {
			// Looks for another row with the same server and database. The current row is excluded
			// so it can be saved over itself.
			Cursor cur = db_configura.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and NumRegisto <>?", new String[] { strSQLServer, strSQLDatabase, String.valueOf(this.m_numreg) });
			if (cur.getCount() == 0) {
				cur.close();
				
				// Everything up to setTransactionSuccessful commits or rolls back together.
				db_configura.Database().beginTransaction();

				// Coloca os que estavam activos como passsivos!
				db_configura.Database().execSQL("Update Configura Set LastActivo=0"); 
				// After these updates, each row's LastActivo records whether it was active before
				// this save and Activo is 0 everywhere. The saved row then gets Activo=1 and
				// LastActivo=0.
				db_configura.Database().execSQL("Update Configura Set LastActivo=Activo");
				db_configura.Database().execSQL("Update Configura Set Activo=0"); 
				
				ContentValues cvConfig = new ContentValues();
				cvConfig.put("Activo", 1);
				if (this.m_modo.equals("N")) {
					// Only new rows get an empty company name, so an update keeps the stored one.
					cvConfig.put("NomeEmpresa", "");
				}
				cvConfig.put("ServerAddress", strServerAddress);
				cvConfig.put("SQLServer", strSQLServer);
				cvConfig.put("SQLLogin", strSQLLogin);
				cvConfig.put("SQLPassword", this.txtSQLPassword.getText().toString());
				cvConfig.put("SQLDatabase", strSQLDatabase);
				cvConfig.put("Utilizador", strUtilizador);
				cvConfig.put("LastActivo", 0); // ->> ESTE DEIXE!!!!

				cvConfig.put("VibraAlertas", vibraalertas);
				cvConfig.put("TocaAlertas", tocaalertas);
				
				cvConfig.put("TempoSync", seekBarSyncLeituras.getProgress());
				cvConfig.put("NumDiasMovsAnt", eintNumDiasMovsAnt.getValor());
				
				cvConfig.put("SQLServerLic", strSQLServerLIC);
				cvConfig.put("SQLLoginLic",  strSQLLoginLIC);
				cvConfig.put("SQLPasswordLic", strSQLPasswordLIC);
				
				if (this.m_modo.equals("N")) {
					// The file name is "WGlei", then the current date without dashes and the time
					// without colons, then ".db", so each new profile gets a time-based name.
					cvConfig.put("FileName", "WGlei" + Funcoes.getCurrentDateAMD().replace("-", "") + Funcoes.getCurrentTime().replace(":", "") + ".db");
					db_configura.Insert("Configura", cvConfig);
				} else {
					if (this.m_modo.equals("A")) {
						db_configura.Database().update("Configura", cvConfig, "numregisto=?", new String[] { String.valueOf(m_numreg) });
					}
				}
				// Marks the transaction for commit. The actual commit happens at endTransaction
				// below.
				db_configura.Database().setTransactionSuccessful();
				bGravou = true;
			} else {
				// The duplicate branch closes the database and returns before any transaction is
				// begun.
				cur.close();
				db_configura.close();
				this.txtSQLServer.requestFocus();
				VibraSounds.Play_Fail(this.mctx);
				(new Alert(mctx)).ShowInfoAlert("Atenção:", "Já existe a empresa " + strSQLDatabase + " para o servidor " + strSQLServer + "!", "Ok");
				return false;
			}
		} catch (SQLiteException e) {
			// Errors are logged and bGravou stays false. Without setTransactionSuccessful,
			// endTransaction rolls back the flag updates.
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		db_configura.Database().endTransaction();
		db_configura.close();

		// True only when the transaction was marked successful. Gravar uses it to decide whether
		// to finish.
		return bGravou;
	}
}
