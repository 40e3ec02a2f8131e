/*
 * Holds the host app's user for the session upsert. It has setters but no getters, and Gson writes
 * the private fields into the body, leaving out any that stay null.
 */
package sylefen.android.classes;

/**
 * The host app's user, sent with the session upsert.
 */
public class ExternalProfile {

	private String providerId;
	private String email;
	private String name;
	private String userId;
	private String userName;

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
