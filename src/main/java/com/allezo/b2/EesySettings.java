/*
 * Keeps one shared, periodically refreshed set of plugin settings by combining a local properties
 * file with values read from and written to a remote server through EesyInstanceClient.
 * getInstance creates the instance and starts a timer that reruns loadSettings. loadSettings reads
 * the local file, resolves the server's IP, host name and protocol, then lets remote values
 * override local ones. setData, reached from processConfigRequest, writes both stores and reloads.
 * The sync lock key sits in its own properties file and is reread from disk on every remote write.
 */
package com.allezo.b2;

import blackboard.data.role.PortalRole;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.plugin.PlugInException;
import blackboard.platform.plugin.PlugInUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.URIBuilder;
import org.joda.time.DateTime;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;

public class EesySettings {
	public static final boolean _DEBUG = false;

	private Timer settingsTimer = new Timer();

	/**
	 * Server URL set by the administrator; while it is empty, resolveServer returns false and
	 * loadSettings stops after reading the local file.
	 */
	private String base = "";
	private String key = "";
	/**
	 * Flags are held as the strings "true" or "false"; setData normalises them through
	 * toBooleanString.
	 */
	private String quicklink = "false";
	private String anonymousmode = "false";
	/**
	 * "0" turns syncing off, "2" limits it to early-morning hours, and any other value allows it
	 * at all times (see isTimeForSyncing).
	 */
	private String syncmode = "0";
	private String forcedroles = "";
	private String blockurl = "";
	private String proxyHost = "";
	private String proxyPort = "";
	private String useInstitutionalHierarchyAsRoles = "false";
	private String useInstitutionalCourseHierarchyAsRoles = "false";

	private String ipAddress = "";
	private String buildingBlockLoaderMain = "";
	/**
	 * Timestamped messages from addSyncStatus; getSyncStatuses returns this same list rather than
	 * a copy.
	 */
	private List<String> syncStatus = new ArrayList<String>();
	/**
	 * connectorEnabled comes from the remote "enabled" property; hostEnabled comes from the
	 * per-host key set in loadSettings.
	 */
	private boolean connectorEnabled, hostEnabled;
	/**
	 * Either the name reported by the server or the host part of base; empty means the server is
	 * unresolved.
	 */
	private String serverHostName = "";
	private String serverProtocol = "";

	/**
	 * Instances are only created through getInstance.
	 */
	private EesySettings() {
	}

	/**
	 * Builds the plugin's base URI from where this class was loaded. It takes the path segment
	 * after "/plugins/" and splits it at its first '-', so "abc-def-x" gives "abc" and "def-x" for
	 * PlugInUtil.getUri. The segment must contain a '-'. Without a "/plugins/" segment the result
	 * is "".
	 */
	private String getPath() {
		String path = "";
		String location = getClass().getClassLoader()
				.getResource(getClass().getName().replace('.', '/') + ".class")
				.toString();
		int pos = location.indexOf("/plugins/");
		if (pos >= 0) {
			path = location.substring(0, pos);
			location = location.substring(pos + 9);
			location = location.substring(0, location.indexOf('/'));
			pos = path.lastIndexOf('/');
			if (pos > 0) {
				path = path.substring(pos + 1);
			}
			String[] plugInElements = location.split("-", 2);
			path = PlugInUtil.getUri(plugInElements[0], plugInElements[1], "");
		}
		return path;
	}

