<%@ page contentType="text/html; charset=UTF-8" import="com.allezo.b2.EesySettings" %><%
    final EesySettings settings = EesySettings.getInstance();
%><html>
<head><title>Eesy connector status</title></head>
<body>
<h1>Eesy connector status</h1>
<p>URL: <%= settings.getUrlStatusText() %></p>
<% if (!settings.getFullyQualifiedServerHostName().isEmpty()) { %><p>Key: <%= settings.getKeyStatusText() %></p><% } %>
<p>Sync lock key: <%= settings.getSyncLockKey() %> (from: <%= settings.getSyncLockKeyFrom() %>)</p>
<h2>Sync status</h2>
<pre>
<% for (final String line : settings.getSyncStatuses()) { %><%= line %>
<% } %></pre>
<p><a href="config.jsp">Settings</a></p>
</body>
</html>
