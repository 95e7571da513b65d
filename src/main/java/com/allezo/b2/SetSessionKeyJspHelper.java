/*
 * Stores the request's "key" parameter in the session for the logged-in user, together with the
 * owner id, a timestamp and the current base URL. Loader2JspHelper later accepts the key only if
 * these still match. Requests with no logged-in user change nothing.
 */
package com.allezo.b2;

import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class SetSessionKeyJspHelper {

    public SetSessionKeyJspHelper(final HttpServletRequest request) throws InterruptedException,
            PersistenceException, IOException {

        final Context myCtx = getBlackboardContext(request);

        if (myCtx.getUser() == null) {
            return;
        }

        final String key = request.getParameter("key");
        final String userkey = myCtx.getUser().getId().toExternalString();

        setKeyInSession(request, key, userkey);
    }

    // /////////////////// Helpers

    private void setKeyInSession(final HttpServletRequest request, final String key,
            final String userkey) {
        // All four attributes are written together, so the owner, age and URL checks in
        // Loader2JspHelper see one consistent set. A missing key parameter gives null, and under
        // the servlet API setting null removes k.
        request.getSession().setAttribute("k", key);
        request.getSession().setAttribute("kstamp", EesySettings.system_timestamp());
        request.getSession().setAttribute("kurl", EesySettings.getInstance().getBase());
        request.getSession().setAttribute("kuserkey", userkey);
    }

    private Context getBlackboardContext(final HttpServletRequest request) {
        ContextManagerFactory.getInstance().setContext(request);
        return ContextManagerFactory.getInstance().getContext();
    }
}