	/**
	 * Synchronized, so the timer run and the reload inside setData cannot interleave. The local
	 * file is read first so that base is known before resolving. An early return leaves the other
	 * fields at their previous values.
	 */
	private synchronized void loadSettings() {

		LocalSettings localSettings = LocalSettings.loadLocalSettings();
		base = localSettings.getProperty("base", "");
		key = localSettings.getProperty("key", "");
		proxyHost = localSettings.getProperty("proxyHost", "");
		proxyPort = localSettings.getProperty("proxyPort", "");
		blockurl = localSettings.getProperty("blockurl", "");

		//check if server is resolved.
		if(!resolveServer()){
			return;
		}
		EesyInstanceClient eesyInstance = getEesyInstance();

		String enableKey = null;
		try {
			// The first time a host is seen, it is registered remotely as enabled, and the plugin
			// URL is recorded under the "b2path." key. If blockurl is not a valid URL, hostEnabled
			// keeps its last value.
			enableKey = "enabled.host." + new URL(blockurl).getHost();
			String enableValue = eesyInstance.getProperty(enableKey, null);
			if(enableValue==null){
				eesyInstance.setProperty(enableKey, Boolean.TRUE.toString(), this.getSyncLockKey());
			}
			eesyInstance.setProperty("b2path." + new URL(blockurl).getHost(), blockurl, this.getSyncLockKey());
			hostEnabled = enableValue==null?true:Boolean.parseBoolean( enableValue);
			
		} catch (MalformedURLException e1) {
			
		}
		if(!hostEnabled){
			return;
		}
		// For each key, a remote value wins, then a local one, then the hard default.
		quicklink = getRemoteOrLocal(eesyInstance, localSettings, "quicklink", "false");
		anonymousmode = getRemoteOrLocal(eesyInstance, localSettings, "anonymousmode", "false");
		syncmode = getRemoteOrLocal(eesyInstance, localSettings, "syncmode", "0");
		forcedroles = getRemoteOrLocal(eesyInstance, localSettings, "forcedroles", "");
		useInstitutionalHierarchyAsRoles = getRemoteOrLocal(eesyInstance, localSettings, "useInstitutionalHierarchyAsRoles", "false");
		useInstitutionalCourseHierarchyAsRoles = getRemoteOrLocal(eesyInstance, localSettings, "useInstitutionalCourseHierarchyAsRoles", "false");

		connectorEnabled = Boolean.parseBoolean(eesyInstance.getProperty("enabled", "false"));

		loadBuildingBlockLoaderMain();

		//report version info to server
		getEesyInstance().reportVersionInfo(this.getSyncLockKey());		
	}

	private String getRemoteOrLocal(EesyInstanceClient eesyInstance, LocalSettings localSettings, String propertyName, String defaultValue) {
		// For example, if neither the remote store nor the local file has "syncmode", the result
		// is "0".
		return eesyInstance.getProperty(propertyName, localSettings.getProperty(propertyName, defaultValue));
	}

