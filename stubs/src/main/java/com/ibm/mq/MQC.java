// Stand-in for the IBM MQ client (see README): only what Agent and MqManager call.
package com.ibm.mq;

public interface MQC {
	byte[] MQMI_NONE=new byte[24];
	byte[] MQCI_NONE=new byte[24];
}
