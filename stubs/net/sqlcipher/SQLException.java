// Stand-in for SQLCipher's net.sqlcipher.SQLException: what the SQLiteDatabase stand-in throws
// when the SQLite call it hands on fails. It is an android.database.SQLException, so catches of
// either type see it.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

	public SQLException(String error) {
		super(error);
	}
}
