// Stand-in for the message centre (the communication server, see README): it listens on a loopback port
// for the IBM MQ stand-in, holds the named queues in memory, answers Agent's commands on LMANAGER
// on queue L0 and hands the messages on LAPPLICATION to the input queue of their destination's application.
package com.galnera.center;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MessageCenter extends Thread {

	private ServerSocket ss;
	private Map<String, LinkedList<byte[]>> queues=new HashMap<String, LinkedList<byte[]>>();
	// appid -> clientid -> <client id name key/>
	private Map<String, Map<String, Element>> apps=new LinkedHashMap<String, Map<String, Element>>();

	public MessageCenter(int port) throws IOException
	{
		ss=new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return ss.getLocalPort();
	}

	public static void main(String[] args) throws IOException
	{
		MessageCenter mc=new MessageCenter(Integer.parseInt(args[0]));
		mc.start();
		System.out.println("message centre listening on "+mc.ss.getInetAddress().getHostAddress()+":"+mc.getPort());
	}

	public void run()
	{
		while (true)
		{
			try {
				final Socket s=ss.accept();
				new Thread() {
					public void run()
					{
						serve(s);
					}
				}.start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private void serve(Socket s)
	{
		try {
			DataInputStream in=new DataInputStream(s.getInputStream());
			DataOutputStream out=new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true)
			{
				char op=in.readChar();
				String qname=in.readUTF();
				byte[] data=null;
				if (op=='P')
				{
					data=new byte[in.readInt()];
					in.readFully(data);
				}
				synchronized (this)
				{
					if (op=='P')
					{
						put(qname, data);
						out.writeInt(0);
					}
					else if (op=='D')
						out.writeInt(queue(qname).size());
					else
					{
						data=queue(qname).poll();
						out.writeInt(data==null?-1:data.length);
						if (data!=null)
							out.write(data);
					}
				}
				out.flush();
			}
		} catch (EOFException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private LinkedList<byte[]> queue(String qname)
	{
		if (!queues.containsKey(qname))
			queues.put(qname, new LinkedList<byte[]>());
		return queues.get(qname);
	}

	private void put(String qname, byte[] data) throws Exception
	{
		if ("LMANAGER".equals(qname))
			queue("L0").add(answer(new SAXReader().read(new ByteArrayInputStream(data)).getRootElement()).asXML().getBytes("UTF-8"));
		else if ("LAPPLICATION".equals(qname))
		{
			// starts with the destination id's length and the id, <appid>*<clientname>
			ByteBuffer bb=ByteBuffer.wrap(data);
			byte[] des=new byte[bb.getInt()];
			bb.get(des);
			String id=new String(des);
			String node=node(id.substring(0, id.indexOf("*")));
			queue("L"+node.split("\\.").length+"_"+node).add(data);
		}
		else
			queue(qname).add(data);
	}

	private Document answer(Element cmd)
	{
		String type=cmd.elementText("commandtype");
		String appid=cmd.elementText("getappweb".equals(type)?"id":"webid");
		if (!apps.containsKey(appid))
			apps.put(appid, new LinkedHashMap<String, Element>());
		Map<String, Element> clients=apps.get(appid);
		Document doc=DocumentHelper.createDocument();
		Element root=doc.addElement("command");
		if ("regclient".equals(type))
		{
			String name=cmd.elementText("clientname");
			String key=cmd.elementText("key");
			String id=appid+"*"+name;
			Element c=DocumentHelper.createElement("client");
			c.addAttribute("id", id);
			c.addAttribute("name", name);
			c.addAttribute("key", key);
			clients.put(id, c);
			root.addElement("commandtype").setText("resofregclient");
			root.addElement("webid").setText(appid);
			root.addElement("clientname").setText(name);
			root.addElement("key").setText(key);
			root.addElement("clientid").setText(id);
		}
		else if ("removeclient".equals(type))
		{
			root.addElement("commandtype").setText("resofremoveclient");
			root.addElement("result").setText(clients.remove(cmd.elementText("clientid"))!=null?"successed":"failed");
		}
		else if ("getappweb".equals(type))
		{
			root.setName("web");
			for (String id : apps.keySet())
			{
				Element app=root.addElement("app");
				app.addAttribute("id", id);
				app.addAttribute("name", id.substring(0, id.indexOf("at")));
				Element children=null;
				for (String other : apps.keySet())
				{
					if (node(other).equals(up(node(id)))&&app.element("parent")==null)
						app.addElement("parent").setText(other);
					if (node(id).equals(up(node(other))))
					{
						if (children==null)
							children=app.addElement("children");
						children.addElement("child").setText(other);
					}
				}
				Element cl=app.addElement("clients");
				for (Element c : apps.get(id).values())
					cl.add(c.createCopy());
			}
		}
		return doc;
	}

	// the node after "at": 1.2 for payat1.2
	private static String node(String appid)
	{
		return appid.substring(appid.indexOf("at")+2);
	}

	// the node above: 1 for 1.2
	private static String up(String node)
	{
		int i=node.lastIndexOf('.');
		return i<0?null:node.substring(0, i);
	}
}
