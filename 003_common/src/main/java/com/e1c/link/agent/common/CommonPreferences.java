/*
 * Stores and reads per-user agent settings, namely the internet proxy and the forwarded services,
 * in the OSGi PreferencesService, in the user tree named by the current Windows username. Every
 * public operation goes through getUserPreferences, which opens a ServiceTracker on first use and
 * throws IllegalStateException while no PreferencesService is available. Proxy data lives under an
 * "internetProxy" node. Each forwarded service lives in a child of the services root named by its
 * numeric ID, with an optional options subnode. getInstance shares one instance through the OSGi
 * service registry, and getProxiedHttpsClient turns the stored proxy into HTTPS client settings.
 */
package com.e1c.link.agent.common;

import com.e1c.link.agent.api.CommonPreferencesService;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.model.InternetProxy;
import com.e1c.link.agent.model.LinkServicePrefs;
import com.e1c.link.agent.model.LinkServices;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис предоставляет универсальный доступ к настройкам через bundle
 * 
 */
public class CommonPreferences implements CommonPreferencesService {
	// Logger
	private static final Logger LOG = LoggerFactory.getLogger(CommonPreferences.class);
	/**
	 * Opened by init on the first getPreferencesService call. It stays null when the class is not
	 * loaded from an OSGi bundle, and then every preferences lookup yields null.
	 */
	private ServiceTracker prefTracker;
	
	/**
	 * Create new service
	 */
	public static CommonPreferences createCommonPreferences() {
		LOG.debug("CommonPreferences service creating...");
		return new CommonPreferences();
	}
	
	/**
	 * Get CommonPreferencesService from OSGi. Create it and register in OSGi if needed
	 * @return CommonPreferencesService
	 */
	public static synchronized CommonPreferencesService getInstance() {
		Bundle bundle = FrameworkUtil.getBundle(CommonPreferences.class);
		if (bundle != null) {
			ServiceReference<CommonPreferencesService> serviceRef = bundle.getBundleContext().getServiceReference(CommonPreferencesService.class);
			if (serviceRef == null) {
				CommonPreferences cp = new CommonPreferences();
				LOG.debug("registering new CommonPreferences in OSGi");
				ServiceRegistration<CommonPreferencesService> serviceReg = bundle.getBundleContext().registerService(CommonPreferencesService.class, cp, null);
				serviceRef = serviceReg.getReference();
			}
			return bundle.getBundleContext().getService(serviceRef);
		}
		else {
			LOG.warn("Failed to get OSGi CommonPreferences");
			return new CommonPreferences();
		}
	}

	private CommonPreferences() {
		
	}

	/**
	 * Open tracker for PreferencesService
	 */
	protected void init() {
		// Track the service
		LOG.trace("initializing tracker for prefservice");
		Bundle bundle = FrameworkUtil.getBundle(CommonPreferences.class);
		if (bundle != null) {
			// With a null customizer the tracker holds the PreferencesService objects as they are.
			// getService then returns one of them, or null while none is registered.
			prefTracker = new ServiceTracker(bundle.getBundleContext(), PreferencesService.class.getName(), null);
			prefTracker.open();
			LOG.trace("prefTracker is opened");
		}
	}
	
	/**
	 * Get PreferencesService from OSGi container
	 */
	protected PreferencesService getPreferencesService() {
		if (prefTracker == null) {
			init();
			// init leaves the tracker null outside OSGi, so init is tried again on every later
			// call.
			if (prefTracker == null) return null;
		}
		
		PreferencesService prefService = (PreferencesService) prefTracker.getService();
		// The warning about a missing service is only written when debug logging is enabled.
		if (LOG.isDebugEnabled() && prefService == null) {
			LOG.warn("PreferencesService in not yet found by prefTracker");
		}
		return prefService;
	}
	
	/**
	 * Throws instead of returning null, so every method below fails fast while the
	 * PreferencesService is absent.
	 */
	public Preferences getUserPreferences() {
		PreferencesService prefService = getPreferencesService();
		if (prefService == null) throw new IllegalStateException("PreferencesService in not yet found");
		
		// The user tree is keyed by the name WindowsUtils reports, so each OS account has its own
		// proxy and service settings.
		String username = WindowsUtils.getCurrentWindowsUsername();
		return prefService.getUserPreferences(username);
	}
	
