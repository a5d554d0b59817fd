/*
 * Loads constant.properties from the classpath root once, when the class is first used. Lookups
 * are answered from it, and a missing key gives null.
 */
package com.qtrmoon.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Constant {

	private static Properties props=new Properties();

	static
	{
		try {
			InputStream is=Constant.class.getResourceAsStream("/constant.properties");
			props.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getConstant(String name)
	{
		return props.getProperty(name);
	}
}
