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
import id.gits.Hospital.Singapore.utils.Utils;

import java.util.List;

/**
 * The hospitals of one city, each with its name and picture, for the Browse tab's horizontal row.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	final List<HospitalDao> hospitals;
	final FragmentActivity activity;

	/** kotaId is the city the hospitals are in; they come already chosen. */
	public HorizontalListViewAdapter(List<HospitalDao> hospitals, FragmentActivity activity, String kotaId) {
		this.hospitals = hospitals;
		this.activity = activity;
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
		((TextView) v.findViewById(R.id.resto_name)).setText(hospital.getName());
		ImageView image = (ImageView) v.findViewById(R.id.resto_image);
		image.setImageDrawable(null);
		if (hospital.getImage() != null && !hospital.getImage().equals(""))
			ImageLoader.getInstance().displayImage(Utils.getImageRestoPath(hospital.getId(), hospital.getImage()), image);
		return v;
	}
}
