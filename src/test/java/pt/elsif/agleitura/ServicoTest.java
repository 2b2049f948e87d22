/*
 * Runs the menu, ServiceConnect and SincronizaBase against a local Servico server opened in
 * try-with-resources, whose url goes into the company setup and whose data directory the tests
 * inspect. The tests cover the service test made at start, importing the company in chunks, the
 * manual send, a reading saved during an upload, the automatic send timer, and an offered update
 * package. Because MainMod's statics and timer persist across tests, they are reset before each
 * test and the timer is cancelled after it. The helpers wait for alerts by title, press OK, read
 * messages, run SQL on the database files, insert unsent readings, and pull the scheduled
 * TimerTask out of a Timer so it can be run directly.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.agleitura.TestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The service jobs against the import service stand-in: the start's service test, import, sending, automatic sending and update. */
@RunWith(RobolectricTestRunner.class)
public class ServicoTest {
	/**
	 * MainMod holds global state shared by every test in the JVM, so the flags, device id, timer
	 * and chunk size are all set back here.
	 */
	@Before
	public void reset() {
		MainMod.SQLCipherLoadLibs = false;
		MainMod.Device_ID = "";
		MainMod.tmrSyncLeituras = null;
		MainMod.m_sync_running = false;
		MainMod.FileGet_ChunkSize = 64 * 1024;
	}

	@After
	public void paraTimer() {
		// A timer left running would fire during the next test, so it is cancelled.
		if (MainMod.tmrSyncLeituras != null) MainMod.tmrSyncLeituras.cancel();
	}

