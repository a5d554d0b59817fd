/*
 * Tests the Agent API against a message centre run in the same JVM on a loopback port the system
 * picks. The centre is started once, after any saved Listeners.xml is deleted, so no terminal
 * comes back from an earlier run. Each test connects applications, registers Recorder listeners as
 * terminals and checks the centre's answers, the error messages and what Recorder puts on its
 * shared queue. That queue is emptied before each test.
 */
package com.galnera.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galnera.center.MessageCenter;
import com.qtrmoon.common.Constant;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test's applications have a node of their own, so that no other test's Agent takes their messages.
 */
public class AgentTest {

	private static int port;

	//the key holds the appid, so that a listener brought back from Listeners.xml finds its Agent
	public static class Recorder extends MsgListener
	{
		/**
		 * Static, so a Recorder rebuilt from Listeners.xml reports to the same queue as one made
		 * by a test. Each entry is name, source id and text, as in "b locat50*a hi".
		 */
		static BlockingQueue<String> got=new LinkedBlockingQueue<String>();
		/**
		 * Holds key*name for each init call and is never cleared between tests.
		 */
		static Set<String> inited=new HashSet<String>();

		public void init()
		{
			inited.add(getKey()+"*"+getName());
		}
		public void newMsgNotify(Client c)
		{
			Message m=Agent.getAgent(getKey()).getMessage(c.getName());
			got.add(getName()+" "+m.getSoucrce()+" "+new String(m.getContent()));
		}
	}

	@BeforeClass
	public static void startCenter() throws Exception
	{
		// The path joins the mqListener constant and a backslash. delete returns false when there
		// is no such file.
		new File(Constant.getConstant("mqListener")+"\\Listeners.xml").delete();
		MessageCenter mc=new MessageCenter(0);
		mc.start();
		port=mc.getPort();
	}

	@Before
	public void clear()
	{
		Recorder.got.clear();
	}

	@Test
	public void initAgentConnectsAndRefusesWrongSettings() throws Exception
	{
		Agent.initAgent("127.0.0.1", port, "connat10");
		assertNotNull(Agent.getAgent("connat10"));
		// Each bad argument is paired with its exact message: an IP with three parts, ports 1023
		// and 65536 just outside the range, and an appid with no "at" in it.
		assertEquals("服务器IP错误！", assertThrows(Exception.class, () -> Agent.initAgent("1.1.1", port, "connat10")).getMessage());
		assertEquals("服务器端口错误！", assertThrows(Exception.class, () -> Agent.initAgent("127.0.0.1", 1023, "connat10")).getMessage());
		assertEquals("服务器端口错误！", assertThrows(Exception.class, () -> Agent.initAgent("127.0.0.1", 65536, "connat10")).getMessage());
		assertEquals("应用ID错误！", assertThrows(Exception.class, () -> Agent.initAgent("127.0.0.1", port, "conn10")).getMessage());
		// Binding a socket and then closing it gives a port where nothing listens, so the
		// connection itself fails. A new appid keeps this apart from the earlier checks.
		ServerSocket ss=new ServerSocket(0);
		int free=ss.getLocalPort();
		ss.close();
		assertEquals("通讯服务器设置错误或通讯服务器未启动!", assertThrows(Exception.class, () -> Agent.initAgent("127.0.0.1", free, "connat11")).getMessage());
	}

	@Test
	public void getWebInfoListsApplicationsWithParentChildrenAndTerminals() throws Exception
	{
		// The ".1" after the node makes webat20.1 a child of webat20, which the assertions below
		// rely on.
		Agent top=connect("webat20");
		Agent sub=connect("webat20.1");
		assertTrue(register(sub, "t", "webat20.1"));
		List<Server> web=top.getWebInfo();
		Server s=find(web, "webat20");
		assertNull(s.getParentid());
		assertEquals(Arrays.asList("webat20.1"), s.getChildids());
		s=find(web, "webat20.1");
		assertEquals("webat20", s.getParentid());
		assertNull(s.getChildids());
		assertEquals("webat20.1*t", s.getClients().get(0).getId());
		assertEquals("t", s.getClients().get(0).getName());
	}

