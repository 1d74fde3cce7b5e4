/*
 * Wraps a list of city records and returns that same list object from getKota, with no copying or
 * checks.
 */
package id.gits.Hospital.Singapore.dao;

import java.util.ArrayList;

public class DaoGetKota {
    final ArrayList<KotaDao> kota;

    public DaoGetKota(ArrayList<KotaDao> kota) {
        this.kota = kota;
    }

    public ArrayList<KotaDao> getKota() {
        return kota;
    }
}
