/*
 * Builds one page of the menu pager. The name and caption come from the MenuDao given at
 * construction. The shared ImageLoader fetches the picture from the path Utils builds out of the
 * menu's resto id and image name, and it fades in only the first time it is shown in the app.
 */
package id.gits.Hospital.Singapore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import id.gits.Hospital.Singapore.dao.MenuDao;
import id.gits.Hospital.Singapore.utils.Utils;

/**
 * One page of the hospital detail's menu pager: the menu picture with its name and caption.
 */
public class MenuFragment extends Fragment {

	/**
	 * Kept so that onCreateView can fill the page again each time the fragment's view is rebuilt.
	 */
	private final MenuDao menu;

	public MenuFragment(MenuDao menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_menu, container, false);
		((TextView) v.findViewById(R.id.menu_name)).setText(menu.getName());
		((TextView) v.findViewById(R.id.menu_caption)).setText(menu.getCaption());
		// The listener's set of shown URIs is static, so a new listener for each page still fades
		// each picture only once.
		ImageLoader.getInstance().displayImage(
				Utils.getImageMenuRestoPath(menu.getResto_id(), menu.getImage()),
				(ImageView) v.findViewById(R.id.menu_image),
				new GITSApplication.AnimateFirstDisplayListener());
		return v;
	}
}
