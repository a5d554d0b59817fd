/*
 * Connects two applications to one message centre, registers a printing listener for each terminal
 * name and prints the application web with its terminals. It then sends one message within shopat1
 * and one to payat1.2, and removes a terminal. main must call initAgent for an appid before
 * getAgent can return that Agent. register skips a name that already has a local terminal id,
 * because such a terminal was restored from Listeners.xml when the Agent started. Printer is
 * handed the receiving Client and fetches the message itself.
 */
package com.galnera.example;

import com.galnera.agent.Agent;
import com.galnera.agent.Client;
import com.galnera.agent.Message;
import com.galnera.agent.MsgListener;
import com.galnera.agent.Server;

/**
 * What a web application does with the library, against a running message centre.
 * Arguments: the centre's ip and port.
 */
public class Example {

	//the key holds the appid, so that a listener brought back from Listeners.xml finds its Agent
	public static class Printer extends MsgListener
	{
		public void init()
		{
		}
		public void newMsgNotify(Client c)
		{
			// The lookup passes the terminal's name, not its id such as shopat1*front.
			Message m=Agent.getAgent(getKey()).getMessage(c.getName());
			System.out.println(c.getName()+" got from "+m.getSoucrce()+": "+new String(m.getContent()));
		}
	}

	public static void main(String[] args) throws Exception
	{
		String ip=args[0];
		int port=Integer.parseInt(args[1]);
		Agent.initAgent(ip, port, "shopat1");
		Agent.initAgent(ip, port, "payat1.2");
		Agent shop=Agent.getAgent("shopat1");
		Agent pay=Agent.getAgent("payat1.2");
		System.out.println("register cashier on payat1.2: "+register(pay, "cashier", "payat1.2"));
		System.out.println("register front on shopat1: "+register(shop, "front", "shopat1"));
		System.out.println("register stock on shopat1: "+register(shop, "stock", "shopat1"));
		for (Server s : shop.getWebInfo())
		{
			System.out.print("app "+s.getId()+" parent "+s.getParentid()+" children "+s.getChildids()+" terminals");
			for (Client c : s.getClients())
				System.out.print(" "+c.getId());
			System.out.println();
		}
		String front=shop.getLocalTerminalId("front");
		send(shop, front, shop.getLocalTerminalId("stock"), "restock tea");
		send(shop, front, pay.getLocalTerminalId("cashier"), "pay order 1");
		// The pause lets the listeners print both messages before stock is removed and the process
		// exits.
		Thread.sleep(1000L);
		shop.removeTerminal("stock");
		System.out.println("stock after removeTerminal: "+shop.getLocalTerminalId("stock"));
		System.exit(0);
	}

	private static String register(Agent a, String name, String appid) throws Exception
	{
		if (a.getLocalTerminalId(name)!=null)
			return "brought back from Listeners.xml";
		Printer p=new Printer();
		p.setName(name);
		p.setKey(appid);
		return String.valueOf(a.registerTerminal(p));
	}

	private static void send(Agent a, String from, String to, String text) throws Exception
	{
		Message m=new Message();
		m.setSoucrce(from);
		m.setDestination(to);
		m.setContent(text.getBytes());
		a.sendMessage(m);
		System.out.println("sent "+from+" -> "+to+": "+text);
	}
}
