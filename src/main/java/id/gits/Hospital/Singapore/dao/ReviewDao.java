/*
 * Review record for a hospital, holding author, text, rating and check-in values as Strings plus a
 * comment count and an optional nested HospitalDao. With no constructor or setters, its
 * package-private fields are set only from this package or by reflection.
 */
package id.gits.Hospital.Singapore.dao;

public class ReviewDao {

	String id;

	String user_id;

	String hospital_id;

	String parent;

	String comment;

	String add_time;

	String image;

	String rating;

	String is_checkin;

	String user_realname;

	String user_login;

	String hospital_name;

	String distance;

	int count_comment;

	HospitalDao hospital;

	public HospitalDao getHospital() {
		return hospital;
	}

	public int getCount_comment() {
		return count_comment;
	}

	public String getDistance() {
		return distance;
	}

	public String getId() {
		return id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getHospital_id() {
		return hospital_id;
	}

	public String getParent() {
		return parent;
	}

	public String getComment() {
		return comment;
	}

	public String getAdd_time() {
		return add_time;
	}

	/**
	 * Unlike the image getters of HospitalDao and MenuDao, returns the path without encoding
	 * spaces.
	 */
	public String getImage() {
		return image;
	}

	public String getRating() {
		return rating;
	}

	public String getIs_checkin() {
		return is_checkin;
	}

	public String getUser_realname() {
		return user_realname;
	}

	public String getUser_login() {
		return user_login;
	}

	public String getHospital_name() {
		return hospital_name;
	}
}