	/**
	 * Replaces the whole stored proxy. Optional fields are nested: domain is written only together
	 * with a username, and workstation only together with a domain. A null password is stored as
	 * an empty string.
	 */
	public void saveProxy (final InternetProxy proxyData)
			throws Exception
	{
		LOG.debug("InternetProxy: {}", proxyData);
		
		if (proxyData == null) throw new IllegalArgumentException("proxyData is null");
		
		Preferences userPrefs = getUserPreferences();
		
		// A blank hostname means "no proxy": the stored node is cleared.
		if (StringUtils.isBlank(proxyData.getHostname())) {
			Preferences proxyPrefs = userPrefs.node("internetProxy");
			LOG.trace("InternetProxy cleared");
			proxyPrefs.clear();
			// Without flush, the cleared node would not reach the persistent store.
			proxyPrefs.flush();
		}
		else {
			Preferences proxyPrefs = userPrefs.node("internetProxy");
			// credentials of an earlier proxy must not outlive a proxy saved without them
			proxyPrefs.clear();
			proxyPrefs.put("hostname", proxyData.getHostname());
			// The port is stored as given, but getProxy ignores a port below 1.
			proxyPrefs.putInt("port", proxyData.getPort());
			
			String username = proxyData.getUsername();
			if (StringUtils.isNotBlank(username)) {
				proxyPrefs.put("username", username);
				String password = proxyData.getPassword();
				if (password == null) password = "";
				proxyPrefs.put("password", password);
				
				String domain = proxyData.getDomain();
				if (domain != null) {
					proxyPrefs.put("domain", domain);
					
					String workstation = proxyData.getWorkstation();
					if (workstation != null)
						proxyPrefs.put("workstation", workstation);
				}
			}
			proxyPrefs.flush();
			LOG.info("Proxy settings are persited for {}", proxyData.getHostname());
		}
	}

	/**
	 * Always returns a non-null InternetProxy. It carries data and proxyNeeded=true only when a
	 * hostname is stored and the port is at least 1. Example: hostname "proxy" with port 0, or
	 * with no port key (default 0), yields an empty object and a warning.
	 */
	public InternetProxy getProxy() throws Exception {
		LOG.trace("Getting proxy from store");
		Preferences userPrefs = getUserPreferences();
		Preferences proxyPrefs = userPrefs.node("internetProxy");

		// get persisted settings
		InternetProxy proxyData = new InternetProxy();
		String hostname = proxyPrefs.get("hostname", null);
		int port = proxyPrefs.getInt("port", 0);
		if (hostname != null && port >= 1) {
			proxyData.setHostname(hostname);
			proxyData.setPort(port);
			proxyData.setProxyNeeded(true);
			String username = proxyPrefs.get("username", null);
			// Without a username, the password, domain and workstation keys are not read. This
			// matches saveProxy, which writes them only together with a username.
			if (username == null) return proxyData;
			
			// proxy has credentials
			proxyData.setUsername(username);
			proxyData.setPassword(proxyPrefs.get("password", ""));
			proxyData.setDomain(proxyPrefs.get("domain", null));
			proxyData.setWorkstation(proxyPrefs.get("workstation", null));
		}
		else {
			LOG.warn("Empty proxy data from store");
		}
		
		return proxyData;
	}

	@Override
	public <T> T getProxiedHttpsClient(Class<T> interfaceType) {
		if (!HttpClient.class.isAssignableFrom(interfaceType)) {
			return null;
		}
		HttpClient httpClient = WebUtils.getHttpsClient();
		try {
			InternetProxy proxyData = getProxy();
			if (StringUtils.isNotBlank(proxyData.getHostname())) {
				HttpHost proxy = new HttpHost(proxyData.getHostname(),
						proxyData.getPort());
				// The proxy is set before the credentials step. An exception there still leaves
				// the proxy in place, only without authentication.
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
				
				if (StringUtils.isNotBlank(proxyData.getUsername())) {
					AbstractHttpClient client = (AbstractHttpClient)httpClient;
					client.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
					client.getCredentialsProvider().setCredentials(
							new AuthScope(proxy),
							new NTCredentials(proxyData.getUsername(), proxyData.getPassword(),
									proxyData.getWorkstation(), proxyData.getDomain()));
				}
			}
			else {
				LOG.info("Computer is directly connected to Internet (without Proxy)");
			}
		} catch (Exception e) {
			LOG.warn("Failed to retrieve possible proxy settings for creating HttpClient. HttpClient will use direct internet connection");			
		}
		
		return interfaceType.cast(httpClient);
	}