	@Test
	public void registerTerminalKeepsTheIdTheCentreGave() throws Exception
	{
		Agent a=connect("regat30");
		assertTrue(register(a, "t", "regat30"));
		assertEquals("regat30*t", a.getLocalTerminalId("t"));
		assertEquals("客户端名称无效！", assertThrows(Exception.class, () -> register(a, "", "regat30")).getMessage());
	}

	@Test
	public void removeTerminalForgetsIt() throws Exception
	{
		Agent a=connect("remat40");
		register(a, "t", "remat40");
		a.removeTerminal("t");
		assertNull(a.getLocalTerminalId("t"));
		assertTrue(find(a.getWebInfo(), "remat40").getClients().isEmpty());
		// A fresh initAgent for the same appid must not bring back the removed terminal.
		assertNull(connect("remat40").getLocalTerminalId("t"));
		assertEquals("客户端名称无效！", assertThrows(Exception.class, () -> a.removeTerminal("nobody")).getMessage());
	}

	@Test
	public void sendMessageWithinTheApplication() throws Exception
	{
		Agent a=connect("locat50");
		register(a, "a", "locat50");
		register(a, "b", "locat50");
		a.sendMessage(message("locat50*a", a.getLocalTerminalId("b"), "hi"));
		assertEquals("b locat50*a hi", next());
		// A bare name instead of appid*name is refused as a source and as a destination.
		assertEquals("消息源ID不正确", assertThrows(Exception.class, () -> a.sendMessage(message("a", "locat50*b", "x"))).getMessage());
		assertEquals("消息目的ID不正确", assertThrows(Exception.class, () -> a.sendMessage(message("locat50*a", "b", "x"))).getMessage());
	}

	@Test
	public void sendMessageToAnotherApplicationGoesThroughTheCentre() throws Exception
	{
		Agent from=connect("fromat60");
		Agent to=connect("toat60.1");
		register(from, "f", "fromat60");
		register(to, "t", "toat60.1");
		from.sendMessage(message("fromat60*f", to.getLocalTerminalId("t"), "hi"));
		assertEquals("t fromat60*f hi", next());
		// Non-ASCII characters in the source id and the text check that both survive the trip.
		// getBytes and new String both use the platform charset.
		from.sendMessage(message("fromat60*发", to.getLocalTerminalId("t"), "你好"));
		assertEquals("t fromat60*发 你好", next());
	}

	@Test
	public void initAgentAgainBringsTerminalsBackFromListenersXml() throws Exception
	{
		register(connect("restat70"), "t", "restat70");
		// Counts the live receiving threads before the second initAgent. Once the replaced Agent's
		// thread ends, the count must not stay above this.
		int receivers=receivers();
		Agent a=connect("restat70");
		assertEquals("restat70*t", a.getLocalTerminalId("t"));
		assertTrue(Recorder.inited.contains("restat70*t"));
		a.sendMessage(message("restat70*t", "restat70*t", "back"));
		assertEquals("t restat70*t back", next());
		//the replaced Agent's receiving thread ends
		for (int i=0;i<30&&receivers()>receivers;i++)
			Thread.sleep(100);
		assertTrue(receivers()<=receivers);
	}

	private static Agent connect(String appid) throws Exception
	{
		Agent.initAgent("127.0.0.1", port, appid);
		return Agent.getAgent(appid);
	}

	private static boolean register(Agent a, String name, String appid) throws Exception
	{
		Recorder r=new Recorder();
		r.setName(name);
		r.setKey(appid);
		return a.registerTerminal(r);
	}

	private static Message message(String from, String to, String text)
	{
		Message m=new Message();
		m.setSoucrce(from);
		m.setDestination(to);
		m.setContent(text.getBytes());
		return m;
	}

	/**
	 * Returns null when no application has the id, so a missing application fails later on a null
	 * dereference.
	 */
	private static Server find(List<Server> web, String id)
	{
		for (Server s : web)
			if (id.equals(s.getId()))
				return s;
		return null;
	}

	private static int receivers()
	{
		int n=0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Agent.GetMsgAndCall&&t.isAlive())
				n++;
		return n;
	}

	private static String next() throws InterruptedException
	{
		// Gives null after five seconds with no entry, so assertEquals fails instead of the test
		// hanging.
		return Recorder.got.poll(5, TimeUnit.SECONDS);
	}
}
