/*
 * Carries one message: source and destination terminal ids and a raw byte payload. The copy
 * constructor shares the content array with the original, so changing those bytes changes both.
 */
package com.galnera.agent;

public class Message {

	private String soucrce;
	private String destination;
	private byte[] content;

	public Message()
	{
	}

	public Message(Message m)
	{
		this.soucrce=m.getSoucrce();
		this.destination=m.getDestination();
		this.content=m.getContent();
	}

	public String getSoucrce()
	{
		return soucrce;
	}
	public void setSoucrce(String soucrce)
	{
		this.soucrce=soucrce;
	}
	public String getDestination()
	{
		return destination;
	}
	public void setDestination(String destination)
	{
		this.destination=destination;
	}
	public byte[] getContent()
	{
		return content;
	}
	public void setContent(byte[] content)
	{
		this.content=content;
	}
}