	/**
	 * Creates or overwrites the node named by serviceID. Other keys and options already in that
	 * node are kept. requestedHostname is written only when non-null, so an earlier value survives
	 * a null argument.
	 */
	public void saveForwardedService(InetSocketAddress socket,
			int serviceID, int requestedPortOnServer, String requestedHostname, boolean active)
			throws Exception {
		LOG.trace("Saving service {}", serviceID);
		if (serviceID <= 0) throw new IllegalArgumentException("serviceID must be greater than 0");
		if (socket == null) throw new IllegalArgumentException("socket is NULL");
		
		Preferences userPrefs = getUserPreferences();

		Preferences servicesPrefs = userPrefs.node(LinkServicePrefs.SERVICES_ROOT.getKey());
		String serviceNodeName = String.valueOf(serviceID);
		Preferences serviceNode = servicesPrefs.node(serviceNodeName);
		
		// getHostString gives the stored text without a reverse DNS lookup. removeForwardedService
		// later compares that text as a plain string.
		serviceNode.put("hostname", socket.getHostString());
		serviceNode.putInt("port", socket.getPort());
		serviceNode.putInt("portOnServer", requestedPortOnServer);
		serviceNode.putBoolean("active", active);
		if (requestedHostname != null)
			serviceNode.put("requestedHostname", requestedHostname);
		
		// Flushing the services node also persists the new child node and its keys.
		servicesPrefs.flush();
		
		LOG.trace("Saved in user preferences {}", StringUtils.join(userPrefs.childrenNames(), ", "));
	}
	

	/**
	 * With a serviceID, only that node is removed and socket is ignored. With only a socket, every
	 * node whose stored hostname and port match it is removed.
	 */
	public void removeForwardedService(InetSocketAddress socket, Integer serviceID)
			throws Exception {
		LOG.trace("Removing service {}", serviceID);
		if (socket == null && serviceID == null) {
			throw new IllegalArgumentException("Both socket and serviceID are NULL");
		}
		if (serviceID != null && serviceID <= 0) throw new IllegalArgumentException("serviceID must be greater than 0");
		
		Preferences userPrefs = getUserPreferences();

		// Unlike node(), nodeExists does not create the node, so a missing services tree is
		// reported as an error rather than silently created.
		if (!userPrefs.nodeExists("services")) {
			throw new IllegalStateException("\"services\" node doesn't exist in user preferences");
		}
		
		Preferences servicesPrefs = userPrefs.node("services");
		
		if (serviceID != null) {
			String serviceNodeName = serviceID.toString();
			LOG.trace("Removing service {} from \"services\": {}", serviceNodeName, StringUtils.join(servicesPrefs.childrenNames(), " ,"));
			
			if (servicesPrefs.nodeExists(serviceNodeName)) {
				Preferences serviceNode = servicesPrefs.node(serviceNodeName);
				serviceNode.removeNode();
				servicesPrefs.flush();
			}
			else {
				LOG.warn("No such service {} in preferences", serviceID);
			}
		}
		else {
			LOG.trace("Removing all services for socket {}", socket);
			String[] childNodes = servicesPrefs.childrenNames();
			boolean needFlush = false;
			// Entries with no hostname or a non-positive port are removed too, whatever socket was
			// asked for, but for service 80, which is kept without a saved socket.
			for (String nodeName : childNodes) {
				Preferences serviceNode = servicesPrefs.node(nodeName);
				String hostname = serviceNode.get("hostname", null);
				int port = serviceNode.getInt("port", -1);
				if (hostname == null || port <= 0) {
					if (!String.valueOf(LinkServices.HTTP.getServiceId()).equals(nodeName)) {
						serviceNode.removeNode();
						needFlush = true;
					}
				}
				else if (hostname.equalsIgnoreCase(socket.getHostString())
						&& port == socket.getPort()) {
					serviceNode.removeNode();
					needFlush = true;
					LOG.trace("Socket {} removed. It was bound to service {}", socket, nodeName);
				}
			}
			// Flushing happens only when at least one node was removed.
			if (needFlush)
				servicesPrefs.flush();
		}
	}
	
