// Stand-in for Blackboard Learn, which no registry serves: the host that deploys the plug-in, with a stand-in sign-in
// and a stand-in Blackboard page that writes the rendering hooks. It does Blackboard's part for the plug-in and no more.
package blackboard.standin;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.servlet.renderinghook.RenderingHook;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Usage: Host WEBAPP_FOLDER [PORT]. /login?user=NAME signs in; /page[?course_id=_12_1] is a Blackboard page. */
public class Host {
    private final Tomcat tomcat = new Tomcat();
    private final Context webapp;
    private final List<String> hooks = new ArrayList<>();

    public Host(final File webappDir, final int port) throws Exception {
        tomcat.setBaseDir(Files.createTempDirectory("bbhost").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        final Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(webappDir, "WEB-INF/bb-manifest.xml"));
        final String vendor = value(manifest, "id");
        final String handle = value(manifest, "handle");
        PlugInManagerFactory.getInstance().register(vendor, handle, value(manifest, "version"));
        final NodeList extensions = manifest.getElementsByTagName("extension");
        for (int i = 0; i < extensions.getLength(); i++) {
            final Element extension = (Element) extensions.item(i);
            if (extension.getAttribute("point").equals("blackboard.platform.renderingHook")) {
                hooks.add(extension.getAttribute("class"));
            }
        }
        final String uri = PlugInUtil.getUri(vendor, handle, "");
        webapp = tomcat.addWebapp(uri.substring(0, uri.length() - 1), webappDir.getAbsolutePath());
        webapp.setParentClassLoader(Host.class.getClassLoader());
        final StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanClassPath(false);
        webapp.setJarScanner(scanner);
        final Context root = tomcat.addContext("", null);
        Tomcat.addServlet(root, "blackboard", new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
                    throws ServletException, IOException {
                page(req, resp);
            }
        });
        root.addServletMappingDecoded("/", "blackboard");
        tomcat.start();
    }

    private static String value(final Document manifest, final String tag) {
        return ((Element) manifest.getElementsByTagName(tag).item(0)).getAttribute("value");
    }

    private void page(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html;charset=UTF-8");
        final PrintWriter out = resp.getWriter();
        if (req.getServletPath().equals("/login")) {
            final Cookie cookie = new Cookie(ContextManagerFactory.SIGN_IN_COOKIE, req.getParameter("user"));
            cookie.setPath("/");
            resp.addCookie(cookie);
            out.println("Signed in as " + req.getParameter("user"));
            return;
        }
        ContextManagerFactory.getInstance().setContext(req);
        final String key = req.getParameter("course_id") == null ? "jsp.frameset.start" : "tag.learningSystemPage.start";
        out.println("<html><head><title>Blackboard stand-in page</title></head><body>");
        try {
            for (final String hookClass : hooks) {
                final RenderingHook hook = (RenderingHook) webapp.getLoader().getClassLoader().loadClass(hookClass)
                        .getDeclaredConstructor().newInstance();
                if (hook.getKey().equals(key)) {
                    out.println(hook.getContent());
                }
            }
        } catch (final ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        out.println("</body></html>");
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    public static void main(final String[] args) throws Exception {
        final Host host = new Host(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }));
        host.tomcat.getServer().await();
    }
}
