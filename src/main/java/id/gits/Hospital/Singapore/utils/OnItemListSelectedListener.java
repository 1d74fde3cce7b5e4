package id.gits.Hospital.Singapore.utils;

import id.gits.Hospital.Singapore.dao.HospitalDao;

/**
 * Told which hospital the user picked in a list.
 */
public interface OnItemListSelectedListener {
	public void onItemListSelected(HospitalDao resto);
}
