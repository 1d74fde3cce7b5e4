/*
 * Menu image record with package-private fields and no constructor or setters, so values reach it
 * only from code in this package or by reflection.
 */
package id.gits.Hospital.Singapore.dao;

public class MenuDao {

	String id;

	String user_id;

	String hospital_id;

	String resized;

	String image;

	String name;

	String caption;

	String status;

	String like_count;

	public String getId() {
		return id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getResto_id() {
		return hospital_id;
	}

	/**
	 * Spaces become %20, e.g. "set lunch.jpg" becomes "set%20lunch.jpg"; null stays null.
	 */
	public String getImage() {
		return image != null ? image.replace(" ", "%20") : image;
	}

	public String getResized() {
		return resized;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getStatus() {
		return status;
	}

	public String getLike_count() {
		return like_count;
	}
}
