/*
 * Implements a JSP body tag that fetches an OAuth client-credentials access token over HTTPS,
 * optionally through an HTTP proxy. The container sets the attributes and calls doAfterBody, which
 * captures and clears the body. It then calls doEndTag, which asks getAccessToken to build the
 * token URL, fetch it through getUrl and keep the text after "access_token=". The token goes into
 * a page-scope attribute named by id, or is written to the page when id is absent. release resets
 * every field so a pooled instance carries nothing over.
 */
package com.cj.fb;

import java.io.BufferedInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AccessTokenTag extends BodyTagSupport {
	private String id = null; // variable id
	private String sBody = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String clientId = null;
	private String clientSecret = null;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientId() {
		return this.clientId;
	}
	public void setClientSecret(String secret) {
		this.clientSecret = secret;
	}
	public String getClientSecret() {
		return this.clientSecret;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public String getProxyHost() {
		return this.proxyHost;
	}
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
	public String getProxyPort() {
		return this.proxyPort;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return this.id;
	}
	/**
	 * Reads in the body of this tag and stores it.
	 */
	public int doAfterBody() throws JspException {
		// Save body content
		BodyContent body = getBodyContent();
		// A tag used with an empty body gets no BodyContent, so the captured body becomes an empty
		// string.
		if (body == null) {
			// No body
			sBody = "";
		} else {
			sBody = body.getString();
			if (sBody == null) {
				sBody = "";
			}
			// Clear out body so it doesn't print out again
			body.clearBody();
		}
		// SKIP_BODY stops the container from evaluating the body a second time.
		return SKIP_BODY;
	}	
	
	//override
	public int doEndTag() throws JspException {
		// trim extra spaces/newlines in the body
		if (sBody == null) sBody = "";
		else sBody = sBody.trim();
		
		// The network request runs here on every end tag; getUrl turns any failure into "", so a
		// failed fetch yields an empty token rather than an exception.
		String accessToken = getAccessToken();
		
		// If an id was given, set the page variable under that id
		// with the access token; otherwise write it out.
		if (id != null) {
			// Page scope matches the AT_END String variable that strVariable declares under the
			// same id.
			this.pageContext.setAttribute(id, accessToken, 
                                          PageContext.PAGE_SCOPE);
		} else {
		    try {
		        this.pageContext.getOut().write(accessToken);
		    } catch (Exception ex) {
		        throw new JspException("Could not write data " + ex.toString());
		    }
		}
		sBody = null; // clear state
		
		return EVAL_PAGE;
	}

	private String getAccessToken() {
		String url = "https://graph.facebook.com/oauth/access_token?grant_type=client_credentials&client_id="+ this.clientId + "&client_secret="+this.clientSecret;
		String access_token = getUrl(url,this.proxyHost,this.proxyPort);
		// A reply "access_token=ABC" gives at = 0, and substring(13) returns "ABC"; when the
		// marker is absent the whole reply is returned trimmed.
		int at = access_token.indexOf("access_token=");
		if (at>=0) access_token = access_token.substring(at+13);
		return access_token.trim();
	}

	
	// clear state on release
	public void release() {
		dropData();
	}
	private void dropData() {
		this.id = null;
		this.sBody = null;
		this.proxyHost = null;
		this.proxyPort = null;
		this.clientId = null;
		this.clientSecret = null;
	}
	
	private String getUrl(String url,String aProxyHost,String aProxyPort) {
		BufferedInputStream inS = null;
		HttpsURLConnection conn = null;
		StringBuffer sb = new StringBuffer("");

		try { // set proxy target
			Proxy proxy = getProxy(aProxyHost,aProxyPort);
			URL urlObj = new URL(url);
			conn = (HttpsURLConnection)(proxy == null ? urlObj.openConnection() : urlObj.openConnection(proxy));
			conn.setDoInput(true);
			conn.setUseCaches(false);
		} catch (Exception e) {
			return "";
		}
		try {  
			String contentText = conn.getContentType();
			// A missing content type counts as text; any other type must contain "text" or "xml",
			// or the method returns "".
			boolean isText = (contentText == null) ? true 
					: (contentText.indexOf("text") >= 0 || contentText.indexOf("xml") >= 0); 
			if (!isText) return ""; // not a text file to read
			try {  
				inS = new BufferedInputStream(conn.getInputStream());
				for (int i = inS.read(); i >= 0; i = inS.read()) {
					sb.append((char) (i)); // assumes single byte encoding not unicode
				}
			} catch (Exception e){
				return "";
			}
			if (inS != null) {
				inS.close();
			}
		} catch (Exception e2) {
			return "";
		}
		return sb.toString();
	}	
	private Proxy getProxy(String aProxyHost, String aProxyPort) {
		// A proxy is used only when the host is non-empty and a port is given; a non-numeric port
		// makes parseInt throw, which getUrl catches and turns into "".
		if (aProxyHost == null || aProxyPort == null || aProxyHost.isEmpty()) return null;
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(aProxyHost, Integer.parseInt(aProxyPort)));
	}
}
