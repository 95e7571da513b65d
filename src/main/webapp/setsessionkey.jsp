<%@ page contentType="text/plain; charset=UTF-8" import="com.allezo.b2.SetSessionKeyJspHelper" %><%
    new SetSessionKeyJspHelper(request);
%>
