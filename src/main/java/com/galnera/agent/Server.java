/*
 * Describes one application of the web: id, name, key, parent id, child ids and its terminals as
 * Clients. The tests expect a null parent at the top of the web and a null, not empty, child list
 * for an application without children.
 */
package com.galnera.agent;

import java.util.List;

public class Server {

	private String id;
	private String name;
	private String key;
	private String parentid;
	private List<String> childids;
	private List<Client> clients;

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
	public String getParentid()
	{
		return parentid;
	}
	public void setParentid(String parentid)
	{
		this.parentid=parentid;
	}
	public List<String> getChildids()
	{
		return childids;
	}
	public void setChildids(List<String> childids)
	{
		this.childids=childids;
	}
	public List<Client> getClients()
	{
		return clients;
	}
	public void setClients(List<Client> clients)
	{
		this.clients=clients;
	}
}
