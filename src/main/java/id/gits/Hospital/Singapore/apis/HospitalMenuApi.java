/*
 * GETs hospital/menu for one hospital id and passes the decoded list of MenuDao to onApiResultOk;
 * a null id drops the parameter from the query.
 */
package id.gits.Hospital.Singapore.apis;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import id.gits.Hospital.Singapore.dao.MenuDao;

import java.util.List;

/**
 * hospital/menu: the menu pictures of one hospital.
 */
public class HospitalMenuApi extends BaseApi<List<MenuDao>> {

	public interface ApiResultListener extends BaseApi.Listener {
		public void onApiResultOk(List<MenuDao> menus);
	}

	private final ApiResultListener listener;

	public HospitalMenuApi(Context ctx, ApiResultListener listener) {
		// The TypeToken keeps the element type, so each item is decoded as a MenuDao.
		super(ctx, listener, new TypeToken<List<MenuDao>>() {}.getType());
		this.listener = listener;
	}

	public void callApi(String hospitalId) {
		get("hospital/menu", "hospital_id", hospitalId);
	}

	@Override
	protected void onResult(List<MenuDao> menus) {
		listener.onApiResultOk(menus);
	}
}
