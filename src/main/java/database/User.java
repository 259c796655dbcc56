/*
 * Holds one saved account row as read from DbAdapter, with a database row id, email, password,
 * login status and display-picture hash.
 */
package database;

public class User {

	private int id;
	private String email;
	private String password;
	private int loginStatus;
	private String sha1d;

	public User(int id, String email, String password, int loginStatus,
			String sha1d) {
		this.id = id;
		this.email = email;
		this.password = password;
		this.loginStatus = loginStatus;
		this.sha1d = sha1d;
	}

	public String getSha1d() {
		return sha1d;
	}

	public void setSha1d(String sha1d) {
		this.sha1d = sha1d;
	}

	/**
	 * Returns the email, not the row id. The row id comes from getDbId.
	 */
	public String getId() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	public int getDbId() {
		return id;
	}

	public void setDbId(int id) {
		this.id = id;
	}
}
