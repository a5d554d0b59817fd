// Stand-in for the IBM MQ client and its queue manager (see README): it talks over TCP to the
// message-centre stand-in (com.galnera.center.MessageCenter), which holds the queues.
// Each request: op ('P' put, 'D' depth, 'G' get), queue name, for P the message;
// each answer an int (depth, or for G the length, -1 for none, then the message).
package com.ibm.mq;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class MQQueueManager {

	private Socket s;
	private DataInputStream in;
	private DataOutputStream out;
	private boolean connected;

	/**
	 * The name is ignored; MQ connects to the queue manager so named.
	 */
	public MQQueueManager(String queueManagerName) throws MQException
	{
		try {
			s=new Socket(MQEnvironment.hostname, MQEnvironment.port);
			in=new DataInputStream(s.getInputStream());
			out=new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			connected=true;
		} catch (IOException e) {
			throw new MQException(2, 2059, this);
		}
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException
	{
		return new MQQueue(this, queueName);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void disconnect() throws MQException
	{
		connected=false;
		try {
			s.close();
		} catch (IOException e) {
			throw new MQException(2, 2009, this);
		}
	}

	// one connection serves several threads
	synchronized int call(char op, String queueName, MQMessage msg) throws MQException
	{
		try {
			out.writeChar(op);
			out.writeUTF(queueName);
			if (op=='P')
			{
				out.writeInt(msg.data.length);
				out.write(msg.data);
			}
			out.flush();
			int n=in.readInt();
			if (op=='G'&&n>=0)
			{
				byte[] b=new byte[n];
				in.readFully(b);
				msg.setData(b);
			}
			return n;
		} catch (IOException e) {
			connected=false;
			throw new MQException(2, 2009, this);
		}
	}
}
