package com.cj.fb;

import static org.junit.Assert.*;

import java.net.*;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.*;

// the jobs of the tag, through example/index.jsp in Tomcat and the stand-in stubs/Graph.java
public class AccessTokenTagTest {
	static Process graph;
	static String graphPort = "18443";
	static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		graph = new ProcessBuilder("java", "stubs/Graph.java", graphPort, "123=abc").inheritIO().start();
		// Retries every 200 ms while the process is alive; if it exits first, the loop ends
		// without a connection.
		while (graph.isAlive()) {
			try (Socket listening = new Socket("localhost", Integer.parseInt(graphPort))) {
				break;
			} catch (ConnectException e) {
				Thread.sleep(200);
			}
		}
		System.setProperty("javax.net.ssl.trustStore", "target/graph.jks");
		tomcat = Example.start(0);
	}

	@AfterClass
	public static void stop() {
		graph.destroy();
	}

	@Before
	public void proxy() {
		System.setProperty("proxyHost", "localhost");
		System.setProperty("proxyPort", graphPort);
	}

	static String page(String query) throws Exception {
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/?" + query);
		// The \A delimiter matches only at the start of input, so next returns the whole page.
		return new Scanner(url.openStream()).useDelimiter("\\A").next();
	}

	@Test
	public void writesTheToken() throws Exception {
		String page = page("id=123&secret=abc");
		// \w+ stands for the token text after the bar; the page must also lack "body text".
		assertTrue(page, page.matches("(?s).*Written: 123\\|\\w+</p>.*") && !page.contains("body text"));
	}

	@Test
	public void storesTheTokenUnderItsId() throws Exception {
		String page = page("id=123&secret=abc");
		assertTrue(page, page.matches("(?s).*Stored: </p>.*Variable: 123\\|\\w+</p>.*"));
	}

	@Test
	public void asksThroughTheProxyOfItsAttributes() throws Exception {
		// Cleared so the only proxy is the one given in the query.
		System.clearProperty("proxyHost");
		System.clearProperty("proxyPort");
		String query = "id=123&secret=abc&proxyHost=localhost&proxyPort=" + graphPort;
		page(query); // the next page's first tag has no proxy
		String page = page(query);
		assertTrue(page, page.contains("Variable: 123|") && page.contains("Written: </p>"));
	}

	@Test
	public void aWrongSecretGivesAnEmptyToken() throws Exception {
		String page = page("id=123&secret=wrong");
		assertTrue(page, page.contains("Written: </p>") && page.contains("Variable: </p>"));
	}
}
