package id.gits.Hospital.Singapore.dao;

/**
 * The envelope of every answer of the web service: status "success" or "failed", and a message
 * that says why a call was refused.
 */
public class BaseApiDao {

	String status;

	String message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
