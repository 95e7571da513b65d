<%@ page contentType="text/javascript; charset=UTF-8" import="com.allezo.b2.EesySettings,com.allezo.b2.Loader2JspHelper" %><%
    final Loader2JspHelper helper = new Loader2JspHelper(request);
%>var eesy_key = '<%= helper.key %>';
var eesy_showSupportTab = <%= helper.showSupportTab %>;
var eesy_userInfo = <%= helper.userInfoJson %>;
var eesy_stmp = '<%= helper.stmp() %>';
<%= EesySettings.getInstance().getBuildingBlockLoaderMain() %>
