package id.gits.Hospital.Singapore.apis;

import android.content.Context;
import android.text.TextUtils;

import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * hospital/add: suggests a new hospital; facilities go as one comma list of their codes.
 */
public class HospitalAddApi extends BaseApi<HospitalDao> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(HospitalDao hospital);
	}

	private final ApiResultListener listener;

	public HospitalAddApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, HospitalDao.class);
		this.listener = listener;
	}

	public void callApi(String name, String address, String phone, String website, String about,
			String lat, String lng, String currency, String minPrice, String maxPrice,
			List<String> facilities, String userId, File image) {
		send("hospital/add", "name", name, address, phone, website, about, lat, lng, currency,
				minPrice, maxPrice, facilities, userId, image);
	}

	/** Sends the form to path, led by the field key: the name of a new hospital, the id of one edited. */
	protected void send(String path, String key, String value, String address, String phone,
			String website, String about, String lat, String lng, String currency, String minPrice,
			String maxPrice, List<String> facilities, String userId, File image) {
		post(path, key, value, "address", address, "contact", phone, "links", website,
				"about", about, "lat", lat, "lng", lng, "currency", currency,
				"minprice", minPrice, "maxprice", maxPrice,
				"facility", TextUtils.join(",", facilities), "user_id", userId,
				"token", Utils.getLoggedToken(ctx), "image", image);
	}

	@Override
	protected void onResult(HospitalDao hospital) {
		listener.onApiResultOk(hospital);
	}
}
