package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.agleitura.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Company management (frmSelEmpresa) and configuration (frmConfig, QRCodeConfig), driven from WMenu's menu. */
@RunWith(RobolectricTestRunner.class)
public class EmpresasTest {
	@Before
	public void limpa() {
		MainMod.DB_EmpresaName = MainMod.DB_TransfName = MainMod.config_Utilizaor = MainMod.WS_AGLeituraService_ServerAddress = "";
		VibraSounds.TocaSonsAlerta = VibraSounds.VibraAlerta = 1;
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void duasEmpresasAlteraETrocaAActiva() throws Exception {
		try (TestSupport.Servico srv = new TestSupport.Servico()) {
			WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			shadowOf(menu).clickMenuItem(1);
			Intent selIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
			frmSelEmpresa sel = Robolectric.buildActivity(frmSelEmpresa.class, selIntent).setup().get();
			sel.findViewById(R.id.butSeleccionar).performClick();
			assertEquals("Seleccione uma empresa!", mensagem());
			nova(sel, srv.url, "SRV1", "DB1", "ana");
			nova(sel, srv.url, "SRV2", "DB2", "rui");
			waitFor(() -> texto(sel.getWindow().getDecorView(), "DB2") != null);

			// DB1 edited (frmConfig makes it the active one), then DB2 selected as the active one
			linha(sel, "DB1").performClick();
			sel.findViewById(R.id.button1).performClick();
			frmConfig cfg = abre(sel);
			assertEquals("ana", campo(cfg, R.id.conf_txtUtilizador));
			escreve(cfg, R.id.conf_txtUtilizador, "joao");
			grava(sel, cfg);
			waitFor(() -> texto(sel.getWindow().getDecorView(), "joao") != null);

			linha(sel, "DB2").performClick();
			sel.findViewById(R.id.butSeleccionar).performClick();
			assertTrue(sel.isFinishing());
			shadowOf(menu).receiveResult(selIntent, shadowOf(sel).getResultCode(), null);
			TextView emp = menu.findViewById(R.id.txtEmpresa);
			waitFor(() -> emp.getText().toString().equals("SRV2.DB2\nUtilizador: rui"));
		}
	}

	@Test
	public void configuraPorQRCodeGravaERecarrega() throws Exception {
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
		shadowOf(menu).clickMenuItem(1);
		frmSelEmpresa sel = Robolectric.buildActivity(frmSelEmpresa.class, shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
		sel.findViewById(R.id.butInserir).performClick();
		frmConfig cfg = abre(sel);

		// the Barcode Scanner app is installed; the QR button asks it for a scan
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "CaptureActivity";
		shadowOf(cfg.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), ri);
		cfg.findViewById(R.id.butQRConfig).performClick();
		Intent scan = shadowOf(cfg).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		String xml = "<Cfg><WEuroGest><WS_Address enc=\"0\">srvqr</WS_Address><WS_Port enc=\"0\">8123</WS_Port>"
				+ "<WS_SQLServer enc=\"0\">SRVQ</WS_SQLServer><WS_SQLLogin enc=\"0\">sa</WS_SQLLogin>"
				+ "<WS_SQLPassword enc=\"1\">" + cifra("segredo", "WS_SQLPassword") + "</WS_SQLPassword><WS_SQLDB enc=\"0\">DBQ</WS_SQLDB>"
				+ "<WS_SQLServerLIC enc=\"0\">LICQ</WS_SQLServerLIC><WS_SQLLoginLIC enc=\"0\">lic</WS_SQLLoginLIC>"
				+ "<WS_SQLPasswordLIC enc=\"1\">" + cifra("pw\u00e7lic", "WS_SQLPasswordLIC") + "</WS_SQLPasswordLIC></WEuroGest></Cfg>";
		Intent res = new Intent().putExtra("SCAN_RESULT", Base64.encodeToString(xml.getBytes("UTF-8"), Base64.DEFAULT)).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(cfg).receiveResult(scan, Activity.RESULT_OK, res);
		int[] ids = {R.id.conf_txtServerAddress, R.id.conf_txtSQLServer, R.id.conf_txtSQLLogin, R.id.conf_txtSQLPassword, R.id.conf_txtSQLDatabase,
				R.id.conf_txtSQLServerLic, R.id.conf_txtSQLLoginLic, R.id.conf_txtSQLPasswordLic};
		String[] lidos = {"http://srvqr:8123/AndroidImportService", "SRVQ", "sa", "segredo", "DBQ", "LICQ", "lic", "pw\u00e7lic"};
		for (int i = 0; i < ids.length; i++) assertEquals(lidos[i], campo(cfg, ids[i]));

		// the user is left empty once
		cfg.findViewById(R.id.butGravar).performClick();
		assertEquals("N\u00e3o pode gravar sem indicar o Utilizador!", ShadowToast.getTextOfLatestToast());
		assertFalse(cfg.isFinishing());
		escreve(cfg, R.id.conf_txtUtilizador, "ana");
		((CheckBox) cfg.findViewById(R.id.conf_chkTocaAlertas)).setChecked(true);
		((SeekBar) cfg.findViewById(R.id.conf_seekBarTempoSync)).setProgress(15);
		escreve(cfg, R.id.conf_eintNumDiasMovsAnt, "45");
		grava(sel, cfg);

		// edited again, every field comes back
		waitFor(() -> texto(sel.getWindow().getDecorView(), "DBQ") != null);
		linha(sel, "DBQ").performClick();
		sel.findViewById(R.id.button1).performClick();
		frmConfig alt = abre(sel);
		for (int i = 0; i < ids.length; i++) assertEquals(lidos[i], campo(alt, ids[i]));
		assertEquals("ana", campo(alt, R.id.conf_txtUtilizador));
		assertFalse(alt.findViewById(R.id.conf_txtSQLDatabase).isEnabled());
		assertTrue(((CheckBox) alt.findViewById(R.id.conf_chkTocaAlertas)).isChecked());
		assertFalse(((CheckBox) alt.findViewById(R.id.conf_chkVibraAlertas)).isChecked());
		assertEquals("15 mins", campo(alt, R.id.conf_txtseekBarTempoSync));
		assertEquals("45", campo(alt, R.id.conf_eintNumDiasMovsAnt));
	}

	@Test
	public void regrasDeGravacao() {
		TestSupport.empresa("http://127.0.0.1:1/AndroidImportService", "ana", 0);
		frmConfig cfg = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(TestSupport.ctx(), "N", 0)).setup().get();
		escreve(cfg, R.id.conf_txtServerAddress, "");
		escreve(cfg, R.id.conf_txtSQLDatabase, "");
		List<ShadowMediaPlayer> sons = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, sm) -> sons.add(sm));
		Object[] ordem = {R.id.conf_txtSQLServer, "o SQL Server", "SRV1", R.id.conf_txtSQLServerLic, "o SQL Server de Licenciamento", "LIC",
				R.id.conf_txtSQLDatabase, "o Nome da Base de Dados", "EuroGestTeste", R.id.conf_txtSQLLogin, "o Login de Acesso ao Servidor", "sa",
				R.id.conf_txtSQLLoginLic, "o Login de Acesso ao Servidor de Licenciamento", "lic",
				R.id.conf_txtServerAddress, "o endere\u00e7o do Servidor de Transfer\u00eancia de dados", null, R.id.conf_txtUtilizador, "o Utilizador", "rui"};
		for (int i = 0; i < ordem.length; i += 3) {
			cfg.findViewById(R.id.butGravar).performClick();
			assertEquals("N\u00e3o pode gravar sem indicar " + ordem[i + 1] + "!", ShadowToast.getTextOfLatestToast());
			assertTrue(cfg.findViewById((Integer) ordem[i]).isFocused());
			if (ordem[i + 2] != null) escreve(cfg, (Integer) ordem[i], (String) ordem[i + 2]);
		}
		assertEquals("http://SRV1:porta/androidimportservice", campo(cfg, R.id.conf_txtServerAddress));
		// each failure sound, once played, gives its player back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(7, sons.size());
		for (ShadowMediaPlayer sm : sons) assertEquals(ShadowMediaPlayer.State.END, sm.getState());

		// same server and database as the company there is
		cfg.findViewById(R.id.butGravar).performClick();
		assertEquals("J\u00e1 existe a empresa EuroGestTeste para o servidor SRV1!", mensagem());
		botao(DialogInterface.BUTTON_POSITIVE);
		assertFalse(cfg.isFinishing());

		// a "/" in the server name: Cancelar keeps the form, Continuar saves
		escreve(cfg, R.id.conf_txtSQLServer, "SRV1/INST");
		cfg.findViewById(R.id.butGravar).performClick();
		botao(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cfg.isFinishing());
		assertEquals("1/0/SRV1", configura());
		cfg.findViewById(R.id.butGravar).performClick();
		assertTrue(mensagem().startsWith("A defini\u00e7\u00e3o dos servidores de SQL cont\u00eam /"));
		botao(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cfg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
		assertEquals("0/1/SRV1 1/0/SRV1/INST", configura());
	}

	/** The message of the dialog on top. */
	static String mensagem() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** A button of the dialog on top, clicked; its listener runs on the main looper. */
	static void botao(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Activo/LastActivo/SQLServer of the rows of Configura. */
	static String configura() {
		DB_Config db = new DB_Config(TestSupport.ctx(), MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery("Select group_concat(Activo||'/'||ifnull(LastActivo,0)||'/'||SQLServer,' ') from (Select * from Configura Order By NumRegisto)", null);
		c.moveToFirst();
		String r = c.getString(0);
		c.close();
		db.close();
		return r;
	}

	/** s as QRCodeConfig's enc="1" values are: AES/CBC/PKCS5Padding, key and IV the tag's bytes in 16, Base64. */
	static String cifra(String s, String tag) throws Exception {
		byte[] k = Arrays.copyOf(tag.getBytes("UTF-8"), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return Base64.encodeToString(c.doFinal(s.getBytes("UTF-8")), Base64.DEFAULT);
	}

	/** Nova: frmConfig in mode "N", filled and saved; the list hears of it. */
	static void nova(frmSelEmpresa sel, String url, String server, String db, String util) {
		sel.findViewById(R.id.butInserir).performClick();
		frmConfig cfg = abre(sel);
		escreve(cfg, R.id.conf_txtServerAddress, url);
		escreve(cfg, R.id.conf_txtSQLServer, server);
		escreve(cfg, R.id.conf_txtSQLLogin, "sa");
		escreve(cfg, R.id.conf_txtSQLDatabase, db);
		escreve(cfg, R.id.conf_txtUtilizador, util);
		escreve(cfg, R.id.conf_txtSQLServerLic, "LIC");
		escreve(cfg, R.id.conf_txtSQLLoginLic, "lic");
		grava(sel, cfg);
	}

	static frmConfig abre(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(frmConfig.class, i).setup().get();
	}

	static void grava(frmSelEmpresa sel, frmConfig cfg) {
		cfg.findViewById(R.id.butGravar).performClick();
		assertTrue(cfg.isFinishing());
		shadowOf(sel).receiveResult(cfg.getIntent(), shadowOf(cfg).getResultCode(), null);
	}

	static void escreve(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String campo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list row (or any view) whose cell shows s. */
	static View linha(Activity a, String s) {
		return (View) texto(a.getWindow().getDecorView(), s).getParent();
	}

	static View texto(View v, String s) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = texto(((ViewGroup) v).getChildAt(i), s);
				if (r != null) return r;
			}
		return null;
	}
}
