/*
 * Connects one agent per application ID to a message queue manager and routes messages between
 * locally registered clients and the remote message centre. A static map holds the agents, and
 * initAgent replaces any earlier agent for the same ID. Each agent reloads its clients and their
 * listener classes from Listeners.xml, then starts a poller thread. The poller reads binary frames
 * from the agent's input queue, queues each one for the matching client and notifies that client's
 * listener. getWebInfo, registerTerminal and removeTerminal are request/reply calls guarded by a
 * static busy flag: each empties the queue named L0, sends an XML command through MqManager, waits
 * up to about five seconds for a reply and parses it. sendMessage delivers locally when the
 * destination is a local client and otherwise sends the message through MqManager.
 */
package com.galnera.agent;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.qtrmoon.common.Constant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instances come only from initAgent, because the constructor is private.
 */
public class Agent {

	/**
	 * Agents keyed by application ID. When initAgent replaces an entry, it sets the old agent's
	 * closed flag so that agent's poller thread leaves its loop and disconnects.
	 */
	private static Map<String,Agent> ag=new Hashtable<String,Agent>();
	/**
	 * Busy flag shared by every agent. getLock sets it and releaseLock clears it, so the
	 * request/reply methods of all agents run one at a time.
	 */
	private static Boolean isInUsed = false; 
	
	private String ip;
	private int port;
	private String appid;
	
	//消息处理器列表
	private Map<Client, MsgListener> listeners = new Hashtable<Client, MsgListener>();
	/**
	 * Pending inbound messages per client. Every method that adds or removes an entry in listeners
	 * does the same here, so both maps hold the same Client keys.
	 */
	private Map<Client, LinkedBlockingQueue<Message>> msglist = new Hashtable<Client, LinkedBlockingQueue<Message>>();
	/**
	 * Queue manager connection. accessQueueManager reopens it when it is null or disconnected, and
	 * the poller disconnects it once closed is set.
	 */
	private MQQueueManager mqr;
	/**
	 * Input queue read by the poller. accessQueue reopens it when it is null or not open.
	 */
	private MQQueue qInputQ;
	/**
	 * Volatile so the poller thread sees a closed flag set by initAgent on another thread.
	 */
	private volatile boolean closed;
	/**
	 * Static, so each constructor overwrites it, and every agent reads and writes the file path
	 * set most recently.
	 */
	private static String pro_file;
	
	/**
	 * The steps run in order: connect, load the saved listeners into both maps, then start the
	 * poller, so the poller already finds the restored clients when the first frame arrives.
	 */
	private Agent(String ip,int port,String appid) throws Exception
	{
		this.ip=ip;
		this.port=port;
		this.appid=appid;
		String path=Constant.getConstant("mqListener");
		// Turns encoded spaces in the configured directory back into spaces and appends the file
		// name with a backslash separator.
		pro_file = path.replaceAll("%20", " ")+"\\Listeners.xml";
		try {
			mqr = MqManager.accessMqManager(ip, port);
		} catch (MQException e) {
			e.printStackTrace();
			// The MQException is printed and replaced by a plain Exception that carries a readable
			// message for the caller.
			throw new Exception("通讯服务器设置错误或通讯服务器未启动!");
		}
		this.loadListeners();
		GetMsgAndCall gmc=new GetMsgAndCall();
		gmc.start();
	}
	public static  void initAgent(String ip,int port,String appid) throws Exception
	{
		if (ip==null||ip.length()<7)
			throw new Exception("服务器IP错误！");
		if (port<1024||port>65535)
			throw new Exception("服务器端口错误！");
		// split drops trailing empty parts, so "xatY" gives 2 parts and is accepted. "xat" gives 1
		// part and "datatx" gives ["d","","x"], so both are rejected.
		if (appid.split("at").length!=2)
			throw new Exception("应用ID错误！");
		// The old agent is removed and closed before the new one is built. If the constructor
		// throws, no agent stays registered under this ID.
		Agent old=ag.remove(appid);
		if (old!=null)
			old.closed=true;
		Agent a=new Agent(ip,port,appid);
		ag.put(appid, a);
	}
	
	/**
	 * Returns null until initAgent has succeeded for this ID.
	 */
	public static Agent getAgent(String appid)
	{
		return ag.get(appid);
	}
	
