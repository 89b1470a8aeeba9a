<%@ taglib prefix="fb" uri="http://cj.com/fb" %>
<html><body>
<p>Written: <fb:accessToken clientId="${param.id}" clientSecret="${param.secret}">body text</fb:accessToken></p>
<p>Stored: <fb:accessToken id="token" clientId="${param.id}" clientSecret="${param.secret}"
	proxyHost='<%= request.getParameter("proxyHost") %>' proxyPort='<%= request.getParameter("proxyPort") %>'>body text</fb:accessToken></p>
<p>Variable: <%= token %></p>
</body></html>
