/*
 * Base class for caller-written terminal handlers. It keeps only a name and a key, which
 * subclasses read, for example to find their Agent.
 */
package com.galnera.agent;

/**
 * 消息处理器：由调用者实现。
 * Agent.loadListeners 按类名用无参构造重建，再调用 setName、setKey、init。
 */
public abstract class MsgListener {

	private String name;
	private String key;

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name=name;
	}
	public String getKey()
	{
		return key;
	}
	public void setKey(String key)
	{
		this.key=key;
	}

	public abstract void init();

	//该消息终端有新消息，用 Agent.getMessage 取出
	public abstract void newMsgNotify(Client c);
}
