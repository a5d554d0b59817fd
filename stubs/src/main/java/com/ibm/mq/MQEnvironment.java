// Stand-in for the IBM MQ client (see README): only what Agent and MqManager call.
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment {
	public static String hostname;
	public static String channel;
	public static int port;
	public static Hashtable<String, Object> properties=new Hashtable<String, Object>();
	public static int CCSID;
}
