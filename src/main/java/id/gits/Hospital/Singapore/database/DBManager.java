/*
 * Static helper around the local SQLite hospital table. initDB must run before anything else,
 * because it opens the shared writable and readable handles that the other methods use. Writes map
 * one HospitalDao to one row and report success as a boolean. Reads page hospitals per city and
 * find the latest modification time.
 */
package id.gits.Hospital.Singapore.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.KotaDao;

import java.util.ArrayList;

public class DBManager {

	private static SQLiteDatabase dataBase;
	private static SQLiteDatabase readableDataBase;

	public static void initDB(Context context) {
		DatabaseHelper DBhelper = new DatabaseHelper(context);
		readableDataBase = DBhelper.getReadableDatabase();
		dataBase = DBhelper.getWritableDatabase();
	}

	public static boolean insertData(HospitalDao base) {
		// REPLACE INTO lets SQLite drop any row that clashes on a unique key before inserting, so
		// saving a hospital again overwrites it; columns without a placeholder get literal values.
		String sql = "REPLACE INTO `hospital` (`is_active`,`id`, "
				+ "`alias`, `name`, `address`, `contact`, `links`, `about`, `info`, `image`, `resized`, `lat`, `lng`, "
				+ "`currency`, `minprice`, `maxprice`, `facility`, `keywords`, `status`, `manager`, "
				+ "`username`, `pass`, `package`, `twitter`, `oauth_token`, `oauth_secret`, `token`, "
				+ "`lastvisit`, `user_added`, `add_time`, `user_modified`, `modify_time`, `rating_count`, `view_count` ,`kota`) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ' ', ?, '0', ?, ?, ?, ?, ?, ?, ' ', ?, "
				+ "'', '', '', '', '', '', '', '', ?, '', '2013-12-30 00:00:00', '2', ?, ?, '0', ?);";
		// Must match the twenty placeholders in order. Values pass through the getters, so images
		// are stored with spaces as %20, an about of "0" becomes null, and kota always gets "6".
		Object[] args = new Object[] { String.valueOf(base.getIsActive()),
				base.getId(), base.getAlias(), base.getName(),
				base.getAddress(), base.getContact(), base.getLinks(),
				base.getAbout(), base.getImage(), base.getLat(),
				base.getLng(), base.getCurrency(), base.getMinprice(),
				base.getMaxprice(), base.getFacility(),
				String.valueOf(base.getStatus()), base.getLastvisit(),
				base.getModify_time(), String.valueOf(base.getRating_count()),
				base.getId_kota() };
		try {
			dataBase.execSQL(sql, args);
			return true;
		} catch (SQLException e) {
			Log.d("errorSQLManager", e.getMessage());
			return false;
		}
	}

	/**
	 * Deleting an absent id still returns true, since no exception is raised.
	 */
	public static boolean DeleteData(HospitalDao base) {
		String sql = "DELETE FROM hospital WHERE id = ?";
		try {
			dataBase.execSQL(sql, new Object[] { base.getId() });
			return true;
		} catch (SQLException e) {
			Log.d("errorSQLManager", e.getMessage());
			return false;
		}
	}

	/**
	 * One list per city in listTitle order, each holding at most the first ten matches; a failed
	 * query puts null in that slot.
	 */
	public static ArrayList<ArrayList<HospitalDao>> getArrayDataHospital(
			ArrayList<KotaDao> listTitle) {
		ArrayList<ArrayList<HospitalDao>> data = new ArrayList<ArrayList<HospitalDao>>();
		int size = listTitle.size();
		for (int i = 0; i < size; i++) {
			data.add(getDataHospital(listTitle.get(i).getId() + "", 0));
		}
		return data;
	}

	public static ArrayList<HospitalDao> getDataHospital(String Kota, int offset) {
		// Only rows with positive status and is_active are returned, sorted by name, ten at a time
		// from offset; offset 20 yields rows 21 to 30.
		String SQL = "select * from hospital where  kota=?"
				+ " AND status > 0 AND is_active > 0 ORDER BY  `name` ASC LIMIT " + offset
				+ ",10";
		ArrayList<HospitalDao> list;
		try {
			list = new ArrayList<HospitalDao>();
			Cursor cursor = readableDataBase.rawQuery(SQL, new String[] { String.valueOf(Kota) });
			while (cursor.moveToNext()) {
				// Columns are read by position, so reordering the table's columns shifts values
				// between fields; distance is fixed to "0" and menu_image to empty.
				HospitalDao r = new HospitalDao(cursor.getString(1),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6),
						cursor.getString(7), cursor.getString(11),
						cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15),
						cursor.getString(16), cursor.getString(9), "",
						cursor.getString(29), cursor.getString(28), "0",
						cursor.getFloat(32), cursor.getString(2),
						cursor.getString(27), cursor.getString(31),
						cursor.getString(34), cursor.getInt(33),
						cursor.getInt(18), cursor.getInt(0));
				list.add(r);
			}
			cursor.close();
			return list;
		} catch (SQLException e) {
			list = null;
		}

		return list;
	}

	public static String getLastModifiedDate() {
		String lastModified;
		try {
			// MAX on an empty table yields one NULL row, so the result is null in that case; the
			// empty string comes only from a thrown SQLException.
			String SQL = "SELECT MAX(  `modify_time` ) AS MaxModified FROM hospital";
			Cursor cursor = readableDataBase.rawQuery(SQL, null);
			cursor.moveToFirst();
			lastModified = cursor.getString(0);
			cursor.close();
		} catch (SQLException e) {
			lastModified = "";
		}

		return lastModified;
	}

}
