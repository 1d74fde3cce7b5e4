package id.gits.Hospital.Singapore.apis;

import android.content.Context;

/**
 * hospital/search: the hospitals whose name or address holds a keyword, nearest first, not paged.
 */
public class HospitalSearchApi extends HospitalListApi {

	public HospitalSearchApi(Context ctx, HospitalListApi.ApiResultListener listener) {
		super(ctx, listener);
	}

	public void callApi(String lat, String lng, String keyword) {
		get("hospital/search", "lat", lat, "lng", lng, "keyword", keyword);
	}
}
