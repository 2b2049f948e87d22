package pt.elsif.agleitura;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: a configured company, the seed loaded as its imported data, the service stand-in. */
public class TestSupport {
	public static final String EMPRESA_DB = "WGleiTeste.db";

	public static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds (AsyncTasks run on real threads), at most 20 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** An active company in Configura, as frmConfig saves it, for user util at the given address. */
	public static void empresa(String serverAddress, String util, int tempoSync) {
		DB_Config db = new DB_Config(ctx(), MainMod.DB_ConfigName);
		db.open();
		ContentValues v = new ContentValues();
		v.put("Activo", 1);
		v.put("NomeEmpresa", "");
		v.put("ServerAddress", serverAddress);
		v.put("SQLServer", "SRV1");
		v.put("SQLLogin", "sa");
		v.put("SQLPassword", "pw");
		v.put("SQLDatabase", "EuroGestTeste");
		v.put("Utilizador", util);
		v.put("VibraAlertas", 0);
		v.put("TocaAlertas", 0);
		v.put("TempoSync", tempoSync);
		v.put("NumDiasMovsAnt", 30);
		v.put("SQLServerLic", "LIC1");
		v.put("SQLLoginLic", "lic");
		v.put("SQLPasswordLic", "licpw");
		v.put("FileName", EMPRESA_DB);
		db.Insert("Configura", v);
		db.close();
		MainMod.DB_EmpresaName = EMPRESA_DB;
		MainMod.DB_TransfName = EMPRESA_DB + "_Transf.db";
		MainMod.config_Utilizaor = util;
		MainMod.WS_AGLeituraService_ServerAddress = serverAddress;
	}

	/** Taps the view showing texto under root (a row of a list, a button): the first clickable one up from it. */
	public static void clica(android.view.View root, String texto) {
		android.view.View v = acha(root, texto);
		if (v == null) throw new AssertionError("not shown: " + texto);
		while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
		v.performClick();
	}

	static android.view.View acha(android.view.View v, String texto) {
		if (v instanceof android.widget.TextView && texto.equals(((android.widget.TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View r = acha(((android.view.ViewGroup) v).getChildAt(i), texto);
				if (r != null) return r;
			}
		return null;
	}

	/** The rows of a query on a database of ctx(), as "a,b;c,d;". */
	public static String q(String db, String sql) {
		android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openDatabase(ctx().getDatabasePath(db).getPath(), null, 0);
		try (android.database.Cursor c = d.rawQuery(sql, null)) {
			StringBuilder sb = new StringBuilder();
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : "").append(c.getString(i));
				sb.append(";");
			}
			return sb.toString();
		} finally { d.close(); }
	}

	/** The service's seed script run into the company database, as if it had been imported. */
	public static void importaSeed() throws Exception {
		File f = ctx().getDatabasePath(EMPRESA_DB);
		f.getParentFile().mkdirs();
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null);
		for (String sql : new String(Files.readAllBytes(Paths.get("stubs/seed.sql")), "UTF-8").split(";\\s*\\n"))
			if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0) db.execSQL(sql);
		db.close();
	}

	/** The import service stand-in on a free loopback port; its URL is in url. */
	public static class Servico implements AutoCloseable {
		public final Process proc;
		public final String url;
		public final File data;

		public Servico(String... extra) throws Exception {
			int port;
			try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
			data = Files.createTempDirectory("agl-servico").toFile();
			String[] cmd = new String[3 + extra.length + 1];
			cmd[0] = "python3"; cmd[1] = "stubs/import_service.py"; cmd[2] = String.valueOf(port); cmd[3] = data.getPath();
			System.arraycopy(extra, 0, cmd, 4, extra.length);
			File log = new File(data, "service.log");
			proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			long end = System.currentTimeMillis() + 10000;
			while (!new String(Files.readAllBytes(log.toPath())).contains("ready"))
				if (System.currentTimeMillis() > end) throw new IllegalStateException("service did not start");
				else Thread.sleep(20);
			url = "http://127.0.0.1:" + port + "/AndroidImportService";
		}

		@Override
		public void close() {
			proc.destroy();
		}
	}
}