	/**
	 * Never throws for read failures: errors are logged, and whatever was collected so far is
	 * returned along with the HTTP default. Active nodes lacking a hostname or having a port below
	 * 1 are skipped, except the HTTP service. Inactive nodes are returned as stored, without
	 * options. The result follows HashMap order, not preference order.
	 */
	public Collection<ForwardedService> getForwardedServices()
			throws Exception {
		Map<Integer, ForwardedService> fsActiveMap = new HashMap<Integer, ForwardedService>();
		Map<Integer, ForwardedService> fsInactiveMap = new HashMap<Integer, ForwardedService>();
		
		// get saved services
		try {
			Preferences userPrefs = getUserPreferences();
			
			Preferences servicesPrefs = userPrefs.node(LinkServicePrefs.SERVICES_ROOT.getKey());
			String[] childNodes = servicesPrefs.childrenNames();
			for (String nodeName : childNodes) {
				Preferences serviceNode = servicesPrefs.node(nodeName);
				String hostname = serviceNode.get(LinkServicePrefs.HOSTNAME.getKey(), null);
				int port = serviceNode.getInt(LinkServicePrefs.PORT.getKey(), -1);
				int portOnServer = serviceNode.getInt(LinkServicePrefs.PORT_ON_SERVER.getKey(), -1);
				String requestedHostname = serviceNode.get(LinkServicePrefs.REQUESTED_HOSTNAME.getKey(), null);
				try {
					// Node names that are not integers are logged and skipped. A node without an
					// active key counts as active.
					int serviceID = Integer.valueOf(nodeName);
					boolean isActive = serviceNode.getBoolean(LinkServicePrefs.IS_ACTIVE.getKey(), true);
					if (isActive) {
						LOG.info("Service {} is active", serviceID);
						// service 80 (http forwarding) is allowed without a saved socket
						if ((hostname == null || port <= 0) && serviceID != LinkServices.HTTP.getServiceId()) {
							LOG.warn("Wrong socket [{}:{}] in preferences for serviceID {}",
									hostname, port, serviceID);
							continue;
						}
						ForwardedService fs = new ForwardedService(serviceID, hostname
								, port, portOnServer, requestedHostname, isActive);
						
						// read service options
						LinkServices ls = LinkServices.getServiceMap().get(serviceID);
						// Only services known to LinkServices that declare option keys get
						// options. Each option falls back to its declared default when the options
						// node lacks the key.
						if (ls != null) {
							Map<? extends LinkServicePrefs, Object> keys = ls.getOptionKeys();
							
							if (keys != null) {
								Map<String, Object> options = new LinkedHashMap<String, Object>();
								String optionNodeName = LinkServicePrefs.OPTIONS_NODE.getKey();
								LOG.trace("Option node {} exists: {}", optionNodeName, serviceNode.nodeExists(optionNodeName));
								// node() creates the options node in memory if it is missing; this
								// method never flushes it.
								Preferences optionsPrefs = serviceNode.node(optionNodeName);
								LOG.trace("Service options path: {} has {} items", optionsPrefs.absolutePath(), keys.entrySet().size());
								for (Map.Entry<? extends LinkServicePrefs, Object> entry : keys.entrySet()) {
									LinkServicePrefs lsp = entry.getKey();
									// determine value class
									Class<?> valueClass = lsp.getValueClass();
									String key = lsp.getKey();
									Object defaultValue = entry.getValue();
									LOG.trace("Defalut value for {} = {}", key, defaultValue);
									
									// Boolean options are read with their type. Every other option
									// is returned as the stored string, or as the default's
									// toString, so numeric options come back as strings. Example:
									// with a declared default of true and no stored key, the
									// option is true.
									if (Boolean.class.isAssignableFrom(valueClass)) {
										boolean defaultBooleanVal = (boolean)defaultValue;
										boolean val = optionsPrefs.getBoolean(key, defaultBooleanVal);
										LOG.trace("pref value for {} {} = {}", optionsPrefs.absolutePath(), key, val);
										options.put(key, val);
									}
									else {
										options.put(key, optionsPrefs.get(lsp.getKey()
													, defaultValue == null ? null : defaultValue.toString()));
									}
									
								}
								// An empty map is not set, so a service whose option map ends up
								// empty gets no options from here.
								if (!options.isEmpty()) {
									LOG.trace("Options for {}: {}", serviceID, options);
									fs.setOptions(options);
								}
							}
						}
						
						fsActiveMap.put(serviceID, fs);
					}
					else {
						LOG.info("Service {} is inactive", serviceID);
						fsInactiveMap.put(serviceID, new ForwardedService(serviceID, hostname
								, port, portOnServer, requestedHostname, isActive));
					}
				}
				catch (NumberFormatException e) {
					LOG.error("ServiceID {} is not number in preferences", nodeName);
				}
			}
		}
		catch (Exception e) {
			LOG.error("Failed to get extra services from user preferences");
		}
		
		// add http forwarding (service 80) as default
		int httpServiceId = LinkServices.HTTP.getServiceId();
		// The default HTTP entry has no socket (null hostname, port -1), no requested port and no
		// requested hostname.
		if (!fsActiveMap.containsKey(httpServiceId)
				&& !fsInactiveMap.containsKey(httpServiceId)) {
			fsActiveMap.put(httpServiceId
					, new ForwardedService(httpServiceId, null, -1, -1, null, true));
		}
		
		// merge active and inactive services 
		fsActiveMap.putAll(fsInactiveMap);
		
		// Inactive entries are added to the active map, giving one result keyed by service ID.
		LOG.trace("Getting saved extra services: {}", fsActiveMap);
		
		return fsActiveMap.values();
	}

