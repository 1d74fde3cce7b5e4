/*
 * Builds a list of hospitals grouped by city. callData stores the parent fragment and runs
 * GetData, which works on a background thread in three steps. It fetches the city list, then
 * fetches hospital changes since the last stored modification date and applies them to the local
 * database, then reads each city's hospitals back from that database. onPostExecute passes the
 * groups, the cities, the refresh menu item and the parent fragment to VerticalListAdapter. Each
 * network step catches and prints its own errors, so a failure in one step does not stop the next.
 */
package id.gits.Hospital.Singapore;

import android.content.Context;
import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.gson.Gson;

import id.gits.Hospital.Singapore.dao.BaseApiDao;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.dao.KotaDao;
import id.gits.Hospital.Singapore.database.DBManager;
import id.gits.Hospital.Singapore.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseListFragment extends SherlockListFragment{
	
	// menu item
	private MenuItem refreshMenuItem;
	
	private BrowseFragment fragment;
	
	private final String CACHE_FILE = "CacheKota.txt";
	
	/**
	 * The fragment must be attached, because getActivity() supplies the context for the task and
	 * for the database.
	 */
	public void callData(BrowseFragment fragment) {
		this.fragment = fragment;
		new GetData(getActivity()).execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
		// Get the refresh menu item
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
	}

	private class GetData extends AsyncTask<Void, ArrayList<HospitalDao>, ArrayList<ArrayList<HospitalDao>>>{
		
		AQuery aq;
		/**
		 * Filled on the background thread and read again in onPostExecute. City i here lines up
		 * with group i of the result.
		 */
		final ArrayList<KotaDao> kota = new ArrayList<KotaDao>();
		
		public GetData(Context ctx){
			aq = new AQuery(ctx);
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the database is set up before doInBackground
			// reads or writes it.
			DBManager.initDB(getActivity());
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<ArrayList<HospitalDao>> doInBackground(Void... params) {
			try{
				final String jSONRaw;
				AjaxCallback<String> callback = new AjaxCallback<String>();

				// 60 * 60 * 1000 = 3,600,000 ms, so AQuery may answer from a cached response up to
				// one hour old.
				callback.url(Constants.API_URL + "hospital/kota")
						.type(String.class)
						.expire(60 * 60 * 1000);

				aq.ajaxCancel(); // cancel previous call
				// sync blocks this background thread until the callback holds the response.
				aq.sync(callback);
				// Parse the received city list
				jSONRaw = callback.getResult();
				// A failed or empty response gives a null or malformed string; the exception is
				// caught and the city list stays empty, so no groups are shown.
				JSONArray Jarray = new JSONArray(jSONRaw);
				for (int i = 0, b = Jarray.length(); i < b; i++) {
					JSONObject Jobj = Jarray.getJSONObject(i);
					kota.add(new KotaDao(Jobj.getInt("id_kota"), Jobj.getString("nama_kota")));
				}

				
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				// get last date Modif here
				String LastDate = DBManager.getLastModifiedDate().replace(" ",
						"%20");
				//mulai baru lagi untuk take data update
				final String jSONRaw;
				AjaxCallback<String> callback = new AjaxCallback<String>();
				// 60 * 30 * 1000 = 1,800,000 ms, so this response may be cached for up to thirty
				// minutes.
				callback.url(Constants.API_URL + "hospital/update?date="+LastDate)
						.type(String.class).expire(60 * 30 * 1000);
				aq.ajaxCancel();
				aq.sync(callback);
				// Save the received data to db
				jSONRaw = callback.getResult();
				Gson gson = new Gson();
				ApiDao data = gson.fromJson(jSONRaw, ApiDao.class);
				// Rows are applied only when the status is "success". An isActive of 1 or 2
				// inserts the row, -1 deletes it, and any other value leaves the database
				// unchanged.
				if (data.getStatus().equals("success")) {
					for (int i = 0, b = data.getResult().size(); i < b; i++) {
						HospitalDao dataResto = data.getResult().get(i);
						if (dataResto.getIsActive() == 1) {
							DBManager.insertData(dataResto);
						} else if (dataResto.getIsActive() == -1) {
							DBManager.DeleteData(dataResto);
						} else if (dataResto.getIsActive() == 2) {
							DBManager.insertData(dataResto);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// One group per city, in city order. If the city list is empty, the result is empty
			// even when the database has hospitals.
			ArrayList<ArrayList<HospitalDao>> data = new ArrayList<ArrayList<HospitalDao>>();
			
			for (int i=0,b=kota.size();i<b;i++){
				data.add(DBManager.getDataHospital(kota.get(i).getId()+"", 0));
			}
			return data;
		}
		protected void onPostExecute(ArrayList<ArrayList<HospitalDao>> result) {
			setListAdapter(new VerticalListAdapter(refreshMenuItem,result, getActivity(), kota, fragment));
			super.onPostExecute(result);
		};
		
	}
	
	/**
	 * Model ApiDao
	 * 
	 */
	private class ApiDao extends BaseApiDao {
		/**
		 * Gson fills this from the response's "result" field.
		 */
		private List<HospitalDao> result;

		public List<HospitalDao> getResult() {
			return result;
		}
	}

}
