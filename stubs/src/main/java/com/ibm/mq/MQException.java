// Stand-in for the IBM MQ client (see README): only what Agent and MqManager call.
package com.ibm.mq;

public class MQException extends Exception {

	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source)
	{
		super("MQ completion code "+completionCode+", reason "+reasonCode);
		this.completionCode=completionCode;
		this.reasonCode=reasonCode;
	}
}
