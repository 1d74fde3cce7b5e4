package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.HospitalDao;

import java.util.List;

/**
 * hospital/search: the hospitals whose name or address holds a keyword, nearest first, not paged.
 */
public class HospitalSearchApi extends BaseApi<List<HospitalDao>> {

	private final HospitalListApi.ApiResultListener listener;

	public HospitalSearchApi(Context ctx, HospitalListApi.ApiResultListener listener) {
		super(ctx, listener, new TypeToken<List<HospitalDao>>() {}.getType());
		this.listener = listener;
	}

	public void callApi(String lat, String lng, String keyword) {
		get("hospital/search", "lat", lat, "lng", lng, "keyword", keyword);
	}

	@Override
	protected void onResult(List<HospitalDao> hospitals) {
		listener.onApiResultOk(hospitals);
	}
}
