/*
 * Id and url pair; private fields with no setters, so only reflection fills them.
 */
package id.gits.Hospital.Singapore.dao;

public class WebHospitalDetailDao {
	private String id;

	private String url;

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
}