	/**
	 * Asks the message centre for the application's server tree. MQ, I/O and parse errors are
	 * printed and swallowed, so a failure or a timeout gives an empty list.
	 */
	public List<Server> getWebInfo()
	{
		List<Server> list=new ArrayList<Server>();
		MQQueue qRequestQ = null;
		int strLen = 0;
		getLock();
		try
		{
			qRequestQ = this.mqr.accessQueue("L0", 36);
			// Empties stale messages from the reply queue so that the next message read is the
			// answer to this request.
			while (qRequestQ.getCurrentDepth() > 0) {
				MQMessage retrievedMessage = new MQMessage();
				retrievedMessage.messageId = MQC.MQMI_NONE;
				retrievedMessage.correlationId = MQC.MQCI_NONE;
				retrievedMessage.encoding = 273;
				retrievedMessage.characterSet = 0;
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options = 65;
				gmo.waitInterval = 500;
				qRequestQ.get(retrievedMessage, gmo);
			}
			Document doc = newGetAppMsg();
			MqManager.sendSYSMsg(mqr, doc);
			int i=0;
			// i grows only after a sleep completes, so an interrupted sleep does not count. The
			// wait ends at the first reply or after ten 500 ms sleeps, about 5 seconds.
			while (qRequestQ.getCurrentDepth() < 1 &&i<10) {
				try {
					Thread.sleep(500L);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// If no reply arrived within the wait, the method falls through and returns the empty
			// list.
			if (qRequestQ.getCurrentDepth() > 0) {
				MQMessage retrievedMessage = new MQMessage();
				retrievedMessage.messageId = MQC.MQMI_NONE;
				retrievedMessage.correlationId = MQC.MQCI_NONE;
				retrievedMessage.encoding = 273;
				retrievedMessage.characterSet = 0;
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options = 1;
				gmo.waitInterval = 500;
				try {
					qRequestQ.get(retrievedMessage, gmo);
				} catch (MQException e) {
					// Only reason code 2079 is handled here. The method reads the message length,
					// enlarges the buffer to it and gets the message again; any other code is
					// rethrown to the outer catch.
					if (2079 != e.reasonCode) {
						throw e;
					}
					strLen = retrievedMessage.getMessageLength();
					retrievedMessage.resizeBuffer(strLen);
					qRequestQ.get(retrievedMessage, gmo);
				}
				strLen = retrievedMessage.getMessageLength();
				byte[] strData = new byte[strLen];
				retrievedMessage.readFully(strData, 0, strLen);
				InputStream is = new ByteArrayInputStream(strData);
				SAXReader saxReader = createSAXReader();
				Document d = saxReader.read(is);
				Element root = d.getRootElement();
				// Each child of the root becomes a Server built from its id, name and key
				// attributes. The optional parent, children and clients sections fill the parent
				// ID, the child ID texts and Client entries. A missing section leaves that field
				// unset.
				Iterator it = root.elementIterator();
				while(it.hasNext())
				{
					Element e=(Element)it.next();
					Server s=new Server();
					s.setId(e.attributeValue("id"));
					s.setName(e.attributeValue("name"));
					s.setKey(e.attributeValue("key"));
					if (e.element("parent")!=null)
						s.setParentid(e.element("parent").getText());
					if (e.element("children")!=null)
					{
						List<String> children= new ArrayList<String>();
						Iterator cit = e.element("children").elementIterator();
						while(cit.hasNext())
						{
							Element ce=(Element)cit.next();
							children.add(ce.getText());
						}
						s.setChildids(children);
					}
					if (e.element("clients")!=null)
					{
						List<Client> clients= new ArrayList<Client>();
						Iterator cit = e.element("clients").elementIterator();
						while(cit.hasNext())
						{
							Element ce=(Element)cit.next();
							Client c=new Client();
							c.setId(ce.attributeValue("id"));
							c.setName(ce.attributeValue("name"));
							c.setKey(ce.attributeValue("key"));
							clients.add(c);
						}
						s.setClients(clients);					
					}
					list.add(s);
				}
			}
			
		}catch (MQException e) 
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}finally
		{
			// Errors from closing the queue are printed. The lock is released after the close
			// attempt either way.
			try {
				if (qRequestQ != null)
					qRequestQ.close();
			} catch (MQException e) {
				e.printStackTrace();
			}
			releaseLock();
		}
		return list;
	}
	/**
	 * 注册消息终端。成功返回true，失败返回false
	 * 功能：
	 * 1、在消息中心发送创建消息终端的消息
	 * 2、创建消息集合到消息终端的关系
	 * 3、记录该消息终端的消息处理器
	 * @return 是否注册成功
	 * @throws Exception 
	 */
	public boolean registerTerminal(MsgListener ml) throws Exception
	{
		// id comes only from the reply. key starts as the listener's key and is replaced when the
		// reply carries a key element.
		String id=null,key=null;
		MQQueue qRequestQ = null;
		int strLen = 0;
		getLock();
		try
		{
			qRequestQ = this.mqr.accessQueue("L0", 36);
			while (qRequestQ.getCurrentDepth() > 0) {
				MQMessage retrievedMessage = new MQMessage();
				retrievedMessage.messageId = MQC.MQMI_NONE;
				retrievedMessage.correlationId = MQC.MQCI_NONE;
				retrievedMessage.encoding = 273;
				retrievedMessage.characterSet = 0;
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options = 65;
				gmo.waitInterval = 500;
				qRequestQ.get(retrievedMessage, gmo);
			}
			String clientname = ml.getName(); //消息处理器来确定名称 ， key
			// The name is checked after the queue has been emptied. The exception still passes
			// through finally, so the queue is closed and the lock released.
			if (clientname==null||clientname.length()<1)
				throw new Exception("客户端名称无效！");
			key=ml.getKey();
			Document doc = newRegClientMsg(clientname,key);
			MqManager.sendSYSMsg(mqr, doc);
			int i=0;
			while (qRequestQ.getCurrentDepth() < 1 && i<10) {
				try {
					Thread.sleep(500L);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Accepts the reply only if commandtype is resofregclient, webid and clientname echo
			// the request, and a clientid is present. For example, a reply that matches in every
			// field but lacks clientid gives false and stores nothing.
			if (qRequestQ.getCurrentDepth() > 0) {
				MQMessage retrievedMessage = new MQMessage();
				retrievedMessage.messageId = MQC.MQMI_NONE;
				retrievedMessage.correlationId = MQC.MQCI_NONE;
				retrievedMessage.encoding = 273;
				retrievedMessage.characterSet = 0;
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options = 65;
				gmo.waitInterval = 500;
				qRequestQ.get(retrievedMessage, gmo);
				strLen = retrievedMessage.getMessageLength();
				byte[] strData = new byte[strLen];
				retrievedMessage.readFully(strData, 0, strLen);
				InputStream is = new ByteArrayInputStream(strData);
				SAXReader saxReader = createSAXReader();
				Document d = saxReader.read(is);
				Element root = d.getRootElement();
				boolean seccessed=true;
				Element temp=root.element("commandtype");
				if(temp==null||!"resofregclient".equals(temp.getText()))
					seccessed=false;
				temp=root.element("webid");
				if(temp==null||!this.appid.equals(temp.getText()))
					seccessed=false;
				temp=root.element("clientname");
				if(temp==null||!clientname.equals(temp.getText()))
					seccessed=false;
				temp=root.element("clientid");
				if(temp==null)
					seccessed=false;
				else
					id=temp.getText();
				temp=root.element("key");
				if(temp!=null)
					key=temp.getText();
				if (seccessed)
				{	
					Client c=new Client();
					c.setId(id);
					c.setName(clientname);
					c.setKey(key);
					// The client is added to both maps and written to the file, so the next agent
					// built for this ID restores it through loadListeners.
					listeners.put(c, ml);
					msglist.put(c, new LinkedBlockingQueue<Message>());
					saveListener(c,ml);
					// Returning here still runs finally, which closes the queue and releases the
					// lock.
					return true;
				}
				
			}
		}catch (MQException e) 
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}finally
		{
			// An MQException from close is not caught here and leaves the method. The inner
			// finally still releases the lock first.
			try {
				if (qRequestQ != null)
					qRequestQ.close();
			} finally {
				releaseLock();
			}
		}
		return false;
	}
	
	/**
	 * 移除消息终端
	 * 功能：
	 * 1、删除消息终端的消息集合
	 * 2、移除该消息的消息处理器
	 * 3、消息中心删除该消息终端。
	 */
	public void removeTerminal(String termianlname) throws Exception
	{
		MQQueue qRequestQ = null;
		int strLen = 0;
		getLock();
		try
		{
			qRequestQ = this.mqr.accessQueue("L0", 36);
			while (qRequestQ.getCurrentDepth() > 0) {
				MQMessage retrievedMessage = new MQMessage();
				retrievedMessage.messageId = MQC.MQMI_NONE;
				retrievedMessage.correlationId = MQC.MQCI_NONE;
				retrievedMessage.encoding = 273;
				retrievedMessage.characterSet = 0;
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options = 65;
				gmo.waitInterval = 500;
				qRequestQ.get(retrievedMessage, gmo);
			}
			Client client=null;
			// Finds the first registered client whose name matches. An unknown name raises an
			// exception after the queue has been emptied.
			Iterator<Client> it=this.listeners.keySet().iterator();
			while(it.hasNext())
			{
				Client c=it.next();
				if (termianlname.equals(c.getName())){
					client=c;
					break;
				}
			}
			if(client==null)
				throw new Exception("客户端名称无效！");
			// The remove command identifies the client by the ID the server assigned at
			// registration, not by its name.
			Document doc = newRemoveClientMsg(client.getId());
			MqManager.sendSYSMsg(mqr, doc);
			int i=0;
			while (qRequestQ.getCurrentDepth() < 1 && i<10) {
				try {
					Thread.sleep(500L);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (qRequestQ.getCurrentDepth() > 0) {
				MQMessage retrievedMessage = new MQMessage();
				retrievedMessage.messageId = MQC.MQMI_NONE;
				retrievedMessage.correlationId = MQC.MQCI_NONE;
				retrievedMessage.encoding = 273;
				retrievedMessage.characterSet = 0;
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options = 65;
				gmo.waitInterval = 500;
				qRequestQ.get(retrievedMessage, gmo);
				strLen = retrievedMessage.getMessageLength();
				byte[] strData = new byte[strLen];
				retrievedMessage.readFully(strData, 0, strLen);
				InputStream is = new ByteArrayInputStream(strData);
				SAXReader saxReader = createSAXReader();
				Document d = saxReader.read(is);
				Element root = d.getRootElement();
				boolean seccessed=true;
				// Success fails only when commandtype or result is present with an unexpected
				// value. A reply with only commandtype resofremoveclient therefore counts as
				// success.
				Iterator it1 = root.elementIterator();
				while(it1.hasNext())
				{
					Element e=(Element)it1.next();
					if ("commandtype".equals(e.getName()))
					{
						if (!"resofremoveclient".equals(e.getText()))
							seccessed=false;
					}
					else if ("result".equals(e.getName()))
					{
						if (!"successed".equals(e.getText()))
							seccessed=false;
					}
				}
				// The client is removed locally and from the file only on success. Otherwise the
				// method returns normally with no local change.
				if(seccessed)
				{
					this.listeners.remove(client);
					this.msglist.remove(client);
					this.removeListener(client.getId());
				}
			}
		}catch (MQException e) 
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}finally
		{
			try {
				if (qRequestQ != null)
					qRequestQ.close();
			} finally {
				releaseLock();
			}
		}
		return ;
	}
	
	/**
	 * Linear scan over registered clients. It returns the ID of the first client with the given
	 * name, or null.
	 */
	public String getLocalTerminalId(String name)
	{
		Iterator<Client> it=listeners.keySet().iterator();
		while(it.hasNext())
		{
			Client c=it.next();
			if (c.getName().equals(name))
				return c.getId();
		}
		return null;
	}
	
	//提供接口 获取客户端的消息
	//非阻塞式获取，要求客户端自己采用单独的线程。
	public Message getMessage(String termianlname)
	{
		// Returns null both when no client has this name and when that client's queue is empty.
		Iterator<Client> it=this.msglist.keySet().iterator();
		while(it.hasNext())
		{
			Client c=it.next();
			if(termianlname.equals(c.getName()))
			{
				return this.msglist.get(c).poll();
			}
		}
		return null;
	}

	public void sendMessage(Message msge) throws Exception
	{
		// Works on a new Message built from the argument, so the queued or sent object is not the
		// caller's instance.
		Message m=new Message(msge);
		String src=m.getSoucrce();
		String des=m.getDestination();
		// Both IDs must pass checkClientId before any delivery is tried.
		if (!this.checkClientId(src))
			throw new Exception("消息源ID不正确");
		if (!this.checkClientId(des))
			throw new Exception("消息目的ID不正确");
		// A destination that matches a local client ID is queued and notified on a new thread and
		// never reaches the queue manager. Otherwise the connection is checked and the message is
		// sent remotely with this application ID.
		Iterator<Client> it=this.msglist.keySet().iterator();
		while(it.hasNext())
		{
			Client c=it.next();
			if (des.equals(c.getId()))
			{
				this.msglist.get(c).put(m);
				Thread t = new MsgNotify(c,this.listeners.get(c));
				t.start();
				return;
			}
		}
		this.accessQueueManager();
		MqManager.sendAppMsg(mqr,m,this.appid);
		return;
	}
	
	/**
	 * An ID needs at least 3 characters and a '*' after the first position. "a*b" passes, "*ab"
	 * fails because the '*' is at index 0, and "abc" fails because it has no '*'.
	 */
	private boolean checkClientId(String id)
	{
		if (id==null||id.length()<3)
			return false;
		if(id.indexOf("*")<1)
			return false;
		return true;
	}
	
	/**
	 * Rebuilds clients from the first app element whose id equals this application ID. Each child
	 * gives a Client from its attributes and a listener class from its trimmed text. A missing
	 * file loads nothing. Any exception is printed and stops loading the entries after it.
	 */
	private void loadListeners()
	{
		Document doc=null;
		try {
			File f = new File(this.pro_file);
			if (!f.exists()) {
				return;
			}
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
			SAXReader saxReader = createSAXReader();
			doc = saxReader.read(fr, "UTF-8");
			fr.close();			
			Element root = doc.getRootElement();
			Iterator it = root.elementIterator();
			while(it.hasNext())
			{
				Element app=(Element)it.next();
				if(this.appid.equals(app.attributeValue("id")))
				{
					Iterator cit = app.elementIterator();
					while(cit.hasNext())
					{
						Element c=(Element)cit.next();
						Client client = new Client();
						client.setId(c.attributeValue("id"));
						client.setName(c.attributeValue("name"));
						client.setKey(c.attributeValue("key"));
						// The listener class needs an accessible no-argument constructor. It gets
						// its name and key set and init called before it is registered.
						MsgListener ml=(MsgListener)Class.forName(c.getTextTrim()).newInstance();
						ml.setName(client.getName());
						ml.setKey(client.getKey());
						ml.init();
						listeners.put(client, ml);
						LinkedBlockingQueue<Message> l=new LinkedBlockingQueue<Message>();
						msglist.put(client, l);
					}					
					break;
				}
			}	
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Synchronized on this agent. Reads the file, or starts a new document with a root element if
	 * there is none. It then finds or creates this application's app element, appends a client
	 * element that names the listener class and rewrites the whole file as pretty-printed UTF-8.
	 */
	private synchronized void saveListener(Client client,MsgListener ml)
	{
		Document doc=null;
		try {
			File f = new File(this.pro_file);
			if (!f.exists()) {
				doc=DocumentHelper.createDocument();
				doc.addElement("root");
			}else
			{
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
				SAXReader saxReader = createSAXReader();
				doc = saxReader.read(fr, "UTF-8");
				fr.close();			
			}

			Element root = doc.getRootElement();
			Element app=null;
			Iterator it = root.elementIterator();
			while(it.hasNext())
			{
				Element temp=(Element)it.next();
				if(this.appid.equals(temp.attributeValue("id")))
				{
					app=temp;
					break;
				}
			}
			if (app==null)
			{
				app=root.addElement("app");
				app.addAttribute("id", this.appid);
			}
			Element c = app.addElement("client");
			c.addAttribute("id", client.getId());
			c.addAttribute("name", client.getName());
			c.addAttribute("key", client.getKey());
			c.setText(ml.getClass().getName());


			// The file is opened for writing only after the document is built, so a read or parse
			// failure leaves the existing file as it was.
			FileOutputStream fos = new FileOutputStream(f);
			try {
				Writer wr = new OutputStreamWriter(fos, "UTF-8");
				OutputFormat format = OutputFormat.createPrettyPrint();
				XMLWriter writer = new XMLWriter(wr, format);				
				writer.write(doc);
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the first client element with the given id under this application's app element and
	 * rewrites the file. Nothing happens if the file or the app element is missing.
	 */
	private synchronized void removeListener(String id)
	{
		Document doc=null;
		try {
			File f = new File(this.pro_file);
			if (!f.exists()) {
				return;
			}else
			{
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
				SAXReader saxReader = createSAXReader();
				doc = saxReader.read(fr, "UTF-8");
				fr.close();			
			}
			Element root = doc.getRootElement();
			Element app=null;
			Iterator it = root.elementIterator();
			while(it.hasNext())
			{
				Element temp=(Element)it.next();
				if(this.appid.equals(temp.attributeValue("id")))
				{
					app=temp;
					break;
				}
			}
			if (app==null)
			{
				return;
			}
			Iterator it1=app.elementIterator();
			while(it1.hasNext())
			{
				Element temp=(Element)it1.next();
				if(id.equals(temp.attributeValue("id")))
				{
					app.remove(temp);
					break;
				}
			}
			FileOutputStream fops = new FileOutputStream(f);
			Writer wr = new OutputStreamWriter(fops, "UTF-8");
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(wr, format);				
			writer.write(doc);
			writer.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reconnects only when there is no connection or the current one is disconnected, so repeated
	 * calls reuse a live connection.
	 */
	private void accessQueueManager() throws MQException
	{
		if(mqr==null||!mqr.isConnected())
			mqr = MqManager.accessMqManager(ip, port);
	}
	
	/**
	 * The queue name is "L", the number of dot-separated parts of appid, "_" and the text after
	 * the first "at". For example, "a.b.catx" has 3 parts and ends in "x", giving "L3_x".
	 */
	private void accessQueue() throws Exception
	{
		this.accessQueueManager();
		if((qInputQ==null||!qInputQ.isOpen()))
		{
			int openOptions = 8225;
			String[] level=appid.split("\\.");
			String qname="L"+level.length+"_"+appid.substring(appid.indexOf("at")+2);
			qInputQ   = this.mqr.accessQueue(qname, openOptions);
		}
	}
	
	/**
	 * Every reader used here resolves each external entity to empty content and has external
	 * general and parameter entities turned off. If setting a feature fails, the error is printed
	 * and the reader is still returned.
	 */
	private static SAXReader createSAXReader()
	{
		SAXReader saxReader = new SAXReader();
		saxReader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return saxReader;
	}
	
	/**
	 * registerTerminal expects the reply to echo the webid and clientname sent here.
	 */
	private Document newRegClientMsg(String clientname,String key)
	{
		Document doc=DocumentHelper.createDocument();
		Element root=doc.addElement("command");
		Element temp=root.addElement("commandtype");
		temp.setText("regclient");
		temp=root.addElement("webid");
		temp.setText(appid);
		temp=root.addElement("clientname");
		temp.setText(clientname);
		temp=root.addElement("key");
		temp.setText(key);
		return doc;
	}
	/**
	 * Identifies the client to remove by its server-assigned ID.
	 */
	private Document newRemoveClientMsg(String clientid)
	{
		Document doc=DocumentHelper.createDocument();
		Element root=doc.addElement("command");
		Element temp=root.addElement("commandtype");
		temp.setText("removeclient");
		temp=root.addElement("webid");
		temp.setText(appid);
		temp=root.addElement("clientid");
		temp.setText(clientid);
		return doc;
	}
	/**
	 * Sends the application ID in an id element, where the other commands use webid.
	 */
	private Document newGetAppMsg()
	{
		Document doc=DocumentHelper.createDocument();
		Element root=doc.addElement("command");
		Element temp=root.addElement("commandtype");
		temp.setText("getappweb");
		temp=root.addElement("id");
		temp.setText(appid);
		return doc;
	}
	
	/**
	 * Runs a listener's newMsgNotify on its own thread, so sendMessage does not wait for the
	 * listener.
	 */
	class MsgNotify extends Thread
	{
		MsgListener ml;
		Client c;
		public MsgNotify(Client c,MsgListener ml)
		{
			this.ml=ml;
			this.c=c;
		}
		public void run()
		{
			ml.newMsgNotify(c);
		}
	}
	
	/**
	 * Poller loop that runs until closed is set. It reuses one message and one set of get options,
	 * sleeps 200 ms when the queue is empty and 5 s after any error. It reopens the connection and
	 * queue through accessQueue on each pass.
	 */
	class GetMsgAndCall extends Thread
	{
 public void run()
 {
	 MQMessage retrievedMessage = new MQMessage();
	 MQGetMessageOptions gmo = new MQGetMessageOptions();
	 gmo.options = 1;
	 gmo.waitInterval = 500;
	 byte[] strData=null;
	 int strLen=0;
	 while(!closed)
	 {
		 try {
			 Agent.this.accessQueue();
			 int msgDeepth=qInputQ.getCurrentDepth();
			 if(msgDeepth>0)
			 {
				 // The IDs are reset before each get because the previous get leaves them set on
				 // the reused message.
				 retrievedMessage.messageId = MQC.MQMI_NONE;
				 retrievedMessage.correlationId = MQC.MQCI_NONE;
				 retrievedMessage.encoding = 273;
				 retrievedMessage.characterSet = 0;
				 
			    	try {
			    		qInputQ.get(retrievedMessage, gmo);
			    	}
			    	catch (MQException e)
			    	{
			    		if(2079!=e.reasonCode)
			    		{
			    			e.printStackTrace();
			    			throw e;
			    		}
			    		strLen=retrievedMessage.getMessageLength();
			    		retrievedMessage.resizeBuffer(strLen); 
			    		qInputQ.get(retrievedMessage, gmo);
			    		
			    	}
			    	strLen=retrievedMessage.getMessageLength();
			    	strData= new byte[strLen];
			    	retrievedMessage.readFully(strData, 0, strLen);

			    	if (strData!=null)
			    	{
			    		try
			    		{
			    		// 消息格式：目的ID长度+目的ID、跳过的字段长度+内容、源ID长度+源ID、消息内容
			    		ByteBuffer bb=ByteBuffer.wrap(strData);
			    		// Frame layout: 4-byte big-endian length and destination ID, then length
			    		// and skipped bytes, then length and source ID, then the content. For
			    		// example, 3,"a*b",0,3,"c*d" followed by the payload gives destination
			    		// "a*b" and source "c*d". The IDs are decoded with the platform charset.
			    		int length=bb.getInt();
			    		byte[] bdid=new byte[length];
			    		bb.get(bdid);
			    		String des=new String(bdid);
			    		length=bb.getInt();
			    		bb.position(bb.position()+length);
			    		length=bb.getInt();
			    		byte[] bsid=new byte[length];
			    		bb.get(bsid);
			    		byte[] msg=new byte[bb.remaining()];
			    		bb.get(msg);
			    		Message m=new Message();
			    		m.setDestination(des);
			    		m.setSoucrce(new String(bsid));
			    		m.setContent(msg);
			    		// Each client whose ID equals the destination gets the message and a
			    		// notification on this thread. If none matches, the frame is dropped. A
			    		// malformed frame throws inside the inner try and is printed and skipped.
			    		Iterator<Client> it=msglist.keySet().iterator();
			    		while(it.hasNext())
			    		{
			    			Client c=it.next();
			    			if(des.equals(c.getId()))
			    			{
			    				msglist.get(c).add(m);
			    				listeners.get(c).newMsgNotify(c);
			    			}
			    		}
			    		}catch(Exception ee)
			    		{
			    			ee.printStackTrace();
			    		}
			    		
			    	}		    	
			 }
			 else
			 {
				 this.sleep(200);
			 }
		} catch (Exception e) {
			e.printStackTrace();
			try {
				this.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	 }
	 // Runs only after closed is set, and releases this agent's queue manager connection.
	 try {
		 mqr.disconnect();
	 } catch (MQException e) {
		 e.printStackTrace();
	 }
 }
	}
	
	/**
	 * Waits in 100 ms steps until the flag is clear, then sets it. Interrupts are ignored and the
	 * wait continues. Each call must be paired with releaseLock in a finally block.
	 */
	public static synchronized void getLock()
	{
		while(Agent.isInUsed)
		{
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
		Agent.isInUsed=true;
	}
	
	/**
	 * Clears the flag without checking which thread set it.
	 */
	public static void releaseLock()
	{
		Agent.isInUsed=false;
	}
	
	
	
}
