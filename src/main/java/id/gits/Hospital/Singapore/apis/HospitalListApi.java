/*
 * GETs hospital/list for a position and a page and hands the decoded list to onApiResultOk.
 * HospitalSearchApi extends this class to reuse its listener and decoding for another path.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.HospitalDao;

import java.util.List;

/**
 * hospital/list: the active hospitals nearest to a position, a page of 10 at a time.
 */
public class HospitalListApi extends BaseApi<List<HospitalDao>> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(List<HospitalDao> hospitals);
	}

	private final ApiResultListener listener;

	public HospitalListApi(Context ctx, ApiResultListener listener) {
		// The anonymous TypeToken subclass keeps the List<HospitalDao> type argument, so Gson
		// builds HospitalDao items rather than plain maps.
		super(ctx, listener, new TypeToken<List<HospitalDao>>() {}.getType());
		this.listener = listener;
	}

	/** page counts from 1. */
	public void callApi(String lat, String lng, int page) {
		get("hospital/list", "lat", lat, "lng", lng, "page", page);
	}

	@Override
	protected void onResult(List<HospitalDao> hospitals) {
		listener.onApiResultOk(hospitals);
	}
}