	/**
	 * Writes each given service over its node, creating the node if needed. Nodes of services
	 * missing from the collection are left untouched. A null hostname, requested hostname or
	 * options map removes the stored key or options node, so stale values do not survive. A single
	 * flush at the end persists every node under the services root.
	 */
	public void setForwaredServices(Collection<ForwardedService> extraServices)
			throws Exception {
		Preferences userPrefs = getUserPreferences();
		
		Preferences servicesPrefs = userPrefs.node(LinkServicePrefs.SERVICES_ROOT.getKey());
		
		for (ForwardedService fs : extraServices) {
			LOG.trace("Saving settings for service {}", fs.getServiceID());
			Preferences serviceNode = servicesPrefs.node(Integer.toString(fs.getServiceID()));
			if (fs.getHostname() == null) {
				serviceNode.remove(LinkServicePrefs.HOSTNAME.getKey());
			}
			else {
				serviceNode.put(LinkServicePrefs.HOSTNAME.getKey(), fs.getHostname());
			}
			serviceNode.putInt(LinkServicePrefs.PORT.getKey(), fs.getPort());
			serviceNode.putInt(LinkServicePrefs.PORT_ON_SERVER.getKey(), fs.getRequestedPortOnServer());
			
			// RequestedHostname parameter
			if (fs.getRequestedHostname() == null ) { 
				serviceNode.remove(LinkServicePrefs.REQUESTED_HOSTNAME.getKey());
			}
			else {
				serviceNode.put(LinkServicePrefs.REQUESTED_HOSTNAME.getKey(), fs.getRequestedHostname());
			}
			
			// IsActive parameter
			serviceNode.putBoolean(LinkServicePrefs.IS_ACTIVE.getKey(), fs.isActive());
			
			// options
			if (fs.getOptions() == null) {
				if (serviceNode.nodeExists(LinkServicePrefs.OPTIONS_NODE.getKey())) {
					serviceNode.node(LinkServicePrefs.OPTIONS_NODE.getKey()).removeNode();
				}
			}
			else {
				Preferences optionsNode = serviceNode.node(LinkServicePrefs.OPTIONS_NODE.getKey());
				LOG.trace("Options in {}", optionsNode.absolutePath());
				for (Map.Entry<String, Object> entry : fs.getOptions().entrySet()) {
					// Option types come from LinkServicePrefs by key. Unknown keys (null class)
					// and unlisted types are stored as strings via toString. The Boolean and
					// numeric casts need a value of the matching wrapper type; otherwise a
					// ClassCastException ends the save before the flush.
					Class<?> valueClass = LinkServicePrefs.getValueClass(entry.getKey());
					LOG.trace("{} - {} [class: {}]", entry.getKey(), entry.getValue(), valueClass);
					if (valueClass == null) {
						optionsNode.put(entry.getKey(), entry.getValue().toString());
					}
					else if (valueClass.isAssignableFrom(Boolean.class)) {
						LOG.debug("Setting boolean preference {} = {}", entry.getKey(), (boolean)entry.getValue());
						optionsNode.putBoolean(entry.getKey(), (boolean)entry.getValue());
					}
					else if (valueClass.isAssignableFrom(Integer.class)) {
						optionsNode.putInt(entry.getKey(), (int)entry.getValue());
					}
					else if (valueClass.isAssignableFrom(Long.class)) {
						optionsNode.putLong(entry.getKey(), (long)entry.getValue());
					}
					else if (valueClass.isAssignableFrom(Double.class)) {
						optionsNode.putDouble(entry.getKey(), (double)entry.getValue());
					}
					else {
						optionsNode.put(entry.getKey(), entry.getValue().toString());
					}
				}
			}
		}
		// Flushing the services root also persists every child and options node written above.
		servicesPrefs.flush();
	}

}
