// Stand-in for the IBM MQ client (see README): only what Agent and MqManager call.
package com.ibm.mq;

import java.io.EOFException;
import java.util.Arrays;

public class MQMessage {

	public byte[] messageId;
	public byte[] correlationId;
	public int encoding;
	public int characterSet;

	byte[] data=new byte[0];
	private int pos;

	public void write(byte[] b, int off, int len)
	{
		int old=data.length;
		data=Arrays.copyOf(data, old+len);
		System.arraycopy(b, off, data, old, len);
	}

	public int getMessageLength()
	{
		return data.length;
	}

	public void readFully(byte[] b, int off, int len) throws EOFException
	{
		if (pos+len>data.length)
			throw new EOFException();
		System.arraycopy(data, pos, b, off, len);
		pos+=len;
	}

	public void resizeBuffer(int size)
	{
	}

	// each get replaces the data, which is then read from its start
	void setData(byte[] b)
	{
		data=b;
		pos=0;
	}
}
