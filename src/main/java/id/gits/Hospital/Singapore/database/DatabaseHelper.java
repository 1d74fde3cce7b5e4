/*
 * Opens hospitaldb, which SQLiteAssetHelper copies from the app's assets, at version 10.
 */
package id.gits.Hospital.Singapore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper {

	private static final String DATABASE_NAME = "hospitaldb";
	private static final int DATABASE_VERSION = 10;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Forcing upgrades up to version 10 makes any older on-device copy be replaced by the
		// asset database instead of migrated, which loses rows written locally.
		setForcedUpgradeVersion(DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, DATABASE_VERSION);
	}

}
