// Stand-in for the IBM MQ client (see README): only what Agent and MqManager call.
package com.ibm.mq;

public class MQQueue {

	private MQQueueManager manager;
	private String name;
	private boolean open=true;

	MQQueue(MQQueueManager manager, String name)
	{
		this.manager=manager;
		this.name=name;
	}

	public int getCurrentDepth() throws MQException
	{
		return manager.call('D', name, null);
	}

	// waits up to waitInterval ms when options has MQGMO_WAIT (1); reason 2033: no message
	public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException
	{
		// Ignores messageId and correlationId; MQ's get matches on them.
		long end=System.currentTimeMillis()+((gmo.options&1)!=0?gmo.waitInterval:0);
		while (manager.call('G', name, msg)<0)
		{
			if (System.currentTimeMillis()>=end)
				throw new MQException(2, 2033, this);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
	}

	public void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException
	{
		manager.call('P', name, msg);
	}

	public void close() throws MQException
	{
		open=false;
	}

	public boolean isOpen()
	{
		return open;
	}
}