	public EesyInstanceClient getEesyInstance() {
		// A new client is built from the current fields on every call, so changes to base, key,
		// proxy or host apply to the next request.
		return new EesyInstanceClient(base, key, proxyHost, proxyPort, getFullyQualifiedServerHostName(), serverProtocol);
	}
	/**
	 * Fallback that uses the JVM resolver on the URL's host. Failures are rethrown unchecked, and
	 * the timer task catches them.
	 */
	private String reserveResolve(String url){
		try {
			return InetAddress.getByName( new URL(url).getHost()).getHostAddress();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Clears the dnsjava cache for class IN so each lookup is fresh. Any failure falls back to
	 * reserveResolve.
	 */
	private String resolveIP(String url){
		try {
			Lookup.getDefaultCache(DClass.IN).clearCache();
			InetAddress addr = Address.getByName(url);
			return addr.getHostAddress();
		} catch (Exception e) {
			return reserveResolve(url);
		}
	}

	/**
	 * Set by getInstance and cleared by StopInstance.
	 */
	private static EesySettings instance = null;

	/**
	 * Asks the server for loader markup for this base. The response is kept only if it contains
	 * "loaderoverride"; otherwise, or on any error, the previous value stays.
	 */
	private void loadBuildingBlockLoaderMain() {
		try {
			String fullyQualifiedServerHostName = getFullyQualifiedServerHostName();
			if("".equals(fullyQualifiedServerHostName)){
				return;
			}
			String tmp = getEesyInstance().httpGetString(new URIBuilder().setScheme(serverProtocol).setHost( fullyQualifiedServerHostName).setPath("/GetBbLoader.jsp")
					.setParameter("domain", instance.getBase()));
			if (tmp.contains("loaderoverride"))
				buildingBlockLoaderMain = tmp;
		} catch (Exception e) {
		}
	}

	/**
	 * blockurl is set from getPath before the first load. The timer first runs after 1000 ms and
	 * then every 60000 ms. RuntimeExceptions are caught so that one failed run does not end the
	 * java.util.Timer thread and stop later runs.
	 */
	public static EesySettings getInstance() {
		if (instance == null) {
			instance = new EesySettings();
			instance.blockurl = instance.getPath();
			instance.settingsTimer.scheduleAtFixedRate( new TimerTask() {
				public void run() {
					try {
						instance.loadSettings();
					} catch (RuntimeException e) {
					}
				};
			}, 1000, 60000);
		}
		return instance;
	}

	/**
	 * The order matters: the host-name query goes to the resolved IP, and the protocol probe needs
	 * the host name. If the server reports no name, the host of base is used instead.
	 */
	protected boolean resolveServer() {
		if(instance.base.equals("")){
			return false;
		}
		ipAddress = resolveIP(base);
		serverHostName = resolveServerHostName();
		if(serverHostName.equals("")){
			try {
				serverHostName =  new URI(base).getHost();
			} catch (URISyntaxException e) {
			}
		}

		// Stored remotely on every resolve so the server side knows which scheme reaches it.
		serverProtocol = resolveProtocol();
		
		getEesyInstance().setProperty("protocol", serverProtocol, this.getSyncLockKey());
		return serverResolved();
	}

	private boolean serverResolved() {
		return !serverHostName.equals("");
	}

	private String resolveServerHostName() {
		String response = getHostname("http", ipAddress);
		return response==null?"":response;
	}

	/**
	 * Probes the host over https. A null reply or an exception selects "http"; an unresolved host
	 * gives "".
	 */
	private String resolveProtocol() {
		String hostName = getFullyQualifiedServerHostName();
		if("".equals(hostName)){
			return "";
		}
		try{
			String hostname = getHostname("https", hostName);
			return hostname==null?"http":"https";
		} catch (Exception e) {
			return "http";
		}
	}

	/**
	 * GETs the server-info host-name endpoint. Callers treat a null reply as failure.
	 */
	private String getHostname(String scheme, String host) {
		return getEesyInstance().httpGetString(new URIBuilder().setScheme(scheme).setHost( host).setPath("/rest/serverInfo/hostName"));
	}

	/**
	 * A name without a dot is treated as short and suffixed, so "abc" becomes
	 * "abc.vendorhost.example". "a.b" is returned unchanged and "" stays "".
	 */
	public String getFullyQualifiedServerHostName() {
		if(serverHostName.contains(".")){
			return serverHostName;
		}
		return serverHostName.equals("")?"":serverHostName+".vendorhost.example";
	}

	/**
	 * Cancels the refresh timer and drops the instance; the next getInstance call starts a new one
	 * with a new timer.
	 */
	public synchronized static void StopInstance() {
		if (instance != null) {
			instance.settingsTimer.cancel();
			instance = null;
		}
	}

	/**
	 * The local file is saved before anything remote, so it keeps the new values even if the
	 * server is unreachable. Remote writes and the reload happen only after a successful resolve.
	 * Every Throwable from that part is swallowed.
	 */
	public synchronized void setData(String base, String key, String quicklink,
			String anonymousmode,  String syncmode, String forcedroles, String blockurl, String proxyHost, String proxyPort, String useInstitutionalHierarchyAsRoles, String useInstitutionalCourseHierarchyAsRoles) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.base = base;
		this.key = key;
		this.quicklink = toBooleanString(quicklink);
		this.anonymousmode = toBooleanString(anonymousmode);
		this.useInstitutionalHierarchyAsRoles = toBooleanString(useInstitutionalHierarchyAsRoles);
		this.useInstitutionalCourseHierarchyAsRoles = toBooleanString(useInstitutionalCourseHierarchyAsRoles);
		// A null or empty value becomes "0", which turns syncing off.
		this.syncmode = (syncmode==null || syncmode.isEmpty())?"0":syncmode;
		this.forcedroles = forcedroles==null?"":forcedroles;
		this.blockurl = blockurl;
		saveLocalProperties();
		try {
			if(resolveServer()){
				saveEesyInstanceProperties();

				this.loadSettings();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Only base, key, proxy and blockurl go to the local file; the other settings are stored
	 * remotely by saveEesyInstanceProperties. The config directory is created if it is missing.
	 */
	public void saveLocalProperties() {
		Properties properties = new Properties();
		File configFile = null;
		try {
			File dir = PlugInUtil.getConfigDirectory("ee", "Eesypluginv2");
			if (!dir.exists())
				dir.mkdir();
			configFile = new File(dir, "config.properties");
		} catch (PlugInException ignore) {
		}

		properties.setProperty("base", base);
		properties.setProperty("key", key);

		properties.setProperty("proxyHost", proxyHost);
		properties.setProperty("proxyPort", proxyPort);
		properties.setProperty("blockurl", blockurl);
		try (FileOutputStream out = new FileOutputStream(configFile)) {
			properties.store(out, "");
		} catch (IOException ignore) {
		}
	}

	public void saveEesyInstanceProperties(){
		EesyInstanceClient eesyInstance = getEesyInstance();
		eesyInstance.setProperty("quicklink", quicklink, this.getSyncLockKey());
		eesyInstance.setProperty("anonymousmode", anonymousmode, this.getSyncLockKey());

		eesyInstance.setProperty("syncmode", syncmode, this.getSyncLockKey());
		eesyInstance.setProperty("forcedroles", forcedroles, this.getSyncLockKey());

		eesyInstance.setProperty("useInstitutionalHierarchyAsRoles", useInstitutionalHierarchyAsRoles, this.getSyncLockKey());
		eesyInstance.setProperty("useInstitutionalCourseHierarchyAsRoles", useInstitutionalCourseHierarchyAsRoles, this.getSyncLockKey());
	}
	public boolean hasStoredSettings() {
		return getEesyInstance().hasStoredSettings();
	}

	/**
	 * Only the exact lowercase "true" maps to "true"; "TRUE", "yes" and null all give "false".
	 */
	private String toBooleanString(String value) {
		return "true".equals(value) ? "true" : "false";
	}

	public String getBase() {
		return this.base;
	}

	public String getBuildingBlockLoaderMain() {
		return this.buildingBlockLoaderMain;
	}

	public String getIP() {
		return this.ipAddress;
	}

	public String getKey() {
		return this.key;
	}

	public String getQuickLink() {
		return this.quicklink;
	}

	/**
	 * Collects the ID and name of the primary role and then of each secondary role. On
	 * PersistenceException it returns whatever was gathered so far.
	 */
	private List<String> getExpandedUserRoles(Context myCtx) {
		List<String> roles = new ArrayList<String>();
		try {
			PortalRoleDbLoader roleLoader = PortalRoleDbLoader.Default
					.getInstance();
			PortalRole prim = roleLoader
					.loadPrimaryRoleByUserId(myCtx.getUser().getId());
			roles.add(prim.getRoleID());
			roles.add(prim.getRoleName());
			for (PortalRole pr : roleLoader
					.loadSecondaryRolesByUserId(myCtx.getUser().getId())) {
				roles.add(pr.getRoleID());
				roles.add(pr.getRoleName());
			}
		} catch (PersistenceException e) {
		}
		return roles;
	}

	/**
	 * With quicklink on, every user sees the tab. Otherwise a user sees it if any role ID or name
	 * matches an entry of the comma-separated forcedroles, ignoring case. For example,
	 * "STUDENT,Guest" matches a role named "guest". An empty forcedroles yields the single entry
	 * "", which matches no non-empty role.
	 */
	public String showSupportTab(Context myCtx) {
		if (getQuickLink().equalsIgnoreCase("true")) {
			return "true";
		}

		List<String> roles = getExpandedUserRoles(myCtx);
		for (String forcedRole : getForcedroles().split(",")) {
			for (String userRole : roles) {
				if (userRole.equalsIgnoreCase(forcedRole)) {
					return "true";
				}
			}
		}
		return "false";
	}

	public String getAnonymousmode() {
		return this.anonymousmode;
	}

	public String getSyncmode() {
		return this.syncmode;
	}

	public String getForcedroles() {
		return this.forcedroles;
	}

	/**
	 * Returns only the path part of blockurl and throws if blockurl is not a URL.
	 */
	public String getBlockUrl() throws MalformedURLException {
		return new URL(blockurl).getPath();
	}

	public String getProxyHost() {
		return this.proxyHost;
	}

	public String getProxyPort() {
		return this.proxyPort;
	}

	public String getUseInstitutionalHierarchyAsRoles() {
		return this.useInstitutionalHierarchyAsRoles;
	}

	public String getUseInstitutionalCourseHierarchyAsRoles() {
		return this.useInstitutionalCourseHierarchyAsRoles;
	}

	/**
	 * Parses the stamp in the JVM's default time zone. An unparseable stamp gives 0, and a future
	 * stamp gives a negative number; a stamp from 90 s ago gives 90.
	 */
	public static int secondsElapsedSince(String stamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date indate = null;
		try {
			indate = formatter.parse(stamp);
		} catch (ParseException e) {
			return 0;
		}
		Date today = new Date();
		return (int) ((today.getTime() - indate.getTime()) / 1000);
	}

	/**
	 * Uses the same pattern as secondsElapsedSince, so its output can be passed back there.
	 */
	public static String system_timestamp() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date today = new Date();
		return formatter.format(new Timestamp(today.getTime()));
	}

	public void logOnEesySoftServer(String msg) {
		getEesyInstance().log(msg);
	}

	/**
	 * Once the list holds more than 1000 entries, the second-oldest is removed before each add, so
	 * entry 0 is kept and the size stays at 1001.
	 */
	public void addSyncStatus(String msg) {
		if (syncStatus.size() > 1000){
			syncStatus.remove(1);
		}

		syncStatus.add(system_timestamp() +" "+ msg);
	}

	public List<String> getSyncStatuses() {
		return syncStatus;
	}

	/**
	 * A host made only of whitespace counts as no proxy.
	 */
	public boolean useProxy() {
		return !proxyHost.trim().isEmpty();
	}

	/**
	 * All three conditions must hold. On failure, each value is written to the sync status log to
	 * show which one failed.
	 */
	public boolean isConnectorEnabled(){
		boolean result = connectorEnabled && hostEnabled && !ipAddress.equals("");
		if(!result){
			addSyncStatus("connectorEnabled:"+connectorEnabled);
			addSyncStatus("hostEnabled:"+hostEnabled);
			addSyncStatus("ipAddress:"+ipAddress);
		}
		return result;
	}
	/**
	 * Uses the JVM's default time zone. In mode "2", hours 1 to 5 qualify, so 05:59 gives true and
	 * 06:00 gives false.
	 */
	public boolean isTimeForSyncing() {
		boolean syncModeAccepted = true;
		if (getSyncmode().equalsIgnoreCase("0")) {
			syncModeAccepted = false;
		}
		if (getSyncmode().equalsIgnoreCase("2")) {
			syncModeAccepted = false;
			DateTime jodaTime = new DateTime();
			if ((jodaTime.getHourOfDay() >= 1 && jodaTime.getHourOfDay() < 6)) {
				syncModeAccepted = true;
			}
		}
		return syncModeAccepted;
	}
	public boolean hasServerHostName(){
		return serverResolved();
	}
	/**
	 * Kept next to config.properties in the plugin config directory, which is created if missing.
	 */
	private File getSyncLockConfigFile() {
		File configFile = null;
		try {
			File dir = PlugInUtil.getConfigDirectory("ee", "Eesypluginv2");
			if (!dir.exists()) {
				dir.mkdir();
			}
			configFile = new File(dir, "synclockkey.properties");
		} catch (PlugInException ignore) {
		}
		return configFile;
	}
	private void saveSyncLockKey(String syncLockKey, String from) {
		Properties properties = new Properties();

		properties.setProperty("synclockkey", syncLockKey);
		properties.setProperty("synclockkeyfrom", from==null?"":from);
		try (FileOutputStream out = new FileOutputStream(getSyncLockConfigFile())) {
			properties.store(out, "");
		} catch (IOException ignore) {
		}
	}
	/**
	 * A missing file, a missing property or a read error all give "nokey".
	 */
	private String loadSyncLockKey() {
		Properties properties = new Properties();
		File configFile = getSyncLockConfigFile();
		if (!configFile.exists()) {
			return "nokey";
		}
		
		try (FileInputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		} catch (IOException ignore) {
		}
		return properties.getProperty("synclockkey", "nokey");
	}
	/**
	 * A missing file or property gives "".
	 */
	private String loadSyncLockKeyFrom() {
		Properties properties = new Properties();
		File configFile = getSyncLockConfigFile();
		if (!configFile.exists()) {
			return "";
		}
		
		try (FileInputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		} catch (IOException ignore) {
		}
		return properties.getProperty("synclockkeyfrom", "");
	}
	public void setSyncLockKey(String key, String from){
		saveSyncLockKey(key, from);
	}
	public String getSyncLockKey() {
		return loadSyncLockKey();
	}
	public String getSyncLockKeyFrom() {
		return loadSyncLockKeyFrom();
	}
	/**
	 * Only the "setbase" command is handled; any other command sends nothing back. blockurl is
	 * taken from the request URL with "config.jsp" removed, which leaves the directory of the
	 * config page.
	 */
	public void processConfigRequest(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		String command = req.getParameter("command");
		if (command == null)
			return;
		if (command.equalsIgnoreCase("setbase")) {
			getInstance().setData(req.getParameter("base"), req.getParameter("key"),
					req.getParameter("quicklink"),
					req.getParameter("anonymousmode"),
					req.getParameter("syncmode"), req.getParameter("forcedroles"), req
							.getRequestURL().toString()
							.replaceAll("config.jsp", ""), req
							.getParameter("proxyHost"), req
							.getParameter("proxyPort"), req
							.getParameter("useInstitutionalHierarchyAsRoles"), req
							.getParameter("useInstitutionalCourseHierarchyAsRoles"));
			resp.sendRedirect("./info.jsp");
		}
	}

	/**
	 * Reports "Not Ok" while the server host name is still unresolved.
	 */
	public String getUrlStatusText() {
		if (getInstance().getFullyQualifiedServerHostName().equals("")) {
			return "Not Ok. Please return to the settings of the building block and correct the url.";
		}
		return "Ok.";
	}

	/**
	 * Asks the server whether settings are stored for the current base and key.
	 */
	public String getKeyStatusText() {
		if (!getInstance().hasStoredSettings()) {
			return "Not Ok. Please return to the settings of the building block and correct the key";
		}
		return "Ok.";
	}
}
