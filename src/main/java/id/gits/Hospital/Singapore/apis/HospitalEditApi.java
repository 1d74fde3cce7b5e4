/*
 * Reuses HospitalAddApi's form and result handling but sends to hospital/edit, with an id field in
 * the place of the name. The listener type only narrows the parent's, so onResult still delivers
 * the edited HospitalDao.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * hospital/edit: changes a hospital's fields but its name.
 */
public class HospitalEditApi extends HospitalAddApi {

	public interface ApiResultListener extends HospitalAddApi.ApiResultListener {
	}

	public HospitalEditApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener);
	}

	/**
	 * The first parameter here is the hospital id, although it sits where the add call takes the
	 * name.
	 */
	@Override
	public void callApi(String id, String address, String phone, String website, String about,
			String lat, String lng, String currency, String minPrice, String maxPrice,
			List<String> facilities, String userId, File image) {
		send("hospital/edit", "id", id, address, phone, website, about, lat, lng, currency,
				minPrice, maxPrice, facilities, userId, image);
	}
}
