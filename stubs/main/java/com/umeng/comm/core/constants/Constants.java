/** Stand-in for the Umeng community constants: the topic tag the app clears. */
package com.umeng.comm.core.constants;

public class Constants {
	public static String TOPIC_GAT = "";
}
