package com.cj.fb;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

// serves example/ in embedded Tomcat; the tag library is found on the class path
public class Example {
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 takes any free port, which the test reads back from the connector.
		tomcat.setPort(port);
		tomcat.getConnector(); // creates the connector
		tomcat.addWebapp("", new File("example").getAbsolutePath());
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(8080).getServer().await();
	}
}
