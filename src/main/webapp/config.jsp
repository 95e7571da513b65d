<%@ page contentType="text/html; charset=UTF-8" import="com.allezo.b2.EesySettings" %><%
    final EesySettings settings = EesySettings.getInstance();
    final String syncLockKey = request.getParameter("synclockkey");
    if (syncLockKey != null && !syncLockKey.isEmpty()) {
        settings.setSyncLockKey(syncLockKey, "config.jsp");
    }
    settings.processConfigRequest(request, response);
    if (response.isCommitted()) {
        return;
    }
%><html>
<head><title>Eesy connector settings</title></head>
<body>
<h1>Eesy connector settings</h1>
<form method="post" action="config.jsp">
    <input type="hidden" name="command" value="setbase"/>
    <p>Eesy server (domain): <input type="text" name="base" value="<%= settings.getBase() %>"/></p>
    <p>Key: <input type="text" name="key" value="<%= settings.getKey() %>"/></p>
    <p><label><input type="checkbox" name="quicklink" value="true" <%= "true".equals(settings.getQuickLink()) ? "checked" : "" %>/> Show support tab for everyone</label></p>
    <p>Forced roles (comma separated): <input type="text" name="forcedroles" value="<%= settings.getForcedroles() %>"/></p>
    <p><label><input type="checkbox" name="anonymousmode" value="true" <%= "true".equals(settings.getAnonymousmode()) ? "checked" : "" %>/> Anonymous mode</label></p>
    <p>Sync mode: <select name="syncmode">
        <option value="0" <%= "0".equals(settings.getSyncmode()) ? "selected" : "" %>>Never</option>
        <option value="1" <%= "1".equals(settings.getSyncmode()) ? "selected" : "" %>>Always</option>
        <option value="2" <%= "2".equals(settings.getSyncmode()) ? "selected" : "" %>>Nightly (01-06)</option>
    </select></p>
    <p>Proxy host: <input type="text" name="proxyHost" value="<%= settings.getProxyHost() %>"/>
        port: <input type="text" name="proxyPort" value="<%= settings.getProxyPort() %>"/></p>
    <p><label><input type="checkbox" name="useInstitutionalHierarchyAsRoles" value="true" <%= "true".equals(settings.getUseInstitutionalHierarchyAsRoles()) ? "checked" : "" %>/> Institutional hierarchy of users as roles</label></p>
    <p><label><input type="checkbox" name="useInstitutionalCourseHierarchyAsRoles" value="true" <%= "true".equals(settings.getUseInstitutionalCourseHierarchyAsRoles()) ? "checked" : "" %>/> Institutional hierarchy of courses as roles</label></p>
    <p>Sync lock key: <input type="text" name="synclockkey" value="<%= settings.getSyncLockKey() %>"/></p>
    <p><input type="submit" value="Save"/></p>
</form>
<p><a href="info.jsp">Status</a></p>
</body>
</html>
