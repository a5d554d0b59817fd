/*
 * Holds one terminal as the centre reports it: an id such as webat20.1*t, its name t, and a key.
 */
package com.galnera.agent;

public class Client {

	private String id;
	private String name;
	private String key;

	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id=id;
	}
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
}
