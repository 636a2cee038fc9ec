/** Stand-in for ShareSDK's stored sign-in data of a platform (what Platform.getDb() returns). */
package cn.sharesdk.framework;

public class PlatformDb {
	private String[] user = new String[4];

	void setUser(String[] user) {
		this.user = user;
	}

	public String getUserId() {
		return user[0];
	}

	public String getUserName() {
		return user[1];
	}

	public String getUserIcon() {
		return user[2];
	}

	public String getUserGender() {
		return user[3];
	}
}
