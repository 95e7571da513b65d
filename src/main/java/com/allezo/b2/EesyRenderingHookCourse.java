/*
 * Rendering hook for learning-system pages that writes the current course id, the user's other
 * course roles and the encoded request URL into the page, then appends the shared loader script.
 * All of this comes from the current Blackboard request context.
 */
package com.allezo.b2;

import blackboard.data.course.CourseMembership;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.renderinghook.RenderingHook;

import com.allezo.b2.util.GeneralFuncs;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.Charsets;

public class EesyRenderingHookCourse implements RenderingHook {
	
	/**
	 * Unlike EesyRenderingHook, a disabled connector or an empty IP gives an empty string here
	 * rather than an HTML comment.
	 */
	public String getContent() {
		EesySettings settings = EesySettings.getInstance();
		if(!settings.isConnectorEnabled()){
			return "";
		}
		if (EesySettings.getInstance().getIP().equalsIgnoreCase(""))
			return "";
		try {
			// eesy_course_id is written unquoted, so outside a course it becomes the number -1.
			// The request URL is URL-encoded as UTF-8 so it can sit in the hidden div as text.
			return "<script language='javascript' type='text/javascript'>" + 
					"var eesy_course_id="+getCourseId()+";" + 
					" var eesy_inactive_roles=["+GeneralFuncs.commaSeparate(getInactiveRoles())+"];" + 
					"</script>"+ 
					"<div id='eesy_realurl' style='display: none;'>"+URLEncoder.encode(getRealUrl(),Charsets.UTF_8.toString())+"</div>"+
					EesyRenderingHook.getIncludeScript();
		} catch (UnsupportedEncodingException | MalformedURLException e) {
			return "";
		}
	}

	/**
	 * Collects the distinct role ids from all of the user's course memberships that differ,
	 * ignoring case, from the role in the current course. With no current membership the active
	 * role is "", so every role is included. Lookup failures are swallowed and the roles gathered
	 * so far are returned.
	 */
	private List<String> getInactiveRoles() {
		List<String> result = new ArrayList<String>();
		String cId = getCourseId();
		// Relies on the "-1" sentinel from getCourseId to mean "not in a course".
		if(cId.equals("-1"))
			return result;
		Context context = ContextManagerFactory.getInstance().getContext();
		CourseMembership membership = context.getCourseMembership();
		String activeRole = membership == null ? "" : Loader2JspHelper.courseRoleIdToString(membership.getRole().getIdentifier());
		try {
			List<CourseMembership> cms = CourseMembershipDbLoader.Default.getInstance().loadByUserId(context.getUser().getId());
			for(CourseMembership cm : cms){
				String courseRoleId = Loader2JspHelper.courseRoleIdToString(cm.getRole().getIdentifier());
				if(!activeRole.equalsIgnoreCase(courseRoleId)){
					if(!result.contains(courseRoleId))
						result.add(courseRoleId);
				}
			}	
		} catch (KeyNotFoundException e) {
		} catch (PersistenceException e) {	}
		return result;
	}

	/**
	 * Returns "-1" when there is no context or the course id is null or unset.
	 */
	public static String getCourseId() {
		Context context = ContextManagerFactory.getInstance().getContext();
		if((context != null) && (context.getCourseId() != null) && (context.getCourseId().isSet())){
			String cId = context.getCourseId().getExternalString();
			return parseCourseId(cId);
		}
		return "-1";
	}
	
	/**
	 * A string with no underscore is returned whole, so "abc" gives "abc".
	 */
	public static String parseCourseId(String courseIdString) {
		// Course ids look like _43_1; this returns the first number.
		return courseIdString.replaceFirst("_", "").split("_")[0];
	}

	
	/**
	 * Rebuilds the full request URL with its query string, so "/x" with "a=1" becomes "/x?a=1". It
	 * returns "-1" when there is no context.
	 */
	private String getRealUrl() {
		Context context = ContextManagerFactory.getInstance().getContext();
		if(context != null){
			StringBuffer strb = context.getRequest().getRequestURL();
			String queryString = context.getRequest().getQueryString();
			if(queryString == null)
				return strb.toString();
			return strb.append('?').append(queryString).toString();
		}
		return "-1";
	}


	public String getKey() {
		return "tag.learningSystemPage.start";
	}

}
