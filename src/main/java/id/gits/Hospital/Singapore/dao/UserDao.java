/*
 * User account record holding identity, contact, profile and social-link values, with getters
 * only. No constructor or setters exist, so fields are filled from this package or by reflection.
 * The Facebook and Twitter connection states are ints, not booleans.
 */
package id.gits.Hospital.Singapore.dao;

public class UserDao {

	/**
	 * An int here, while ReviewDao keeps user_id as a String, so matching a review to a user needs
	 * a conversion.
	 */
	int id;

	String login;

	String pass;

	String token;

	String email;

	String realname;

	int sex;

	String phone;

	String birthday;

	String url;

	String about;

	String platform;
	
	int is_fb_connect;
	
	int is_tw_connect;

	public int getIs_fb_connect() {
		return is_fb_connect;
	}

	public int getIs_tw_connect() {
		return is_tw_connect;
	}

	String facebook;

	String twitter;

	String registered;

	String lastvisit;

	int subscription;

	int status;

	public int getId() {
		return id;
	}

	public String getLogin() {
		return login;
	}

	public String getPass() {
		return pass;
	}

	public String getToken() {
		return token;
	}

	public String getEmail() {
		return email;
	}

	public String getRealname() {
		return realname;
	}

	public int getSex() {
		return sex;
	}

	public String getPhone() {
		return phone;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getUrl() {
		return url;
	}

	public String getAbout() {
		return about;
	}

	public String getPlatform() {
		return platform;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getRegistered() {
		return registered;
	}

	public String getLastvisit() {
		return lastvisit;
	}

	public int getSubscription() {
		return subscription;
	}

	public int getStatus() {
		return status;
	}
}
