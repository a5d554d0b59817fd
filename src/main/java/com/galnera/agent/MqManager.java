/*
 * Connects to an IBM MQ queue manager and puts two kinds of message: length-framed application
 * payloads on LAPPLICATION and pretty-printed UTF-8 XML documents on LMANAGER. Both senders build
 * a byte array and pass it to one helper that opens the named queue, puts a single message and
 * closes it. Connection settings live in static MQEnvironment fields, so they are set before the
 * queue manager is constructed.
 */
package com.galnera.agent;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

class MqManager{

	protected static MQQueueManager accessMqManager(String host,
			int port)  throws MQException {

		MQEnvironment.hostname = host;
		MQEnvironment.channel = "JAVA.CHANNEL";
		MQEnvironment.port = port;
		MQEnvironment.properties.put("transport",
				"MQSeries");
		MQEnvironment.CCSID = 1381;

		String queueManagerName = "MQ" + host + "_" + port;
		queueManagerName = queueManagerName.replace(".", "_");
		return new MQQueueManager(queueManagerName);
	}

	protected static void sendAppMsg(MQQueueManager mqr, Message msg,String appid)
			throws MQException, IOException {
		byte[] src = msg.getSoucrce().getBytes();
		byte[] des = msg.getDestination().getBytes();
		byte[] app = appid.getBytes();
		// The 12 bytes cover three 4-byte int length prefixes; content has no prefix and simply
		// runs to the buffer's end.
		int msglength = src.length
				+ des.length + msg.getContent().length + 12 + app.length;
		ByteBuffer bb = ByteBuffer.allocate(msglength);
		// Frame order is destination, app id, then source, each as a big-endian length followed by
		// its bytes.
		bb.putInt(des.length);
		bb.put(des);
		bb.putInt(app.length);
		bb.put(app);
		bb.putInt(src.length);
		bb.put(src);
		bb.put(msg.getContent());
		sendMsgToQueue(mqr, bb.array(), "LAPPLICATION");
	}

	protected static void sendSYSMsg(MQQueueManager mqr, Document doc)
			throws MQException, IOException {
		// A null document sends nothing.
		if (doc == null) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		Writer outputWriter = new OutputStreamWriter(baos, "UTF-8");
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(outputWriter, format);
		writer.write(doc);
		// Closing flushes the writer, so the stream holds the complete XML before it is copied.
		writer.close();
		sendMsgToQueue(mqr, baos.toByteArray(), "LMANAGER");
	}

	private static void sendMsgToQueue(MQQueueManager mqr, byte[] msg,
			String qname) throws MQException, IOException {
		// open for output, failing if the queue manager is quiescing
		int openOptions = 8208;

		MQQueue qRequestQ = mqr.accessQueue(qname, openOptions);
		MQMessage mqmsg = new MQMessage();

		mqmsg.characterSet = 1381;
		mqmsg.write(msg, 0, msg.length);

		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// The queue is opened and closed again for every message.
		qRequestQ.put(mqmsg, pmo);
		qRequestQ.close();
	}

}
