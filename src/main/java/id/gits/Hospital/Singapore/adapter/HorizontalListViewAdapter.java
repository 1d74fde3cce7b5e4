package id.gits.Hospital.Singapore.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import id.gits.Hospital.Singapore.R;
import id.gits.Hospital.Singapore.dao.HospitalDao;
import id.gits.Hospital.Singapore.database.DBManager;
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.List;

/**
 * The hospitals of one city, each with its name and picture, for the Browse tab's horizontal row.
 * When the row shows its last hospital, the city's next 10 are appended to the list it was given,
 * until a read brings fewer than 10.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	final List<HospitalDao> hospitals;
	final FragmentActivity activity;
	final String kotaId;
	boolean more;

	/** kotaId is the city the hospitals are in; hospitals holds its reads so far, 10 each but the last. */
	public HorizontalListViewAdapter(List<HospitalDao> hospitals, FragmentActivity activity, String kotaId) {
		this.hospitals = hospitals;
		this.activity = activity;
		this.kotaId = kotaId;
		more = hospitals.size() % 10 == 0;
	}

	@Override
	public int getCount() {
		return hospitals.size();
	}

	@Override
	public Object getItem(int position) {
		return hospitals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = activity.getLayoutInflater().inflate(R.layout.row_horizontal, parent, false);
		HospitalDao hospital = hospitals.get(position);
		if (more && position == hospitals.size() - 1) {
			List<HospitalDao> next = DBManager.getDataHospital(kotaId, hospitals.size());
			more = next.size() == 10;
			hospitals.addAll(next);
			notifyDataSetChanged();
		}
		((TextView) v.findViewById(R.id.resto_name)).setText(hospital.getName());
		ImageView image = (ImageView) v.findViewById(R.id.resto_image);
		image.setImageDrawable(null);
		if (hospital.getImage() != null && !hospital.getImage().equals(""))
			ImageLoader.getInstance().displayImage(Utils.getImageRestoPath(hospital.getId(), hospital.getImage()), image);
		return v;
	}
}
