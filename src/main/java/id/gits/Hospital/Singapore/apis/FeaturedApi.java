/*
 * GETs hospital/featured for a position and splits the result object into its two lists for
 * onApiResultOk. A null lat or lng is left out of the query by BaseApi.get.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import id.gits.Hospital.Singapore.dao.HospitalDao;

import java.util.List;

/**
 * hospital/featured: the hospitals marked featured, nearest first, and the best rated others.
 */
public class FeaturedApi extends BaseApi<FeaturedApi.Featured> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(List<HospitalDao> featured1, List<HospitalDao> featured2);
	}

	/**
	 * The shape Gson fills from the answer's result; a list absent from the JSON stays null and is
	 * passed on as null.
	 */
	static class Featured {
		List<HospitalDao> featured1;
		List<HospitalDao> featured2;
	}

	private final ApiResultListener listener;

	public FeaturedApi(Context ctx, ApiResultListener listener) {
		super(ctx, listener, Featured.class);
		this.listener = listener;
	}

	public void callApi(String lat, String lng) {
		get("hospital/featured", "lat", lat, "lng", lng);
	}

	@Override
	protected void onResult(Featured featured) {
		listener.onApiResultOk(featured.featured1, featured.featured2);
	}
}
