/*
 * City record pairing a numeric id with its name; the no-argument constructor gives id 0 named
 * "unknown".
 */
package id.gits.Hospital.Singapore.dao;

public class KotaDao {

	final int id;

	final String nama_kota;

	public KotaDao() {
		this.id = 0;
		this.nama_kota = "unknown";
	}

	public KotaDao(int id, String nama_kota) {
		this.id = id;
		this.nama_kota = nama_kota;
	}

	public int getId() {
		return id;
	}

	public String getNamaKota() {
		return nama_kota;
	}
}
