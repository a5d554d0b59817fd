// Stand-in for the IBM MQ client (see README): only what Agent and MqManager call.
package com.ibm.mq;

public class MQGetMessageOptions {
	public int options;
	public int waitInterval;
}
