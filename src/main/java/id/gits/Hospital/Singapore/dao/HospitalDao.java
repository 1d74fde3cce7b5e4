/*
 * Immutable hospital record that DBManager both writes into the local hospital table and rebuilds
 * from query rows. All values come in through one 25-argument constructor whose order differs from
 * the field order. A few getters reshape what is stored: image paths get their spaces encoded, an
 * about of "0" reads as null, and the city id and info are fixed rather than taken from arguments.
 */
package id.gits.Hospital.Singapore.dao;

public class HospitalDao {

	final String id;

	final String name;

	final String address;

	final String contact;

	final String links;

	final String about;

	final String info;

	final String lastvisit;

	final String lat;

	final String lng;

	final String currency;

	final String minprice;

	final String maxprice;

	final String facility;

	final String image;

	final String menu_image;

	final String add_time;

	final String user_added;

	final int is_active;

	final int review_count;

	final float rating;

	final String distance;

	final int status;

	final String alias;

	final String modify_time;

	final String nama_kota;

	final String id_kota;

	public String getId_kota() {
		return id_kota;
	}

	/**
	 * Arguments are matched only by position and most are Strings, so swapping two of them still
	 * compiles; DBManager.getDataHospital relies on this exact order when it maps cursor columns.
	 */
	public HospitalDao(String id, String name, String address, String contact,
			String links, String about, String lat, String lng,
			String currency, String minprice, String maxprice, String facility,
			String image, String menu_image, String add_time,
			String user_added, String distance, float rating,
			String alias, String lastvisit, String modify_time,
			String nama_kota, int review_count, int status,
			int is_active) {
		this.lastvisit =lastvisit;
		this.nama_kota =nama_kota;
		this.id = id;
		// every hospital is stored under the fixed city id 6
		this.id_kota ="6";
		this.modify_time = modify_time;
		this.alias = alias;
		this.rating = rating;
		this.is_active = is_active;
		this.name = name;
		this.address = address;
		this.contact = contact;
		this.links = links;
		this.about = about;
		// No parameter feeds info, so getInfo always returns the empty string.
		this.info = "";
		this.lat = lat;
		this.lng = lng;
		this.currency = currency;
		this.minprice = minprice;
		this.maxprice = maxprice;
		this.facility = facility;
		this.image = image;
		this.add_time = add_time;
		this.user_added = user_added;
		this.distance = distance;
		this.review_count = review_count;
		this.status = status;
		this.menu_image = menu_image;
	}

	public String getMenu_image() {
		// Replaces each space with %20 so the path can be used in a URL, e.g. "front desk.png"
		// becomes "front%20desk.png"; null passes through unchanged.
		return menu_image != null ? menu_image.replace(" ", "%20") : menu_image;
	}

	public String getAlias() {
		return alias;
	}

	public String getNama_kota() {
		return nama_kota;
	}

	public String getLastvisit() {
		return lastvisit;
	}

	public String getModify_time() {
		return modify_time;
	}

	public String getCurrency() {
		return currency;
	}

	public int getReview_count() {
		return review_count;
	}

	/**
	 * Returns the rating field, which DBManager stores in the rating_count column.
	 */
	public float getRating_count() {
		return rating;
	}

	public String getDistance() {
		return distance;
	}

	public String getImage() {
		return image != null ? image.replace(" ", "%20") : image;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getContact() {
		return contact;
	}

	public String getLinks() {
		return links;
	}

	public String getAbout() {
		// A stored about of "0" is treated as no text and returned as null; any other value,
		// including null, is returned as is.
		return "0".equals(about) ? null : about;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getMinprice() {
		return minprice;
	}

	public String getMaxprice() {
		return maxprice;
	}

	public String getFacility() {
		return facility;
	}

	public String getAdd_time() {
		return add_time;
	}

	public String getUser_added() {
		return user_added;
	}

	public int getStatus() {
		return status;
	}

	public int getIsActive() {
		return is_active;
	}

	public String getInfo() {
		return info;
	}

}
