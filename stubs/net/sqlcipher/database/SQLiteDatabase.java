// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: it hands every call on to
// android.database.sqlite.SQLiteDatabase (plain SQLite). Keys are ACCEPTED AND NOT APPLIED: the
// files stay plain, unencrypted SQLite. "ATTACH ... KEY '...'" is run without its KEY part, and
// "SELECT sqlcipher_export('name')" copies the tables (schema and rows) and indexes of main into
// the attached database name. SQLite errors come out as net.sqlcipher.SQLException.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.SQLException;

/**
 * Each opener ignores its CursorFactory argument, so cursors are always Android's default ones,
 * whereas SQLCipher builds them through the given factory; execSQL with bind arguments skips the
 * KEY and export handling that the one-argument form applies.
 */
public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
	public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

	private static final Pattern KEY = Pattern.compile("(?is)^(\\s*ATTACH\\b.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$");
	private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$");

	/**
	 * Has no members in this stub, unlike SQLCipher's CursorFactory, which declares newCursor.
	 */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	//----------------------------------------------------------------------------------------------

	/** Nothing to load: plain SQLite is used. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		return (run(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags))));
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
		return (openDatabase(path, password, factory, OPEN_READWRITE | CREATE_IF_NECESSARY));
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		return (openOrCreateDatabase(file.getPath(), password, factory));
	}

	//----------------------------------------------------------------------------------------------

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return (run(() -> db.rawQuery(sql, selectionArgs)));
	}

	public void execSQL(String sql) {
		if (!export(sql))
			run(() -> { db.execSQL(KEY.matcher(sql).replaceFirst("$1")); return null; });
	}

	public void execSQL(String sql, Object[] bindArgs) {
		run(() -> { db.execSQL(sql, bindArgs); return null; });
	}

	public void rawExecSQL(String sql) {
		execSQL(sql);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return (run(() -> db.insertOrThrow(table, nullColumnHack, values)));
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return (run(() -> db.update(table, values, whereClause, whereArgs)));
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return (run(() -> db.delete(table, whereClause, whereArgs)));
	}

	public boolean isOpen() {
		return (db.isOpen());
	}

	public void close() {
		db.close();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	//----------------------------------------------------------------------------------------------

	/** Runs "SELECT sqlcipher_export('name')": tables first (schema, then rows), then indexes. */
	private boolean export(String sql) {
		Matcher m = EXPORT.matcher(sql);
		if (!m.matches())
			return (false);
		String to = m.group(1);
		run(() -> {
			// Only tables and indexes are read, so views and triggers in main are not exported,
			// unlike SQLCipher's sqlcipher_export.
			Cursor c = db.rawQuery("SELECT type, name, tbl_name, sql FROM main.sqlite_master WHERE type IN ('table','index') AND sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata' ORDER BY type DESC", null);
			while (c.moveToNext()) {
				String s = c.getString(3), rest = s.substring(s.indexOf('('));
				if (c.getString(0).equals("table")) {
					db.execSQL("CREATE TABLE " + to + ".\"" + c.getString(1) + "\" " + rest);
					db.execSQL("INSERT INTO " + to + ".\"" + c.getString(1) + "\" SELECT * FROM main.\"" + c.getString(1) + "\"");
				} else
					db.execSQL("CREATE " + (s.matches("(?is)\\s*CREATE\\s+UNIQUE\\b.*") ? "UNIQUE " : "") + "INDEX " + to + ".\"" + c.getString(1) + "\" ON \"" + c.getString(2) + "\" " + rest);
			}
			c.close();
			return null;
		});
		return (true);
	}

	private static <T> T run(Supplier<T> op) {
		try {
			return (op.get());
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
