package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

/** The start's rules in MainMod, DBCrypt, DB_DeviceID/GetDevK_CRY and CheckPermissions, through WMenu. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	Context ctx = TestSupport.ctx();

	@Before
	public void limpa() {
		MainMod.SQLCipherLoadLibs = false;
		MainMod.Device_ID = MainMod.DB_EmpresaName = MainMod.DB_TransfName = "";
		MainMod.dbEmp = null;
	}

	static String titulo() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle().toString();
	}

	static String info(WMenu m) {
		return ((TextView) m.findViewById(R.id.txtInfo)).getText().toString();
	}

	/** Configured, not imported: no readings, no company data, the service's licence check refuses the import offer. */
	@Test
	public void empresaPorImportar() throws Exception {
		try (TestSupport.Servico s = new TestSupport.Servico()) {
			TestSupport.empresa(s.url, "USER1", 0);
			WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
			TestSupport.waitFor(() -> titulo().equals("Ocorreu uma falha ao ligar ao servi\u00e7o:"));
			assertEquals("Total de leituras por sincronizar :0", info(menu));
			assertFalse(ctx.getDatabasePath(TestSupport.EMPRESA_DB).exists());

			// The device key is made once: loading it again gives the same one
			String chave = MainMod.Device_ID;
			assertEquals(36, chave.length());
			MainMod.Device_ID = "";
			boolean[] ok = {false};
			GetDevK_CRY g = new GetDevK_CRY();
			g.setOnTerminouListener((st, msg) -> ok[0] = st);
			g.execute(ctx);
			TestSupport.waitFor(() -> ok[0]);
			assertEquals(chave, MainMod.Device_ID);
		}
	}

	/** Imported, with a reading and a route left in a transfer DB not yet keyed: DBCrypt keeps both, WMenu counts the reading and refuses the import. */
	@Test
	public void dadosExistentesSobrevivemACifra() throws Exception {
		try (TestSupport.Servico s = new TestSupport.Servico()) {
			TestSupport.empresa(s.url, "USER1", 0);
			TestSupport.importaSeed();
			DB_Transf t = new DB_Transf(ctx, MainMod.DB_TransfName);
			t.open();
			t.Database().execSQL("Insert into MovLeituras (Identificador,Leitura,Data,Cliente,Guid) values ('CT1001',1220,date('now'),1001,'g1')");
			t.Database().execSQL("Insert into ItinerarioLeituras (Utilizador,Identificador,Ordem) values ('USER1','CT1002',1)");
			t.close();

			WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
			TestSupport.waitFor(() -> info(menu).endsWith(":1") && !titulo().startsWith("Aguarde"));
			assertEquals("1", SaveSettings.getStringSetting(ctx, "DBCrypt_" + MainMod.DB_TransfName, "0"));
			t.open();
			Cursor c = t.Database().rawQuery("Select Identificador from ItinerarioLeituras", null);
			assertEquals(1, c.getCount());
			c.close();
			t.close();
			assertEquals("", titulo());  // no import offered

			shadowOf(menu).clickMenuItem(2);
			assertEquals("N\u00e3o pode importar dados com recolhas por enviar!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		}
	}

	/**
	 * A dangerous permission of the manifest not granted sends WMenu to CheckPermissions, which asks
	 * for it and then starts WMenu again. Robolectric knows few platform permissions, so the
	 * framework's own declarations (its AndroidManifest.xml) are registered first.
	 */
	@Test
	public void permissaoEmFaltaPassaPorCheckPermissions() throws Exception {
		XmlResourceParser p = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
		String ns = "http://schemas.android.com/apk/res/android";
		while (p.next() != XmlPullParser.END_DOCUMENT)
			if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("permission")) {
				PermissionInfo pi = new PermissionInfo();
				pi.name = p.getAttributeValue(ns, "name");
				pi.packageName = "android";
				pi.protectionLevel = p.getAttributeIntValue(ns, "protectionLevel", 0);
				shadowOf(ctx.getPackageManager()).addPermissionInfo(pi);
			}
		String bt = "android.permission.BLUETOOTH_CONNECT";

		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
		assertTrue(menu.isFinishing());
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(CheckPermissions.class.getName(), i.getComponent().getClassName());

		CheckPermissions cp = Robolectric.buildActivity(CheckPermissions.class, i).setup().get();
		assertArrayEquals(new String[]{bt}, shadowOf(cp).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bt);
		cp.onRequestPermissionsResult(1, new String[]{bt}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(WMenu.class.getName(), shadowOf(cp).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(WMenu.class).setup().get().isFinishing());
	}
}