	@Test
	public void startTestsServiceLoadsKeyAndStartsAutomaticSending() throws Exception {
		try (Servico s = new Servico()) {
			// With 5 as the third argument, the menu's start leaves the automatic send timer
			// running, as asserted below; the other tests pass 0.
			empresa(s.url, "USER1", 5);
			importaSeed();
			MainMod.SQLCipherLoadLibs = true; // as when WMenu starts again: the key comes from GetDevK_CRY only
			Robolectric.buildActivity(WMenu.class).setup();
			waitFor(() -> MainMod.Device_ID.length() > 0);
			assertNotNull(MainMod.tmrSyncLeituras);

			// Counts taken before the tick: dialogs titled with "!" come from service tests, and
			// those without it come from screen loads.
			long testes = dialogos("Aguarde por Favor!"), cargas = dialogos("Aguarde por Favor");
			tique(MainMod.tmrSyncLeituras).run(); // a sending, then the screen loads again
			// The tick is done once a new load dialog has appeared and the latest dialog has
			// closed.
			waitFor(() -> dialogos("Aguarde por Favor") > cargas && !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(testes, dialogos("Aguarde por Favor!")); // without testing the service again
		}
	}

	@Test
	public void menuStopsAtLicenceOrReadings_importaDadosBringsTheCompanyInChunks() throws Exception {
		try (Servico s = new Servico()) {
			empresa(s.url, "USER1", 0);
			WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
			// The failure alert raised at start is dismissed before the menu is used.
			ok(dialogo("Ocorreu uma falha ao ligar ao servi\u00e7o:")); // at start: not imported yet
			// Menu item 2 is the import; it fails while the device is not registered with the
			// licence server, and no company database is created.
			shadowOf(m).clickMenuItem(2);
			AlertDialog d = dialogo("Ocorreu uma falha ao ligar ao servi\u00e7o:");
			assertEquals("Dispositivo n\u00e3o registado no servidor de licen\u00e7as.", mensagem(d));
			ok(d);
			assertFalse(MainMod.ExisteEmpresa(ctx()));

			// A pending reading in the transfer database blocks the import until it is deleted.
			leitura("CT1001", 1220, "g1", false);
			shadowOf(m).clickMenuItem(2);
			d = dialogo("Aten\u00e7\u00e3o");
			assertEquals("N\u00e3o pode importar dados com recolhas por enviar!", mensagem(d));
			ok(d);
			sql(MainMod.DB_TransfName, "Delete from MovLeituras");

			// A 3000-byte chunk size makes the company database arrive in several chunks.
			MainMod.FileGet_ChunkSize = 3000;
			m.new ImportaDados().execute();
			waitFor(() -> texto(m, R.id.txtEmpresa).equals("\u00c1guas de Vila Seca, E.M.\nUtilizador: USER1"));
			android.database.sqlite.SQLiteDatabase c = abre(ctx().getDatabasePath(MainMod.DB_ConfigName));
			// LastVersion comes back from the import as the stored version string.
			assertEquals("000100000000", DatabaseUtils.stringForQuery(c, "Select LastVersion from Configura Where Activo=1", null));
			c.close();
			c = abre(ctx().getDatabasePath(EMPRESA_DB));
			assertEquals(7, DatabaseUtils.longForQuery(c, "Select count(*) from MovLeituras", null));
			assertEquals(7, DatabaseUtils.longForQuery(c, "Select count(*) from ItinerarioLeituras", null));
			c.close();
			// The server's files directory is empty again after the import.
			assertEquals(0, new File(s.data, "files").list().length); // KillFile
		}
	}

	@Test
	public void importWaitsForTheBuildThenReportsAChunkError() throws Exception {
		try (Servico s = new Servico("1.5")) {
			empresa(s.url, "USER1", 0);
			WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
			ok(dialogo("Ocorreu uma falha ao ligar ao servi\u00e7o:"));
			MainMod.FileGet_ChunkSize = 0; // the service refuses an empty chunk
			long t0 = System.currentTimeMillis();
			m.new ImportaDados().execute();
			AlertDialog d = dialogo("Erro");
			// The server built with "1.5" delays the work, and the elapsed time shows the client
			// waited at least 1500 ms before it reported the error.
			assertTrue(System.currentTimeMillis() - t0 >= 1500);
			assertTrue(mensagem(d), mensagem(d).startsWith("exp_Intervalo inv\u00e1lido: 0+0"));
			assertFalse(MainMod.ExisteEmpresa(ctx())); // no partial company database
			android.database.sqlite.SQLiteDatabase c = abre(ctx().getDatabasePath(MainMod.DB_ConfigName));
			// The active configuration's company name stays empty after the failed import.
			assertEquals("", DatabaseUtils.stringForQuery(c, "Select NomeEmpresa from Configura Where Activo=1", null));
			c.close();
		}
	}

	@Test
	public void sendUploadsEmptiesMarksSentRefusesWhenNoneAndReportsAStoppedService() throws Exception {
		try (Servico s = new Servico()) {
			empresa(s.url, "USER1", 0);
			importaSeed();
			leitura("CT1001", 1220, "g1", true);
			leitura("CT1002", 560, "g2", true);
			WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
			// txtInfo ends with the count of readings to send, so ":2" means both inserted
			// readings were counted.
			waitFor(() -> texto(m, R.id.txtInfo).endsWith(":2"));

			m.findViewById(R.id.butEnviarRecolhas).performClick();
			ok(dialogo("Enviar Recolhas"));
			// The first alert asks for confirmation; the second reports the result.
			assertEquals("Terminado com sucesso.", mensagem(ok(dialogo("Envio manual de recolhas"))));
			waitFor(() -> texto(m, R.id.txtInfo).endsWith(":0"));
			assertEquals(0, MainMod.ContaLeituras(ctx()));
			android.database.sqlite.SQLiteDatabase c = abre(ctx().getDatabasePath(EMPRESA_DB));
			// Locally, every history row is marked sent; on the server, both Guids are stored as
			// sent, and CT1001's last reading is now 1220.
			assertEquals(0, DatabaseUtils.longForQuery(c, "Select count(*) from MovLeiturasHist Where RegistoServer<>1", null));
			c.close();
			c = abre(new File(s.data, "EuroGestTeste.sqlite"));
			assertEquals(2, DatabaseUtils.longForQuery(c, "Select count(*) from MovLeiturasHist Where Guid in ('g1','g2') and RegistoServer=1", null));
			assertEquals(1220, DatabaseUtils.longForQuery(c, "Select UltLeitura from MovLeituras Where Identificador='CT1001'", null));
			c.close();

			m.findViewById(R.id.butEnviarRecolhas).performClick();
			// With nothing left to send, the button raises a notice instead of a confirmation.
			assertEquals("N\u00e3o tem recolhas efetuadas para enviar!", mensagem(ok(dialogo("Aten\u00e7\u00e3o"))));

			// With the server closed, the third send fails and its reading stays pending.
			s.close();
			leitura("CT1003", 8850, "g3", true);
			m.findViewById(R.id.butEnviarRecolhas).performClick();
			ok(dialogo("Enviar Recolhas"));
			assertTrue(mensagem(dialogo("Envio manual de recolhas")).startsWith("Ocorreu um erro ao tentar enviar"));
			assertEquals(1, MainMod.ContaLeituras(ctx()));
		}
	}

	@Test
	public void aReadingSavedDuringTheUploadStaysToBeSent() throws Exception {
		try (Servico s = new Servico("1")) {
			empresa(s.url, "USER1", 0);
			importaSeed();
			leitura("CT1001", 1220, "g1", true);
			WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
			waitFor(() -> texto(m, R.id.txtInfo).endsWith(":1"));
			m.findViewById(R.id.butEnviarRecolhas).performClick();
			ok(dialogo("Enviar Recolhas"));
			// Once the upload's file is in the server's data directory, a reading saved at that
			// point is not part of the upload.
			waitFor(() -> new File(s.data, "files").list().length > 0); // the upload has arrived
			leitura("CT1002", 560, "g2", true);
			assertEquals("Terminado com sucesso.", mensagem(dialogo("Envio manual de recolhas")));
			// Only the reading saved during the upload, g2, remains pending in both databases.
			assertEquals("g2;", q(MainMod.DB_TransfName, "Select Guid from MovLeituras"));
			assertEquals("g2;", q(EMPRESA_DB, "Select Guid from MovLeiturasHist Where RegistoServer<>1"));
		}
	}

	@Test
	public void serviceConnect_unreadableDatabaseIsNotSentAndOverlappingTestsCloseTheirDialogs() throws Exception {
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		MainMod.WS_AGLeituraService_ServerAddress = "http://127.0.0.1:1/AndroidImportService"; // nothing listens
		VibraSounds.TocaSonsAlerta = 0;
		ServiceConnect c = new ServiceConnect(a, a, "");
		boolean[] r = { true };
		// LocalDBToSrv runs on a worker thread with a database file that does not exist; r starts
		// at true, so false proves what it returned.
		Thread t = new Thread(() -> r[0] = c.LocalDBToSrv("SRV1", "EuroGestTeste", "sa", "pw", "falta.db"));
		t.start();
		t.join();
		waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertFalse(r[0]);
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("falta.db"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no upload, so no server error

		int[] n = { 0 };
		// The listener counts completed service tests: four overlapping calls, with and without a
		// dialog, must all report back.
		c.setOnConnectSrvListener(ok -> n[0]++);
		c.TestaServico(false);
		c.TestaServico(true);
		c.TestaServico(true);
		c.TestaServico(false);
		waitFor(() -> n[0] == 4);
		// None of the dialogs those tests opened may still be showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void tickSkipsWhileASyncRunsSendsAndAnErrorAlertRestartsOnOk() throws Exception {
		try (Servico s = new Servico()) {
			empresa(s.url, "USER1", 0);
			importaSeed();
			WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
			waitFor(() -> texto(m, R.id.txtInfo).endsWith(":0"));
			leitura("CT1001", 1220, "g1", true);
			// A short interval, and InitSincronizacao schedules the tick on a new
			// MainMod.tmrSyncLeituras.
			MainMod.TempoSyncLeituras = 1;
			new SincronizaBase().InitSincronizacao(m);
			Timer t = MainMod.tmrSyncLeituras;

			TimerTask tick = tique(t);
			// While m_sync_running is true, the tick must skip, so the reading stays pending even
			// after time for a send.
			MainMod.m_sync_running = true;
			tick.run();
			Thread.sleep(500); // time for a send, had the tick not been skipped
			waitFor(() -> true);
			assertEquals(1, MainMod.ContaLeituras(ctx()));

			MainMod.m_sync_running = false;
			tick.run();
			// A successful tick sends the reading and then replaces the timer with a new one.
			waitFor(() -> MainMod.ContaLeituras(ctx()) == 0 && MainMod.tmrSyncLeituras != t); // sent, then restarted
			android.database.sqlite.SQLiteDatabase c = abre(new File(s.data, "EuroGestTeste.sqlite"));
			assertEquals(1, DatabaseUtils.longForQuery(c, "Select count(*) from MovLeiturasHist Where Guid='g1'", null));
			c.close();

			s.close();
			leitura("CT1002", 560, "g2", true);
			Timer t2 = MainMod.tmrSyncLeituras;
			tique(t2).run();
			// With the server closed, the tick raises an error alert and keeps the same timer
			// until OK is pressed; OK starts a new timer, and the reading stays pending.
			AlertDialog d = dialogo("Envio autom\u00e1tico de recolhas");
			assertTrue(mensagem(d).startsWith("Ocorreu um erro ao tentar enviar"));
			assertSame(t2, MainMod.tmrSyncLeituras);
			ok(d);
			assertNotSame(t2, MainMod.tmrSyncLeituras);
			assertEquals(1, MainMod.ContaLeituras(ctx()));
		}
	}

	@Test
	public void newerPackageIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		try (Servico s = new Servico()) {
			// 100000 bytes from a Random seeded with 1 are the same on each run, and the file is
			// named as version 1.10 in the server's apps directory.
			byte[] apk = new byte[100000];
			new Random(1).nextBytes(apk);
			new File(s.data, "apps").mkdirs();
			Files.write(new File(s.data, "apps/pt.elsif.agleitura_1.10.apk").toPath(), apk);
			empresa(s.url, "USER1", 0);
			importaSeed();
			WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
			waitFor(() -> m.findViewById(R.id.updClientMenu).getVisibility() == View.VISIBLE);
			assertEquals("Nova vers\u00e3o dispon\u00edvel: 1.10", texto(m, R.id.updClientTv));

			m.findViewById(R.id.updClientButon).performClick();
			waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
			Intent i = shadowOf(m).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("application/vnd.android.package-archive", i.getType());
			// The installer gets a file provider URI under updates, and the downloaded copy in the
			// cache matches the served bytes exactly.
			assertEquals("content://pt.elsif.agleitura.fileprovider/updates/pt.elsif.agleitura_1.10.apk", i.getData().toString());
			assertArrayEquals(apk, Files.readAllBytes(new File(m.getCacheDir(), "pt.elsif.agleitura_1.10.apk").toPath()));
		}
	}

	//----------------------------------------------------------------------------------------------

	/** The latest dialog once it is a showing alert titled title. */
	static AlertDialog dialogo(String title) {
		// Each poll scans every dialog shown so far; among the showing alerts with this title, the
		// last one in that list is returned.
		AlertDialog[] r = {null};
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) r[0] = (AlertDialog) d;
			return r[0] != null;
		});
		return r[0];
	}

	/**
	 * Counts every alert ever shown with exactly this title, whether or not it is still showing.
	 */
	static long dialogos(String title) {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
	}

	static AlertDialog ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Returning d lets calls nest, as in mensagem(ok(dialogo(...))).
		return d;
	}

	static String mensagem(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	static String texto(WMenu m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	static android.database.sqlite.SQLiteDatabase abre(File f) {
		// Flags 0 is SQLiteDatabase.OPEN_READWRITE, so the file must already exist.
		return android.database.sqlite.SQLiteDatabase.openDatabase(f.getPath(), null, 0);
	}

	static void sql(String db, String sql, Object... args) {
		android.database.sqlite.SQLiteDatabase d = abre(ctx().getDatabasePath(db));
		d.execSQL(sql, args);
		d.close();
	}

	/** A reading waiting to be sent, as frmRecolha saves it: transfer DB and, when hist, the company's history. */
	static void leitura(String id, double valor, String guid, boolean hist) {
		// DB_Transf is opened and closed before the raw insert writes to its file.
		DB_Transf t = new DB_Transf(ctx(), MainMod.DB_TransfName);
		t.open();
		t.close();
		sql(MainMod.DB_TransfName, "Insert into MovLeituras (Identificador, Leitura, Data, Guid) values (?,?,date('now'),?)", id, valor, guid);
		// With hist false, only the transfer row exists, as in the test where an unsent reading
		// blocks the import.
		if (hist) sql(EMPRESA_DB, "Insert into MovLeiturasHist (Identificador, Leitura, Data, RegistoServer, Guid) values (?,?,date('now'),0,?)", id, valor, guid);
	}

	/** The tick SincronizaBase scheduled on t (java.util.Timer keeps it private; read through Unsafe). */
	static TimerTask tique(Timer t) throws Exception {
		// Timer's queue field and the array inside it are private, so their values are read
		// through Unsafe offsets.
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
		Object q = u.getObject(t, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
		// The timer queue's array is a heap starting at index 1, so element 1 is the next task
		// due, here the single tick.
		return ((TimerTask[]) u.getObject(q, u.objectFieldOffset(q.getClass().getDeclaredField("queue"))))[1];
	}
}
