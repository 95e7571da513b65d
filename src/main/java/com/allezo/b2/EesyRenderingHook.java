/*
 * Rendering hook that adds an asynchronous loader script at the start of the frameset.
 * getIncludeScript is static so the course page hook can append the same markup.
 */
package com.allezo.b2;

import blackboard.servlet.renderinghook.RenderingHook;

import java.net.MalformedURLException;

public class EesyRenderingHook implements RenderingHook {

    /**
     * Returns an HTML comment instead of a script when the connector is disabled or the IP is
     * empty. Otherwise the script waits for window load, creates an async script tag pointing at
     * the block URL plus "loader2.jsp", and inserts it before the page's first script element.
     */
    public static String getIncludeScript() throws MalformedURLException {
        EesySettings settings = EesySettings.getInstance();
        if( !settings.isConnectorEnabled() ) {
            return "<!-- eesysoft connector disabled -->";
        }
        if( settings.getIP().equalsIgnoreCase( "" ) ) {
            return "<!-- eesysoft IP unavailble -->";
        }
        return "<script type='text/javascript'>" +
                "  (function() {" +
                "    function async_load(){" +
                "        var s = document.createElement('script');" +
                "        s.type = 'text/javascript';" +
                "        s.async = true;" +
                "        s.src = '" + EesySettings.getInstance().getBlockUrl() + "loader2.jsp';" +
                "        var x = document.getElementsByTagName('script')[0];" +
                "        x.parentNode.insertBefore(s, x);" +
                "    }" +
                "    if (window.attachEvent)" +
                "        window.attachEvent('onload', async_load);" +
                "    else" +
                "        window.addEventListener('load', async_load, false);" +
                " })();" +
                " </script>";
    }


    /**
     * A MalformedURLException makes the hook render nothing.
     */
    public String getContent() {
        try {
            return getIncludeScript();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    public String getKey() {
        return "jsp.frameset.start";
    }
}
