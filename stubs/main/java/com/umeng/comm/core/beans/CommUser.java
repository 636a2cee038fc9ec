/** Stand-in for the Umeng community user: only the user name rules the app names. */
package com.umeng.comm.core.beans;

public class CommUser {
	public enum USERNAME_RULE {
		NO_RESTRICT
	}

	public enum USERNAME_LEN_RULE {
		NO_RESTRICT
	}
}
