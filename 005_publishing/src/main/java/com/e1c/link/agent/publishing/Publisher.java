package com.e1c.link.agent.publishing;

import com.e1c.link.agent.api.CertificateEnroller;
import com.e1c.link.agent.api.CommonPreferencesService;
import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.api.GUIService;
import com.e1c.link.agent.api.KeystoreAware;
import com.e1c.link.agent.api.LoadBalancerAware;
import com.e1c.link.agent.api.PublisherService;
import com.e1c.link.agent.api.exceptions.LinkAgentException;
import com.e1c.link.agent.common.CommonPreferences;
import com.e1c.link.agent.common.E1CRegistry;
import com.e1c.link.agent.common.SecurityUtils;
import com.e1c.link.agent.common.WebUtils;
import com.e1c.link.agent.common.WindowsUtils;
import com.e1c.link.agent.model.FilePathChecker;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.model.LinkServicePrefs;
import com.e1c.link.agent.model.LinkServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Publisher. Runs NGINX as a reverse proxy in front of the control panel
 * and the published infobases; each server or file infobase is served by its
 * own Apache HTTPD instance.
 * 
 * Works as OSGi-{@link org.osgi.service.cm.ManagedService}.
 */
public class Publisher implements PublisherService, KeystoreAware, ManagedService {
  
  /** LOG. */
  private static final Logger LOG = LoggerFactory.getLogger(Publisher.class);
  
  /** Logger for console-purposes. */
  private static final Logger CONSOLE = LoggerFactory.getLogger("systemOut");

  /**
   * Preferences service, used to persist publications and basic authorization
   * settings of the current Windows user.
   */
  private PreferencesService preferencesService;
  
  /**
   * Config admin is used for Nginx only (currently).
   */
  private ConfigurationAdmin configAdmin;
  
  /** Certificate enroller. */
  private CertificateEnroller certEnroller;
  
  /** Distribution directory name. */
  protected static String DISTR_DIR = "distr-dir";
  
  /** IIS configuration template name. */
  protected static String IIS_CONFIG_TEMPLATE = "iis-template.config";
  
  /** The Constant pubNode1c. */
  protected static final String pubNode1c = "1c-publishing";
  
  /** The security node. */
  protected static final String securityNode = "security";

  /** The publishings. */
  private Map<String, Map<String, String>> publishings = new HashMap<>();

  /** The web contextes. */
  private Map<String, Map<String, String>> webContextPathes = new HashMap<>();

  /** The nginx locations. */
  private Map<String, NginxLocation> nginxLocations = new LinkedHashMap<>();

  // Fields for Nginx to configure web-site
  /** The nginx config. */
  private volatile Dictionary<String, ?> nginxProperties;

  /** The e1c registry. */
  private E1CRegistry e1cRegistry = new E1CRegistry();

  // Timeouts for Nginx config file
  /** The Constant PROXY_READ_TIMEOUT. */
  public static final String PROXY_READ_TIMEOUT = "3000s";
  
  /** The Constant PROXY_SEND_TIMEOUT. */
  public static final String PROXY_SEND_TIMEOUT = "60s";
  
  /** The Constant PROXY_CONNECT_TIMEOUT. */
  public static final String PROXY_CONNECT_TIMEOUT = "60s"; 
  
  /** The Constant KEEPALIVE_TIMEOUT. */
  public static final String KEEPALIVE_TIMEOUT = "30s";
  
  /** The Constant ATTR_HIDDEN. */
  public static final String ATTR_HIDDEN = "isHidden";
  
  /** The Constant ATTR_WINAUTH. */
  public static final String ATTR_WINAUTH = "isWinAuth";
  
  /** The UA pattern for HTTP client recognition */
  public static String UA1C_PATTERN = "^(1C)";
  
  // ==========
  // Nginx flow control
  /** The has nginx process. */
  protected volatile boolean hasNginxProcess = false;
  
  /** The nginx lock. */
  protected Object nginxLock = new Object();
  
  /** The http net ips. */
  protected Set<NetworkInterface> httpNetIfs;

  /** The https net ips. */
  protected Set<NetworkInterface> httpsNetIfs;

  /** The cp lock. */
  private Object cpLock = new Object();
  
  /** The cp port. */
  private volatile int cpPort = 0;
  
  /** The cache is published. */
  private boolean cacheIsPublished = false;
  
  /** The proxy host map. */
  Map<String, String> proxyHostMap = new ConcurrentHashMap<>();
  
  /** The load balancer aware tracker. */
  protected ServiceTracker loadBalancerAwareTracker;
  
  /** The initialized successfully. */
  private boolean initializedSuccessfully = false;
  
  /** The publication limit. */
  private int publicationLimit = 5;

  /** The is noticed about file path. */
  private boolean isNoticedAboutFilePath = false;
  
  /** The is wrong file path. */
  private boolean isWrongFilePath = false;
  
  /** The Constant newLine. */
  private static String newLine = System.getProperty("line.separator");
  
  /** Local port of the conditional server. */
  private int conditionalServerPort = 0;
  
  /**
   * Instantiates a new publisher.
   */
  public Publisher() {
  }
  
  /**
   * Inits the.
   */
  public synchronized void init() {
    // Everything below runs once per activation; the flag set near the end gates startWeb,
    // processNginxStart and bindControlPanelService, so an exception thrown before that point
    // leaves the publisher unable to start any web server.
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    
    // Web servers work only if the agent is located in an ASCII-only file path
    File rootDir = new File("web-servers");
    // The relative web-servers directory resolves against the process working directory; a path
    // with non-ASCII or non-printable characters sets isWrongFilePath, which makes
    // processNginxStart and bindControlPanelService return early and makes checkAsciiPath show an
    // alert when a GUIService binds.
    if (!StringUtils.isAsciiPrintable(rootDir.getAbsolutePath())) {
      isWrongFilePath = true;
      LOG.warn("1C:Link agent MUST be located in directory with file path contining only ASCII-symbols - no national charactes!!! File path is: {}", rootDir.getAbsolutePath());
    }
    
    // Register as managed service for the "WebServers" configuration
    Dictionary<String, Object> properties = new Hashtable<String, Object>();
    // Registering under the PID WebServers makes ConfigurationAdmin deliver that configuration to
    // updated(); startWeb writes its port choices to the same PID, so they come back to this
    // object through updated().
    properties.put(Constants.SERVICE_PID, "WebServers");
    bundle.getBundleContext().registerService(ManagedService.class, this, properties);

    // Track services that are notified about load-balancer updates
    loadBalancerAwareTracker = new ServiceTracker(bundle.getBundleContext(), LoadBalancerAware.class.getName(), null);
    // The tracker must be open before processNginxStart calls getServices on it; destroy closes it
    // again.
    loadBalancerAwareTracker.open();

    // Prepare folder with web servers, taken from bundle resources
    if (! Files.exists(rootDir.toPath())) {
      // This block runs only when web-servers is absent, so if one of the three extractions below
      // fails and is merely logged, its files are not pulled again on a later start because the
      // directory now exists.
      LOG.debug("Pulling files to {}", rootDir.getAbsolutePath());
      rootDir.mkdir();
      try {
        pullFilesFromBundle(rootDir,"apache-httpd");
      } catch (IOException e) {
        LOG.error("Failed to get out Apache HTTPD files", e);
      }
    
      try {
        // The extracted Nginx tree gets an empty temp directory; processNginxStart separately
        // creates temp and logs under web-config, which is the prefix it passes to Nginx.
        File mainDir = pullFilesFromBundle(rootDir,"nginx-server");
        File tempDir = new File(mainDir, "temp");
        tempDir.mkdirs();
      } catch (IOException e) {
        LOG.error("Failed to get out Nginx files", e);
      }
      
      // docs-base
      try {
        // docs-base supplies the robots.txt that both LINK servers alias in the generated
        // configuration.
        pullFilesFromBundle(rootDir, "docs-base");
      } catch (IOException e) {
        LOG.error("Failed to get out Nginx files", e);
      }
    }
    
    // The registry must be loaded before addPublication asks it for installed web module versions
    // and their install locations.
    e1cRegistry.init();
    
    // Kills any Nginx and HTTPD processes whose pid files are still in web-config and deletes
    // their files, so leftover processes do not keep holding ports before startWeb probes them.
    closeProcesses();
    
    initializedSuccessfully = true;
    
    // Ephemeral port for the conditional server
    conditionalServerPort = WebUtils.getEphemeralPort();

    LOG.trace("Publisher is initialized");
  }
  
  /**
   * This method is called when the bundle is stopped, destroyed.
   */
  public void destroy() {
    // Stops the web servers through the same pid-file scan that init uses and then releases the
    // tracker; the null check covers a destroy without a completed init.
    LOG.trace("Destroying Publisher (Nginx + Apache HTTPD)");
    closeProcesses();
    if (loadBalancerAwareTracker != null) {
      loadBalancerAwareTracker.close();
    }
  }
  
  /**
   * Pull files from bundle.
   *
   * @param root
   *          the root
   * @param bundlePath
   *          the bundle path
   * @return the directory of the pulled files
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  protected File pullFilesFromBundle(final File root, final String bundlePath) throws IOException {
    // findEntries with a null pattern and recursion returns every entry under bundlePath; entry
    // paths start with bundlePath, so each file lands under root and the returned mainDir is
    // root/bundlePath.
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    File mainDir = new File(root, bundlePath);
    Enumeration<URL> files = bundle.findEntries(bundlePath, null, true);
    
    while (files.hasMoreElements()) {
      URL entry = files.nextElement();
      LOG.debug("{} URL: {}, Path: {}", bundlePath, entry, entry.getPath());
      // Bundle directory entries end with a slash and are created even when empty, so directory
      // structure survives without files.
      if (entry.getPath().endsWith("/")) {
        File aDir = new File(root, entry.getPath());
        aDir.mkdirs();
      } else {
        File aFile = new File(root, entry.getPath());
        File aDir = aFile.getParentFile();
        aDir.mkdirs();
        // An IOException from creating, opening or copying propagates out of the loop, so the
        // remaining entries of this bundlePath are not extracted and the caller only logs the
        // failure.
        aFile.createNewFile();
        OutputStream output = new FileOutputStream(aFile);
        InputStream input = entry.openConnection().getInputStream();
        IOUtils.copy(input, output);
        output.close();
        input.close();
        // launchers must stay executable
        aFile.setExecutable(aFile.getName().endsWith(".exe"));
      }
    }
    return mainDir;
  }

  /**
   * Stops previously started Nginx and Apache HTTPD processes and deletes their
   * config and pid files.
   */
  public synchronized void closeProcesses() {
    // Clean WWW root for remained Apache instances
    File webserversDir = new File("web-servers");
    // Processes are found only through pid files in web-config: nginx.pid for Nginx and
    // httpd-<port>.pid for each HTTPD, the same name addPublication records as apachePidFile.
    File configDir = new File(webserversDir, "web-config");

    // Close Nginx
    File nginxPidFile = new File(configDir, "nginx.pid");
    LOG.trace("reading nginx pid file: {}", nginxPidFile.getAbsolutePath());
    try {
      if (nginxPidFile.exists()) {
        String pidId = FileUtils.readFileToString(nginxPidFile);
        if (StringUtils.isNotBlank(pidId)) {
          pidId = pidId.trim();
          LOG.trace("Brute killing previous instance of NGINX. PID={}", pidId);
          // taskkill with /T /F force-kills the whole process tree, so child processes of Nginx
          // end with the master; a non-zero exit value only logs the command's stderr.
          Process process = Runtime.getRuntime().exec("taskkill /PID " + pidId + " /T /F");
          int exitVal = process.waitFor();
          if (exitVal != 0) {
            StringWriter output = new StringWriter();
            IOUtils.copy(process.getErrorStream(), output,
                    Charset.defaultCharset());
            LOG.error("Error closing previous NGINX with PID {}: {}", pidId, output.toString());
          }
        }
      }
    } catch (Throwable t) {
      // Failures here are logged only at trace level, so they are silent at default levels, and
      // the pid file is deleted below either way.
      if (LOG.isTraceEnabled()) {
        LOG.error("Failed to close nginx", t);
      }
    }

    // Deleting the pid file even after a failed kill means a later call will not retry that
    // process id.
    nginxPidFile.delete();
    LOG.trace("nginx pid file deleted");
    
    // Close Apaches:
    File[] httpdPidFiles = configDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Matches one pid file per Apache instance, for example httpd-51234.pid for an instance on
        // port 51234.
        return name.startsWith("httpd-") && name.endsWith(".pid");
      }
    });
    if (httpdPidFiles != null) {
      for (File pidFile : httpdPidFiles) {
        try {
          String httpdPID = FileUtils.readFileToString(pidFile);
          if (StringUtils.isNotBlank(httpdPID)) {
            httpdPID = httpdPID.trim();
            Process process = Runtime.getRuntime().exec(
              "taskkill /PID " + httpdPID + " /T /F");
            int exitVal = process.waitFor();
            if (exitVal != 0) {
              StringWriter output = new StringWriter();
              IOUtils.copy(process.getErrorStream(), output,
                      Charset.defaultCharset());
              LOG.error("Error closing previous HTTPD with PID {}: {}", httpdPID, output.toString());      
            }
          }
        } catch (Throwable t) {
          if (LOG.isTraceEnabled()) {
            LOG.error("Failed to close httpd", t);
          }
        }
      }
    }
    
    // Delete config-file and pid-files for Nginx and apaches
    File []deleteFiles = configDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String fileName) {
        // Removes the httpd pid files just handled and any other files with the 1c- or httpd-
        // prefix; nginx.conf does not match and is instead overwritten by processNginxStart.
        return fileName.startsWith("1c-") || fileName.startsWith("httpd-");
      }
    });
    if (deleteFiles != null) {
      for (File deleteFile : deleteFiles) {
        deleteFile.delete();
      }
    }
    LOG.debug("All previous webservers are stopped: closeProcesses()");
  }

  /**
   * Start web.
   *
   * @return true, if successful
   * @throws IOException Signals that an I/O exception has occurred.
   */
  protected boolean startWeb () throws IOException {
    // Returns without touching the configuration until init has finished; configAdmin must already
    // be bound, as it is when bindConfigAdmin calls this.
    if (!initializedSuccessfully) return false;
    
    LOG.debug("determining tcp-ports for Nginx");
    // getConfiguration creates the configuration object if it does not exist, and getProperties
    // returns null until it has been updated once, hence the fresh Hashtable with the PID.
    Configuration config = configAdmin.getConfiguration("WebServers");
    Dictionary<String, Object> props = config.getProperties();
    if (props == null) {
      LOG.debug("Configuration for {} doesn't exist", "WebServers");
      props = new Hashtable<>();
      props.put(Constants.SERVICE_PID, "WebServers");
    }
    boolean portsUpdated = false;

    // LAN HTTP is checked on the addresses from SecurityUtils.getIP4 with 80 preferred; the https
    // key has no preferred port, LINK HTTPS prefers 8443 and LINK HTTP prefers 8081, and those
    // three are checked with null addresses.
    if (checkPort(props, "nginx.port.http", 80, SecurityUtils.getIP4()))
      portsUpdated = true;
    if (checkPort(props, "nginx.port.https", 0, null))
      portsUpdated = true;
    if (checkPort(props, "nginx.port.https.link", 8443, null))
      portsUpdated = true;
    if (checkPort(props, "nginx.port.http.link", 8081, null))
      portsUpdated = true;
    
    // Writing changed ports makes ConfigurationAdmin call updated(), which builds and starts
    // Nginx, so false here means the start is left to that callback; true means the stored ports
    // were all usable as they are.
    if (portsUpdated) {
      LOG.debug("updating web servers configuration");
      config.update(props);
      return false;
    }

    return true;
  }

  /**
   * Check port.
   *
   * @param props the props
   * @param key the key
   * @param desiredPort the desired port
   * @param addresses the addresses to check the port on
   * @return true, if successful
   */
  protected boolean checkPort(Dictionary<String, Object> props, String key, int desiredPort, Collection<InetAddress> addresses) {
    // Returns true only when it wrote a new port into props. A stored free port returns false; a
    // stored value of 0 or less asks for a port near desiredPort; a stored busy port asks
    // WebUtils.getEphemeralPort with 0; an absent key asks with desiredPort. A lookup giving 0 or
    // less leaves props untouched.
    Object oPort = props.get(key);
    if (oPort != null) {
      int port;
      if (oPort instanceof Integer) {
        port = (Integer) oPort;
      } else {
        // Values are accepted as Integer or String; an unparsable string aborts with
        // IllegalStateException naming the key, for example nginx.port.http is not an integer:
        // abc.
        String sPort = (String) oPort;
        try {
          port = Integer.parseInt(sPort);
        } catch (NumberFormatException e) {
          LOG.error("Port (string) cannot be cast to integer: {}", sPort);
          throw new IllegalStateException(key + " is not an integer: " + sPort);
        }
      }
      if (port <= 0) {
        port = WebUtils.getEphemeralPort(desiredPort, addresses);
        if (port > 0) {
          props.put(key, port);
          return true;
        }
      } else if (!WebUtils.isPortAvailable(port, addresses)) {
        // Port is busy, find next
        port = WebUtils.getEphemeralPort(0, addresses);
        if (port > 0) {
          props.put(key, port);
          return true;
        }
      }
    } else {
      int port = WebUtils.getEphemeralPort(desiredPort, addresses);
      if (port > 0) {
        props.put(key, port);
        return true;
      }
    }
    return false;    
  }
  

  /**
   * Builds the NGINX config.
   *
   * @return the config
   * @throws Exception 
   * @throws IllegalStateException
   *           if NGINX properties are not defined
   */
  @SuppressWarnings("deprecation")
  private synchronized String getNginxConfig() throws Exception {
    // The configuration can only be built after updated() has stored the WebServers properties;
    // each of the three required port keys missing throws IllegalStateException, while
    // nginx.port.https is not read here.
    if (nginxProperties == null)
      throw new IllegalStateException("NGINX properties are not defined");

    Object oLanHttpPort = nginxProperties.get("nginx.port.http");
    if (oLanHttpPort == null)
      throw new IllegalStateException("nginx.port.http is not defined in WebServers configuration");
    int lanHttpPort = objectToInt(oLanHttpPort);

    Object oLinkPort = nginxProperties.get("nginx.port.https.link");
    if (oLinkPort == null)
      throw new IllegalStateException("nginx.port.https.link is not defined in WebServers configuration");
    int linkPort = objectToInt(oLinkPort);

    Object oLinkHttpPort = nginxProperties.get("nginx.port.http.link");
    if (oLinkHttpPort == null)
      throw new IllegalStateException("nginx.port.http.link is not defined in WebServers configuration");
    int linkHttpPort = objectToInt(oLinkHttpPort);

    String backendServerName = null;
    int backendServerPort = 0;
    try {
      Bundle bundle = FrameworkUtil.getBundle(getClass());
      // The template is read from the bundle, not from the extracted copy on disk, and forms the
      // head of the file; the error_log line and the whole http block are appended after its
      // content.
      InputStream inputStream = bundle.getEntry("nginx-server/conf/nginx.conf")
              .openConnection().getInputStream();
      StringWriter writer = new StringWriter();
      IOUtils.copy(inputStream, writer, "UTF-8");
      inputStream.close();

      StringBuilder sb = new StringBuilder(writer.toString());

      // Add general web-server config
      sb.append(newLine).append("error_log  logs/nginx_errors.log;");

      // Block HTTP
      int maxSize = 100;
      // The http block opened here stays open until the mime types and a closing brace are
      // appended at the very end, so every server below is nested in it.
      sb.append(newLine).append("http {").append(newLine);
      sb.append("\tdefault_type application/octet-stream;")
              .append(newLine);
      // With proxy_buffering off responses are passed on as they arrive from the backend;
      // client_max_body_size caps request bodies at maxSize megabytes, here 100m.
      sb.append("\tproxy_buffering off;").append(newLine);
      sb.append("\tsendfile on;").append(newLine);
      sb.append("\tkeepalive_timeout 15;").append(newLine);
      sb.append("\tkeepalive_requests 200;").append(newLine);
      sb.append("\tclient_max_body_size ").append(maxSize).append("m;")
              .append(newLine);

      // Upstreams for all IBs
      proxyHostMap.clear();
      for (Entry<String, NginxLocation> location : nginxLocations
              .entrySet()) {
        NginxLocation nLoc = location.getValue();

        // Verify the upstream is not a predefined context
        try {
          // valueOf throws IllegalArgumentException for any name that is not an enum constant, so
          // the catch branch is the normal path for publications and the control panel.
          PredefinedContext.valueOf(nLoc.getUpstreamName());
          LOG.warn("{} is predefined context. That is OK.",
                  nLoc.getUpstreamName());
        } catch (IllegalArgumentException e) {
          LOG.debug("{} is not predefined context. That is OK",
                  nLoc.getUpstreamName());
          sb.append(newLine);

          String path = location.getKey();

          // Get backend server name and update config for HTTP protocol
          try {
            URL url = new URL(nLoc.getBackendUrl());
            backendServerName = url.getHost();
            backendServerPort = url.getPort();
            // URL.getPort gives -1 when the URL has no explicit port, so the scheme default is
            // filled in: 443 for https, 80 for http; other schemes keep -1.
            if (backendServerPort < 0) {
              if (url.getProtocol().equalsIgnoreCase("https")) {
                backendServerPort = 443;
              } else if (url.getProtocol().equalsIgnoreCase("http")) {
                backendServerPort = 80;
              }
            }
            // proxyHostMap keys are reported to load balancers as "weblocations"; it is refilled
            // at each build, so a removed publication leaves it.
            proxyHostMap.put(path, backendServerName + ":"
                    + backendServerPort);
          } catch (Exception e1) {
            // Rethrowing aborts the whole build; processNginxStart turns this into an
            // IllegalStateException, so no new configuration content is written and Nginx is
            // neither started nor reloaded.
            LOG.warn("Failed to get backend server from {} : {}", nLoc.getBackendUrl(), e1.getMessage());
            throw e1;
          }

          if (backendServerName != null) {
            sb.append("\tupstream ").append(nLoc.getUpstreamName())
                    .append(" {").append(newLine);
            sb.append("\t\tserver ").append(backendServerName)
                    .append(":").append(backendServerPort).append(";")
                    .append(newLine);
            sb.append("\t}").append(newLine).append(newLine);
          }
        }
      }

      File webSrvDir = new File("web-servers");
      File docsBase = new File(webSrvDir, "docs-base");
      File webConfigDir = new File(webSrvDir, "web-config");
      // NGINX Server
      File sslDir = new File(webConfigDir, "ssl");
      String fqdn = null;
      File crtFile = null, keyFile = null;
      // The keystore is exported as <fqdn>.crt and <fqdn>.key under web-config/ssl. fqdn stays
      // null if no enroller is bound or any step fails, and a null fqdn suppresses both LINK
      // servers below, leaving only the conditional and LAN servers.
      if (certEnroller != null) {
        LOG.debug("Configuring NGINX SSL");
        KeystoreMetaData kmd = null;
        try {
          kmd = certEnroller.getKeystoreMetaData();
          sslDir.mkdirs();
          crtFile = new File(sslDir, kmd.getFqdn() + ".crt");
          keyFile = new File(sslDir, kmd.getFqdn() + ".key");
          LOG.debug("NGINX ssl_key: {} ssl_cert: {}",
                  keyFile.getAbsolutePath(),
                  crtFile.getAbsolutePath());

          crtFile.createNewFile();
          keyFile.createNewFile();

          certEnroller.exportToPEM(kmd.getCertificateChain(),
                  crtFile);
          certEnroller.exportToPEM(new Object[] { kmd.getKey() }, keyFile);

          fqdn = kmd.getFqdn();

        } catch (Exception e) {
          LOG.warn("Wrong keystore in certificate enroller: {}",
                  e.getMessage());
        }
      }
      
      // 1. Conditional server on a localhost port, proxying to the status code page
      NginxLocation condLoc = nginxLocations.get(PredefinedContext.StatusCode.getPath());
      // The conditional server listens only on loopback and proxies every request to the
      // StatusCode backend; the @StatusCode named location in the LINK HTTP server forwards to it.
      // It is absent until bindControlPanelService has added the StatusCode location.
      if (condLoc != null) {
        sb.append("\t# conditional server").append(newLine);
        sb.append("\tserver{").append(newLine);
        sb.append("\t\tlisten ").append("127.0.0.1").append(":").append(conditionalServerPort)
                .append(";").append(newLine);
        sb.append("\t\tlocation / {").append(newLine);
        sb.append("\t\t\tproxy_pass ").append(condLoc.getBackendUrl())
                .append(";").append(newLine);
        sb.append("\t\t}").append(newLine);
        sb.append("\t}").append(newLine).append(newLine);
      } else {
        LOG.warn("Conditional server is not defined for path {}", PredefinedContext.StatusCode.getPath());
      }
      
      // 2. HTTPS:ML (LINK)
      // HTTPS server
      if (fqdn != null && crtFile != null && keyFile != null) {
        sb.append("\t# HTTPS config for LINK").append(newLine);
        sb.append("\tserver{").append(newLine);
        sb.append("\t\tlisten ").append("127.0.0.1").append(":").append(linkPort)
                .append(";").append(newLine);
        sb.append("\t\tkeepalive_requests 100;").append(newLine);
        sb.append("\t\tssl    on;").append(newLine);
        sb.append("\t\tssl_certificate ").append("ssl/").append(crtFile.getName())
                .append(";").append(newLine);
        sb.append("\t\tssl_certificate_key ").append("ssl/").append(keyFile.getName())
                .append(";").append(newLine);

        sb.append(newLine).append(newLine);

        sb.append("\t\tproxy_connect_timeout ").append(PROXY_CONNECT_TIMEOUT)
                .append(";").append(newLine);
        sb.append("\t\tproxy_read_timeout ").append(PROXY_READ_TIMEOUT)
                .append(";").append(newLine);
        sb.append("\t\tproxy_send_timeout ").append(PROXY_SEND_TIMEOUT)
                .append(";").append(newLine);
        sb.append("\t\tkeepalive_timeout ").append(KEEPALIVE_TIMEOUT)
                .append(";").append(newLine);

        // Apply Basic auth if user list is defined
        String userList = getBasicAuth();
        // users.txt is rewritten only when the stored list is non-blank; otherwise userAuthFile
        // stays null and no location gets basic auth, whatever an older users.txt contains. The
        // file is referenced by bare name.
        userList = StringUtils.trim(userList);
        File userAuthFile = null;
        if (userList != null && userList.length() > 0) {
          userAuthFile = new File(webConfigDir, "users.txt");
          FileUtils.write(userAuthFile, userList, "UTF-8");
        }
        
        // Common robots.txt
        File robotsTxt = new File(docsBase, "robots.txt");
        String robotsPath = FilenameUtils.normalize(robotsTxt.getAbsolutePath(), true);
        sb.append("\t\tlocation /robots.txt { alias \"").append(robotsPath).append("\"; }").append(newLine).append(newLine);
        
        // HTTPS locations work in order of declaration
        int ibCounter = 0;
        // Locations marked limited are counted in map order; once the count exceeds
        // publicationLimit they are left out of this server and tagged limited with the fqdn in
        // both maps. With a limit of 5 and seven limited publications, the sixth and seventh are
        // skipped.
        for (Entry<String, NginxLocation> location : nginxLocations.entrySet()) {
          String webPath = location.getKey();
          NginxLocation nLoc = location.getValue();

          if (nLoc.isLimited()) {
            ibCounter++;
            if (ibCounter > publicationLimit) {
              // get original info and mark parameters as limited
              Map<String, String> mInfo = webContextPathes.get(webPath);
              String cs = null;
              if (mInfo != null) {
                mInfo.put("limited", fqdn);
                cs = mInfo.get("connectionString");
              }
              if (cs != null) {
                Map<String, String> mInfo2 = publishings
                        .get(cs);
                if (mInfo2 != null) {
                  mInfo2.put("limited", fqdn);
                }
              }
              continue;
            }
          }
          
          // get original info, clear the limited mark and set fqdn
          Map<String, String> mInfo = webContextPathes.get(webPath);
          String cs = null;
          // Locations without a publication record, such as the control panel and predefined
          // paths, have no entry in webContextPathes and are emitted without tagging.
          if (mInfo != null) {
            mInfo.remove("limited");
            mInfo.put("fqdn", fqdn);
            cs = mInfo.get("connectionString");
          }
          if (cs != null) {
            Map<String, String> mInfo2 = publishings.get(cs);
            if (mInfo2 != null) {
              mInfo2.remove("limited");
              mInfo2.put("fqdn", fqdn);
            }
          }

          sb.append(newLine);
          URL url = new URL(nLoc.getBackendUrl());
          String theLocation,
          theUpstream;
          try {
            PredefinedContext pc = PredefinedContext.valueOf(nLoc.getUpstreamName());
            theLocation = "/" + pc.getPath().toLowerCase();
            theUpstream = nLoc.getBackendUrl();
          } catch(IllegalArgumentException e) {
            theLocation = NginxLocation.getWebPathRegex(webPath);
            theUpstream = url.getProtocol() + "://" + nLoc.getUpstreamName();
          }
          
          sb.append("\t\tlocation ").append(theLocation)
                  .append(" {").append(newLine);
          sb.append("\t\t\tproxy_pass ").append(theUpstream).append(";")
                  .append(newLine);

          sb.append("\t\t\tproxy_http_version 1.1;").append(newLine);
          // Clearing the Connection header together with HTTP/1.1 lets Nginx reuse upstream
          // connections instead of forwarding the client's Connection value.
          sb.append("\t\t\tproxy_set_header Connection \"\";");
          sb.append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-For $remote_addr;")
                  .append(newLine);
          sb.append("\t\t\tproxy_set_header Host ")
                  .append(url.getHost());
          if (url.getPort() > -1) {
            sb.append(":").append(url.getPort());
          }
          sb.append(";").append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-Host $host;")
                  .append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-Port 443;")
                  .append(newLine);

          sb.append("\t\t\tproxy_set_header X-Forwarded-Proto $scheme;")
                  .append(newLine);
          sb.append("\t\t\tproxy_redirect ").append(url.getProtocol())
                  .append("://").append(url.getHost());
          if (url.getPort() > -1) {
            sb.append(":").append(url.getPort());
          }
          sb.append("/ https://$http_host/;").append(newLine);

          // Add HTTP Basic if necessary

          LOG.debug("{} is protected: {}", nLoc.getBackendUrl(), nLoc.isProtected());
          // Basic auth is added only to locations flagged protected and only when users.txt was
          // written for this build.
          if (userAuthFile != null && nLoc.isProtected()) {
            sb.append("\t\t\tauth_basic \"secured site\";").append(newLine);
            sb.append("\t\t\tauth_basic_user_file ").append(userAuthFile.getName()).append(";").append(newLine);
          }

          sb.append("\t\t}").append(newLine);
        }

  
        // close bracket for 1C:Link server
        sb.append(newLine).append("\t}").append(newLine);
      }
      
      // 3. HTTP for LINK - only with certificate and if HTTP service is active
      
      boolean httpLink = LinkServices.HTTP.isActiveByDefault();
      // These defaults stand when reading the preferences fails: the HTTP service's default active
      // flag, and both options false, which in setHttpLink means HTTP clients matching
      // UA1C_PATTERN get 501 and other clients are redirected.
      boolean isHttpBrowser = false, isHttp1cClient = false;
      Preferences httpPrefs = null;

      // read previously saved settings
      try {
      CommonPreferencesService cps = CommonPreferences.getInstance();
      Preferences prefs = cps.getUserPreferences();

      // The settings are read from <SERVICES_ROOT>/<HTTP service id>, with the two options in its
      // options child node, through CommonPreferences rather than the bound PreferencesService.
      httpPrefs = prefs.node(LinkServicePrefs.SERVICES_ROOT.getKey() + "/"
              + LinkServices.HTTP.getServiceId());
      httpLink = httpPrefs.getBoolean(LinkServicePrefs.IS_ACTIVE.getKey(),
              LinkServices.HTTP.isActiveByDefault());
      
      Preferences optionsPrefs = httpPrefs.node(LinkServicePrefs.OPTIONS_NODE.getKey());
      LOG.debug("reading options from {}", optionsPrefs.absolutePath());
      isHttpBrowser = optionsPrefs.getBoolean(LinkServicePrefs.OPTION_HTTP_BROWSER.getKey(), false);
      isHttp1cClient = optionsPrefs.getBoolean(LinkServicePrefs.OPTION_HTTP_1C_CLIENT.getKey(), false);
      LOG.info("LINK HTTP settings from preferences: httpBrowser:{}, http1cClient:{}", isHttpBrowser, isHttp1cClient);
      } catch (Exception e) {
        LOG.warn("Failed to get saved settings for HTTP connections. Default settings: allow HTTP, but redirects all to HTTPS");
      }

      // The LINK HTTP server needs both a certificate, shown by a non-null fqdn, and the HTTP
      // service being active.
      if (fqdn != null && httpLink) {
        setHttpLink(sb, linkHttpPort, fqdn, webSrvDir, isHttpBrowser, isHttp1cClient);
      }

      // 4. HTTP for LAN
      {
        // The LAN server listens on each loopback IPv4 address at lanHttpPort and, unlike the LINK
        // servers, emits every location with no publication limit, no HTTPS-only redirect and no
        // basic auth.
        sb.append("\t# HTTP config for LAN").append(newLine);
        sb.append("\tserver{").append(newLine);
        
        // add listening ports
        for (InetAddress ia : getListeningInetAddresses()) {
          sb.append("\t\tlisten ").append(ia.getHostAddress()).append(":")
                  .append(lanHttpPort).append(";").append(newLine);
        }

        sb.append("\t\tkeepalive_requests 200;").append(newLine);
        for (Entry<String, NginxLocation> location : nginxLocations
                .entrySet()) {
          String webPath = location.getKey();
          NginxLocation nLoc = location.getValue();

          sb.append(newLine);
          URL url = new URL(nLoc.getBackendUrl());

          String theLocation,
          theUpstream;
          try {
            PredefinedContext pc = PredefinedContext.valueOf(nLoc.getUpstreamName());
            theLocation = "/" + pc.getPath().toLowerCase();
            theUpstream = nLoc.getBackendUrl();
          } catch(IllegalArgumentException e) {
            theLocation = NginxLocation.getWebPathRegex(webPath);
            theUpstream = url.getProtocol() + "://" + nLoc.getUpstreamName();
          }

          sb.append("\t\tlocation ").append(theLocation)
                  .append(" {").append(newLine);
          sb.append("\t\t\tproxy_pass ").append(theUpstream).append(";")
                  .append(newLine);

          sb.append("\t\t\tproxy_http_version 1.1;").append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-For $remote_addr;")
                  .append(newLine);
          sb.append("\t\t\tproxy_set_header Host ")
                  .append(url.getHost());
          if (url.getPort() > -1) {
            sb.append(":").append(url.getPort());
          }
          sb.append(";").append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-Host $host;")
                  .append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-Port $server_port;")
                  .append(newLine);
          sb.append("\t\t\tproxy_set_header X-Forwarded-Proto $scheme;")
                  .append(newLine);
          sb.append("\t\t\tproxy_redirect ").append(url.getProtocol())
                  .append("://").append(url.getHost());
          if (url.getPort() > -1) {
            sb.append(":").append(url.getPort());
          }
          sb.append("/ http://$http_host/;").append(newLine);

          sb.append("\t\t}").append(newLine);
        }
        sb.append(newLine).append("\t}").append(newLine);
      }
      
      // The full configuration is dumped to the console logger only when it is at debug level and
      // the control panel port is known.
      if (CONSOLE.isDebugEnabled() && (cpPort > 0)) {
        CONSOLE.debug("======NGINX.conf======");
        CONSOLE.debug(sb.toString());
        CONSOLE.debug("======end of NGINX conf======");
      }
      
      // MIME CONFIG

      File nginxDir = new File(webSrvDir, "nginx-server");
      File nginxConfDir = new File(nginxDir, "conf");
      File mimeTypesFile = new File(nginxConfDir, "mime.types");
      // The mime.types file from the extracted copy is inlined inside the http block; when it is
      // missing only a warning is logged and the block closes without it.
      if (!mimeTypesFile.exists()) {
        LOG.warn("File not found {}", mimeTypesFile.getAbsolutePath());
      } else {
        String mimeTypes = FileUtils.readFileToString(mimeTypesFile);
        sb.append(mimeTypes).append(newLine);       
      }
      
      sb.append("}").append(newLine);

      return sb.toString();
    } catch (IOException e) {
      // An IOException while reading the template or writing files is printed and turns into an
      // empty string, which processNginxStart then writes as the configuration.
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Publish cached infobases.
   */
  protected synchronized void publishCachedInfobases() {
    // Runs until one pass completes: a missing PreferencesService throws inside and is logged with
    // the flag still false, so the next call from bindPreferencesService or updated() retries.
    // Each child node of 1c-publishing is one web path.
    if (!cacheIsPublished) {
      try {
        Preferences prefs = getUserPreferences();
        Preferences prefs1c = prefs.node(pubNode1c);
        boolean prefsUpdated = false;
        String[] configNodes = prefs1c.childrenNames();
        LOG.debug("Publishing {} cached infobases", configNodes.length);
        for (String configNode : configNodes) {
          Preferences p1 = prefs1c.node(configNode);
          String webpath = configNode;
          String connectionString = p1.get("connectionString", null);
          // A node without a connection string cannot be republished, so it is removed and the
          // flush below persists the removal.
          if (connectionString == null) {
            p1.removeNode();
            prefsUpdated = true;
            continue;
          }
          // The display name defaults to the node name, which is the web path; a null oldPath
          // means no rename is attempted.
          String webname = p1.get("webname", configNode);
          boolean isHidden = p1.getBoolean(ATTR_HIDDEN, false);
          boolean isWinAuth = p1.getBoolean(ATTR_WINAUTH, false);
          String fqdn = p1.get("fqdn", null);
          String version = p1.get("version", null);
          try {
            addPublication(webname, webpath, null, connectionString, version, fqdn, isHidden, isWinAuth);
          } catch (Exception e) {
            // A failing publication is only logged and the others continue; the flag is still set
            // afterwards, so failed entries are not retried by later calls.
            LOG.error("Faield to add publishing {}: {}", webpath, e.getMessage());
          }
        }
        cacheIsPublished = true;
        if (prefsUpdated)
          prefs1c.flush();
      } catch (Exception e) {
        LOG.error("Failed to get preferences from 1c-publishing", e);
      }
    }
  }

  /**
   * Gets the user preferences.
   *
   * @return the user preferences
   */
  protected Preferences getUserPreferences() {
    // Preferences are kept per current Windows user; without a bound PreferencesService this
    // throws IllegalStateException, which the persisting steps catch and log while in-memory
    // changes remain.
    if (preferencesService == null)
      throw new IllegalStateException(
              "PreferencesService in not yet binded to ConnectorService");

    String username = WindowsUtils.getCurrentWindowsUsername();

    return preferencesService.getUserPreferences(username);
  }

  /**
   * These KeystoreAware and web-context accessors keep no state: setters ignore their argument and
   * getters return null, while the SSL material for Nginx comes from certEnroller in
   * getNginxConfig.
   */
  @Override
  public void setSSLCertificate(X509Certificate certificate) {
  }

  @Override
  public X509Certificate getSSLCertificate() {
    return null;
  }

  @Override
  public void setSSLKey(KeyPair key) {
  }

  @Override
  public KeyPair getSSLKey() {
    return null;
  }

  @Override
  public void setWebContextConfig(Map<String, String> webContextConfig) {
  }

  @Override
  public Map<String, String> getWebContextConfig() {
    return null;
  }

  /**
   * Updating web site must be operation in one thread, another coming threads
   * wait synchronized part.
   *
   * @throws Exception 
   */
  @Override
  public synchronized void updateWebContext() throws Exception {
    // The first call starts Nginx and later calls reload it; a failed start is logged and
    // swallowed with hasNginxProcess still false, so the next call tries a fresh start, while a
    // failed reload is rethrown.
    LOG.debug("Updating web-context by thread: {}", Thread.currentThread().getName());
    
    if (!hasNginxProcess) {
      LOG.info("Starting NGINX");
      try {
        processNginxStart(false);
      } catch (Exception e) {
        LOG.error("", e);
      }
      return;
    }

    LOG.debug("Updating web site...");
    try {
      processNginxStart(true);
      LOG.info("Web site updated!");
    } catch (Exception e) {
      LOG.error("Failed to update NGINX: {}", e.getMessage());
      throw e;
    }
  }

  @Override
  public synchronized boolean addPublication(String name, String path, String oldPath, String connectionString, String version,
          String fqdn, boolean isHidden, boolean isWinAuth) throws Exception {
    // name, path and connectionString must not be blank
    if (StringUtils.isBlank(name))
      throw new LinkAgentException("publication.error.webIbName.isEmpty", "Name is empty");

    // Name, path and connection string are required; a blank name raises the localized
    // LinkAgentException, the other two a plain IllegalArgumentException.
    if (StringUtils.isBlank(path))
      throw new IllegalArgumentException("Path is empty");

    if (StringUtils.isBlank(connectionString))
      throw new IllegalArgumentException("Connection string is empty");

    // Paths are stored in lower case, so IB1 and ib1 are the same publication in webContextPathes,
    // nginxLocations and the preferences; connection strings keep their case and key publishings
    // as given.
    path = path.toLowerCase();

    // On a rename the old publication, with its Apache process, preferences node and Nginx
    // location, is removed before the new path is examined.
    if (StringUtils.isNotBlank(oldPath)) {
      oldPath = oldPath.toLowerCase();
      if (!path.equals(oldPath)) {
        // Firstly remove old publication
        removePublication(oldPath, connectionString);
      }
    }

    // 0. check if already published by webPath
    if (webContextPathes.containsKey(path)) {
      // The same path may only be republished for the same connection string, compared ignoring
      // case. When the stored version is null or equals the requested one, only name, hidden and
      // winAuth are updated in place without restarting Apache; for example stored 8.3.10 with
      // requested null goes on to the restart path instead.
      Map<String, String> m = webContextPathes.get(path);
      String publishedIDBAddr = m.get("connectionString");
      if (StringUtils.isBlank(publishedIDBAddr))
        throw new LinkAgentException("publication.error.connectionString.previous.empty", new String[] { path });

      if (!publishedIDBAddr.equalsIgnoreCase(connectionString)) {
        throw new LinkAgentException("publication.error.path.isOccupied", new String[] { path, publishedIDBAddr });
      }
      boolean isOldPathHidden = Boolean.parseBoolean(m.get("hidden"));
      String oldVersion = m.get("version");
      String oldName = m.get("webname");
      boolean isNameChanged = (oldName != null) && (!oldName.equals(name));
      if ((oldVersion == null) || ((version != null) && (oldVersion != null) && version.equals(oldVersion))) {
        LOG.debug("checking if hidden status is changed");

        // Nothing changed, so false is returned and no state or preferences are touched.
        if ((isOldPathHidden == isHidden) && (!isNameChanged)) {
          LOG.warn("Republish with same version {} and hidden status ({}) - do nothing...", version, isHidden);
          return false;
        }

        // An in-place update needs the existing Nginx location; without it false is returned and
        // the stored record is left unchanged.
        if (!nginxLocations.containsKey(path)) {
          LOG.error("Nginx doesn't has any publishing under /{}", path);
          return false;
        }

        // change it in the web context and publishings pojos
        m.put("connectionString", connectionString);
        m.put("version", version);
        m.put("webpath", path);
        m.put("webname", name);
        m.put("hidden", Boolean.toString(isHidden));
        m.put("winAuth", Boolean.toString(isWinAuth));
        
        // publishings receives a copy while webContextPathes keeps m, so the two maps are separate
        // objects and getNginxConfig tags limited and fqdn in each of them.
        Map<String, String> mm = new HashMap<>();
        mm.putAll(m);
        publishings.put(connectionString, mm);
        webContextPathes.put(path, m);

        // and now persist new value in the preferences
        try {
          // The preference node is rewritten from the updated values; the fqdn comes from whatever
          // getNginxConfig last stored in the record, and a failure here is logged while the
          // in-memory change stays.
          Preferences prefs1c = getUserPreferences().node(pubNode1c);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Personal preferences keeps : {}", StringUtils.join(prefs1c.childrenNames(), " ,"));
          }
          Preferences pubPref = prefs1c.node(path);
          if (connectionString != null)
            pubPref.put("connectionString", connectionString);
          else
            pubPref.remove("connnectionString");

          if (mm.get("fqdn") != null)
            pubPref.put("fqdn", mm.get("fqdn"));
          else
            pubPref.remove("fqdn");

          if (path != null)
            pubPref.put("webpath", path);
          else
            pubPref.remove("webpath");

          if (version != null)
            pubPref.put("version", version);
          else
            pubPref.remove("version");

          if (name != null)
            pubPref.put("webname", name);
          else
            pubPref.remove("webname");
          pubPref.putBoolean(ATTR_HIDDEN, isHidden);
          pubPref.putBoolean(ATTR_WINAUTH, isWinAuth);

          prefs1c.flush();
        } catch (Exception e) {
          LOG.error("Failed to persist status changing in preferences for {}: {}", path, e.getMessage());
        }
        return true;
      }

      // stop old httpd, if version is different

      String pidId = m.get("apachePid");

      // A version change needs the Apache process id to stop the old instance; if neither the
      // record nor its pid file yields one, false is returned and the old publication stays in
      // place.
      if (StringUtils.isBlank(pidId)) {
        LOG.debug("Republishing of non-existed Apache"
                + "  - no PID - trying to read from pid file {}", m.get("apachePidFile"));
        String pidFilePath = m.get("apachePidFile");
        if (StringUtils.isBlank(pidFilePath)) {
          LOG.warn("pid file path is empty. Publication failed.");
          return false;
        } else {
          File f = new File(pidFilePath);
          if (!f.exists()) {
            LOG.warn("pid file {} doesn't exist. Publication failed.", pidFilePath);
            return false;
          }
          pidId = readApachePid(f);
          if (pidId == null) {
            LOG.warn("PID is empty in pid file {}. Publication failed.", pidFilePath);
            return false;
          }
          m.put("apachePid", pidId);
        }
      }

      // Removing the old publication kills its Apache process and clears its entries, after which
      // the code continues exactly as for a first publication on this path.
      removePublication(path, connectionString);
    }

    // 1. check if already published
    if (publishings.containsKey(connectionString))
      throw new IllegalStateException("The infobase " + connectionString + " is already published");

    // The record stores flags as the strings true or false; the same connection string published
    // under another path has already been refused just above.
    Map<String, String> publishingInfo = new HashMap<String, String>();
    publishingInfo.put("connectionString", connectionString);
    publishingInfo.put("version", version);
    publishingInfo.put("webpath", path);
    publishingInfo.put("webname", name);
    publishingInfo.put("hidden", Boolean.toString(isHidden));
    publishingInfo.put("winAuth", Boolean.toString(isWinAuth));
    
    
    // A path already held by a location without a publication record, such as the control panel
    // path, cannot be used for an infobase.
    if (nginxLocations.containsKey(path)) {
      LOG.warn("Nginx has already published /{}", path);
      return false;
    }

    // Web service infobase: the URL is taken from the quoted WS= value
    if (StringUtils.containsIgnoreCase(connectionString, "WS=")) {
      // The connection string must start with WS= followed by a quote or &quot;; group 1 is
      // everything up to the last closing quote, so WS="<url>" yields <url>. No Apache process is
      // started, the URL itself becomes the backend, and the version is dropped from the record.
      LOG.debug("Publishing WS: {}", connectionString);
      String regex = "^(?>[wW][sS]=)(?>\"|&quot;)(.*)(?>\"|&quot;)";
      Pattern pat = Pattern.compile(regex);
      Matcher m = pat.matcher(connectionString);
      if (m.find() == false) {
        throw new IllegalArgumentException("Wrong connection string - " + connectionString);
      }
      String url = m.group(1);
      LOG.debug("URL for reverse-proxing - {}", url);

      // The upstream name comes from NginxLocation.getCounter; being numeric it never matches a
      // PredefinedContext constant, so the location is always treated as a publication.
      String upstream = String.valueOf(NginxLocation.getCounter());
      NginxLocation nLoc = new NginxLocation(upstream, path, url, true);
      nLoc.setLimited(true);
      addNginxLocation(path, nLoc);
      publishingInfo.remove("version");
    } else if (StringUtils.containsIgnoreCase(connectionString, "SRVR=") || StringUtils.containsIgnoreCase(connectionString, "FILE=")) {
      LOG.debug("Publishing Server infobase (1st time): {} under version: \"{}\"", connectionString, version);

      String e1InstallationPath = null;

      // Without any installed web module versions nothing can be served. A blank version takes the
      // first key of the sorted map, and a version missing from the map leaves the install
      // location null, which fails with IllegalStateException.
      SortedMap<String, Map<String, String>> webs = e1cRegistry.getInstalledWeb1C();
      if (webs.isEmpty()) {
        throw new LinkAgentException("publication.error.WebModules.absent", null, "Not found any 1C:Enterprise installation with WebServices", null);
      }

      if (StringUtils.isBlank(version)) {
        version = webs.firstKey();
        publishingInfo.put("version", version);
        LOG.debug("Publishing infobase (1st time) using highest version: {}", version);
      }
      Map<String, String> versionRegParameters = webs.get(version); 
      if (versionRegParameters != null) {
        e1InstallationPath = webs.get(version).get(E1CRegistry.E1CParameter.InstallLocation.getName());
      } else {
        LOG.warn("Nothing has been fetched from windows registry about version \"{}\". "
                + "Publication is failed, because InstallLocation of 1C:Entrerprise is unknown.", version);
      }

      if (e1InstallationPath == null) {
        throw new IllegalStateException("InstallLocation is not found in windows registry for " + version);
      }
      // escaping problems
      String unescapedXml = StringEscapeUtils.unescapeXml(connectionString);
      String escapedXml = StringEscapeUtils.escapeXml11(unescapedXml);
      LOG.debug("1C connection string fixation: {} => {} => {}", connectionString, unescapedXml, escapedXml);

      int apacheHttpPort = WebUtils.getEphemeralPort(0, null);
      String url = "http://127.0.0.1:" + apacheHttpPort + "/" +  path;
      
      boolean winAuthDisabled = false;
      
      Process apacheProcess = ApacheStarter.startApache(escapedXml, path, e1InstallationPath, apacheHttpPort, winAuthDisabled);
      if (apacheProcess == null)
        throw new IllegalStateException("Publication of " + path + " is FAILED - Apache HTTPD not started");
      LOG.debug("URL for reverse-proxing - {}", url);

      String upstream = String.valueOf(NginxLocation.getCounter());
      NginxLocation nLoc = new NginxLocation(upstream, path, url, true);
      nLoc.setLimited(true);
      addNginxLocation(path, nLoc);

      File webserversDir = new File("web-servers");
      File configDir = new File(webserversDir, "web-config");
      // The pid file may not exist yet when this runs; then apachePid stays unset and removal or
      // republishing reread it later from apachePidFile through readApachePid.
      File pidFile = new File(configDir, "httpd-" + apacheHttpPort + ".pid");
      publishingInfo.put("apachePidFile", pidFile.getAbsolutePath());
      if ((pidFile != null) && pidFile.exists() && pidFile.isFile()) {
        try {
          String pidId = FileUtils.readFileToString(pidFile);
          if (StringUtils.isNotBlank(pidId)) {
            pidId = pidId.trim();
            publishingInfo.put("apachePid", pidId);
          }
        } catch (IOException e) {
          LOG.error("Faild to read Apache PID file {}", pidFile.getAbsolutePath());
        }
      }
    }
    
    // A connection string containing none of WS=, SRVR= or FILE= gets no location and no process
    // but is still recorded and persisted below.
    Map<String, String> webContextInfo = new HashMap<String, String>();
    webContextInfo.putAll(publishingInfo);
    
    LOG.debug("Publication: {}", webContextInfo);
    
    publishings.put(connectionString, publishingInfo);
    webContextPathes.put(path, webContextInfo);

    // persist the new publication record in the preferences
    try {
      // New records carry no fqdn, so any fqdn left in an old node at this path is removed; a
      // persisting failure is logged and the publication still counts as successful.
      Preferences prefs1c = getUserPreferences().node(pubNode1c);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Personal preferences keeps : {}", StringUtils.join(prefs1c.childrenNames(), " ,"));
      }
      Preferences pubPref = prefs1c.node(path);
      if (connectionString != null)
        pubPref.put("connectionString", connectionString);
      else
        pubPref.remove("connnectionString");

      if (webContextInfo.get("fqdn") != null)
        pubPref.put("fqdn", webContextInfo.get("fqdn"));
      else
        pubPref.remove("fqdn");

      if (path != null)
        pubPref.put("webpath", path);
      else
        pubPref.remove("webpath");

      if (version != null)
        pubPref.put("version", version);
      else
        pubPref.remove("version");

      if (name != null)
        pubPref.put("webname", name);
      else
        pubPref.remove("webname");

      pubPref.putBoolean(ATTR_HIDDEN, isHidden);
      pubPref.putBoolean(ATTR_WINAUTH, isWinAuth);

      prefs1c.flush();
      LOG.debug("Prefercnes are saved: {} - {} - {}",getUserPreferences().name(), prefs1c.name(), pubPref.absolutePath());

      if (LOG.isDebugEnabled()) {
        LOG.debug("Reading prefs: {}",getUserPreferences().node(pubNode1c).node(path).get("connectionString", "N/A"));
      }
    } catch (Exception e) {
      LOG.error("Failed to persist preferences for {}: {}", path, e.getMessage());
    }

    return true;
  }

  @Override
  public synchronized boolean removePublication(String path, String connectionString) throws Exception {
    // Delegates with null ports.
    return removePublication(path, connectionString, null);
  }

  @Override
  public synchronized boolean removePublication(String path, String connectionString, int[] ports) throws Exception {
    if (path == null)
      throw new IllegalArgumentException("path is NULL");

    // Only the path is lowercased; the connection string must match the publishings key exactly.
    // Maps, preferences and the location are cleared even when no record or pid exists, and
    // nginx.conf is not rebuilt here, so the running Nginx keeps the location until the next
    // updateWebContext.
    path = path.toLowerCase();

    LOG.debug("removing pulication {}", path);
    // Экстракт PID процесса Apache
    Map<String, String> m = webContextPathes.get(path);
    if (m != null) {
      String pidId = m.get("apachePid");

      if (StringUtils.isBlank(pidId)) {
        LOG.warn("apachePid is not defined for {}. Rereading apachePidFile {}",
                path, m.get("apachePidFile"));
        String pidFilePath = m.get("apachePidFile");
        if (StringUtils.isBlank(pidFilePath)) {
          LOG.warn("pid file path is empty. Removing of publication failed.");
        } else {
          File f = new File(pidFilePath);
          if (!f.exists()) {
            LOG.warn("pid file {} doesn't exist. Removing of publication failed.", pidFilePath);
          } else {
            pidId = readApachePid(f);
            if (pidId == null) {
              LOG.warn("PID is empty in pid file {}. Removing of publication failed.", pidFilePath);
            } else {
              m.put("apachePid", pidId);
            }
          }
        }
      }

      if (StringUtils.isNotBlank(pidId)) {
        // taskKill
        try {
          Process p = Runtime.getRuntime().exec(
                  "taskkill /PID " + pidId + " /F /T");
          // Draining stderr before waitFor keeps the child from blocking on a full pipe; its
          // output and exit value go to the process console streams rather than the log.
          InputStream stderr = p.getErrorStream();
          InputStreamReader isr = new InputStreamReader(stderr);
          BufferedReader br = new BufferedReader(isr);
          String line = null;
          while ((line = br.readLine()) != null) {
            System.err.println(line);
          }
          int exitVal = p.waitFor();
          System.out.println("Taskkill Apache process exitValue: " + exitVal);
        } catch (Exception e) {
          LOG.error("Failed to stop Apache HTTPD process with pid {}", pidId);
        }
      } else {
        LOG.warn("Apache instance for [{}] is not stopped, because PID has not been presented.", path);
      }
    }

    // remove publishings
    publishings.remove(connectionString);
    // The return value reports only whether an Nginx location existed for the path, not whether
    // Apache was stopped.
    webContextPathes.remove(path);

    try {
      // Removing the node keeps publishCachedInfobases from restoring this publication at the next
      // start.
      Preferences prefs1c = getUserPreferences().node(pubNode1c);
      prefs1c.node(path).removeNode();
      prefs1c.flush();
      LOG.debug("Prefercnes are deleted: {}", path);
    } catch (Exception e) {
      LOG.error("Failed to delete persist preferences for {}: {}", path, e.getMessage());
    }

    return removeNginxLocation(path) != null;
  }

  @Override
  public Map<String, Map<String, String>> getPublications() {
    // Returns the internal map itself, so changes made through it are seen by later configuration
    // builds.
    return publishings;
  }

  @Override
  public Map<String, Map<String, String>> getWebContextes() {
    // Returns the internal map itself; its keys are the lower-case web paths.
    return webContextPathes;
  }

  /** 
   * Bind certificate enroller.
   *
   * @param certEnroller the cert enroller
   * @param props the props
   */
  public void bindCertificateEnroller(CertificateEnroller certEnroller, Map<String, String> props) {
    // No rebuild is triggered here; the enroller is used at the next updateWebContext.
    this.certEnroller = certEnroller;
    LOG.debug("CertificateEnroller is now linked to Publisher");
  }

  /**
   * Unbind certificate enroller.
   *
   * @param certEnroller the cert enroller
   * @param props the props
   */
  public void unbindCertificateEnroller(CertificateEnroller certEnroller, Map<String, String> props) {
    this.certEnroller = null;
    LOG.debug("CertificateEnroller is unlinked from Publisher");
  }

  /**
   * Bind control panel service.
   *
   * @param controlPanelService
   *          the control panel service
   * @param props
   *          the props
   */
  public void bindControlPanelService(final ControlPanelService controlPanelService, final Map<String, String> props) {
    // The control panel is not proxied when the path is non-ASCII or init has not finished.
    if (isWrongFilePath || !initializedSuccessfully)
      return;
    
    // Locations are added in a separate thread, which waits for HttpService
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String webcontext = props.get("webcontext");
          if (StringUtils.isBlank(webcontext)) {
            throw new IllegalStateException("Wrong webcontext for control panel = "
                    + webcontext);
          }
          String address = props.get("address");
          if (StringUtils.isBlank(address)) {
            throw new IllegalStateException("Wrong address for control panel = "
                    + address);
          }

          String cpPath = WebUtils.normalizeWebPath(webcontext);

          // HttpService has not been found yet. cpPort is checked under the lock that its notify
          // takes, so a bind between the check and the wait still wakes this thread.
          synchronized (cpLock) {
            // A single wait with no loop: if the thread wakes while cpPort is still zero, it ends
            // without adding any location.
            if (cpPort <= 0) {
              LOG.debug("Waiting for HttpService...");
              cpLock.wait();
            }
          }

          LOG.debug("Control Panel is started on port: {}", cpPort);
          if (cpPort > 0) {

            NginxLocation nl = new NginxLocation(cpPath, cpPath, "http://" + address + ":" + cpPort + "/" + cpPath);
            // HTTPS-only takes effect in setHttpLink, where this location only redirects to https;
            // the HTTPS and LAN servers proxy it normally.
            nl.setHttpsOnly(true);
            addNginxLocation(cpPath, nl);

            // Add common path for certificate downloading from agent
            NginxLocation certNl = new NginxLocation(PredefinedContext.CERTIFICATE.name(), PredefinedContext.CERTIFICATE.getPath(),
                    "http://" + address + ":" + cpPort + "/" + cpPath + "/" + PredefinedContext.CERTIFICATE.name());
            // The upstream name equals the enum constant name, so valueOf succeeds in the config
            // builder and these get fixed paths proxied straight to their backend without an
            // upstream block.
            certNl.setPredefined(true);
            addNginxLocation(PredefinedContext.CERTIFICATE.getPath(), certNl);

            // Add root path
            NginxLocation rootNl = new NginxLocation(PredefinedContext.ROOT.name(), PredefinedContext.ROOT.getPath(),
                    "http://" + address + ":" + cpPort + "/" + cpPath + "/" + PredefinedContext.ROOT.name());
            rootNl.setPredefined(true);
            addNginxLocation(PredefinedContext.ROOT.getPath(), rootNl);

            // Add conditional status code path
            NginxLocation statusCodeNl = new NginxLocation(PredefinedContext.StatusCode.name(), PredefinedContext.StatusCode.getPath(),
                    "http://" + address + ":" + cpPort + "/" + cpPath + "/" + PredefinedContext.StatusCode.name() + "/");
            statusCodeNl.setPredefined(true);
            // As conditional, the StatusCode location becomes the named location @StatusCode in
            // the LINK HTTP server, the target of its error_page for 501.
            statusCodeNl.setConditional(true); 
            addNginxLocation(PredefinedContext.StatusCode.getPath(), statusCodeNl);
            
            // reload context if necessary
            updateWebContext();
          }
        } catch (Exception e) {
          LOG.error("Failed to update web context", e);
        }
      }
    });
    t.start();
  }
  
  /**
   * Unbind control panel service.
   *
   * @param controlPanelService
   *          the control panel service
   * @param props
   *          the props
   */
  public void unbindControlPanelService(ControlPanelService controlPanelService, Map<String, String> props) {
    try {
      // Only the control panel location is removed; the CERTIFICATE, ROOT and StatusCode locations
      // stay, and Nginx is not reloaded here.
      String webcontext = props.get("webcontext");
      if (StringUtils.isBlank(webcontext)) {
        LOG.debug("Empty webcontext for control panel, can't remove empty webpath from nginx config");
        return;
      }
      // remove web context
      String webPath = WebUtils.normalizeWebPath(webcontext);
      removeNginxLocation(webPath);
    } catch (Exception e) {
      LOG.error("Failed to remove web context", e);
    }
  }
  
  /**
   * Bind GUI service.
   *
   * @param guiService
   *          the gui service
   * @param params
   *          the params
   */
  public void bindGUIService(GUIService guiService, Map<String, String> params) {
    LOG.info("GUIService is binded");
    // Shows the non-ASCII path alert at most once, when a GUI becomes available.
    checkAsciiPath(guiService);
  }
  
  /**
   * Unbind GUI service.
   *
   * @param guiService
   *          the gui service
   * @param params
   *          the params
   */
  public void unbindGUIService(GUIService guiService, Map<String, String> params) {
    LOG.warn("GUIService is unbinded");
  }
  
  /** 
   * Shows an alert about a non-ASCII file path of the agent, once.
   *
   * @param guiService the gui service
   */
  protected void checkAsciiPath(GUIService guiService) {
    // The path is split into alternating runs of ASCII and non-ASCII characters so the GUI can
    // mark the offending parts. C:\ab\ÄÖ\web-servers gives C:\ab\ as ASCII, ÄÖ as non-ASCII and
    // \web-servers as ASCII; unlike the check in init, control characters count as ASCII here.
    if (isWrongFilePath && !isNoticedAboutFilePath ) {
      File rootDir = new File("web-servers");
      // Split string onto parts: consequently collect identical type path parts 
      List<FilePathChecker> parts = new ArrayList<>();
      StringBuilder sb = new StringBuilder();
      boolean isFirst = true;
      for (char c : rootDir.getAbsolutePath().toCharArray()) {
        // The first character opens the first part; a part's text is only set when the next run
        // begins or after the loop.
        if (isFirst) {
          isFirst = false;
          boolean isAscii = CharUtils.isAscii(c); 
          FilePathChecker fp = new FilePathChecker(null, isAscii);
          parts.add(fp);
          sb.append(c);
        } else {
          FilePathChecker fp = parts.get(parts.size()-1);
          boolean isAscii = CharUtils.isAscii(c); 
          if (fp.isAscii() == isAscii) {
            // соцвпадает со стостояние - отправить символ в буфер
            sb.append(c);
          } else {
          // не совпал: завершить старую часть; создать новую и отправить в нее символ
            fp.setPart(sb.toString());
            sb = new StringBuilder();
            FilePathChecker fp2 = new FilePathChecker(null, isAscii);
            parts.add(fp2);
            sb.append(c);
          }
        }
      }
      // Close the last part
      FilePathChecker lastFP = parts.get(parts.size()-1);
      lastFP.setPart(sb.toString());
      if (guiService != null) {
      try {
        // closeBundle is passed by reflection as the alert's callback; the notice flag is set only
        // when the call succeeds, so a failed alert is tried again on the next GUI bind.
        guiService.showFilePathAlert(parts, this, this.getClass().getMethod("closeBundle"), new Object[0]);
        isNoticedAboutFilePath = true;
      } catch (Exception e) {
        LOG.debug("FAILED to call GUI alert", e);
      }
      } else {
        LOG.warn("guiService is NULL");
      }
    }
  }

  /**
   * Bind preferences service.
   *
   * @param preferencesService
   *          the preferences service
   * @param props
   *          the props
   */
  public void bindPreferencesService(PreferencesService preferencesService, Map<String, String> props) {
    this.preferencesService = preferencesService;
    LOG.debug("PreferencesService is linked to Publisher - start publishing cached infobases");
    // Cached infobases get records, locations and Apache processes here, but Nginx only serves
    // them after the next updated() or updateWebContext.
    publishCachedInfobases();
  }

  /**
   * Unbind preferences service.
   *
   * @param preferencesService
   *          the preferences service
   * @param props
   *          the props
   */
  public void unbindPreferencesService(PreferencesService preferencesService, Map<String, String> props) {
    // Afterwards getUserPreferences throws, so publication changes still update memory but are not
    // persisted.
    this.preferencesService = null;
    LOG.debug("PreferencesService is unlinked from Publisher");
  }

  /**
   * Gets the preferences service.
   *
   * @return the preferences service
   */
  public PreferencesService getPreferencesService() {
    return this.preferencesService;
  }

  /**
   * Link HttpService to 1C:Link
   * 
   * To set up later Nginx proxy addresses.
   *
   * @param httpService
   *          the http service
   * @param props
   *          the props
   */
  public void bindHttpService(HttpService httpService, Map<String, String> props) {
    try {
      String sPort = props.get("org.osgi.service.http.port");
      if (StringUtils.isBlank(sPort)) {
        throw new IllegalStateException("Wrong http service port = "
                + sPort);
      }
      // cpPort is set before notify under cpLock, so the control panel thread sees the port
      // whether it checks before or after this; a non-numeric port is logged and wakes no one.
      // notify wakes a single waiting thread.
      cpPort = Integer.valueOf(sPort);
      LOG.debug("HttpService port = {}", cpPort);
      synchronized (cpLock) {
        cpLock.notify();
      }
    } catch (Exception e) {
      LOG.error("Failed to update web context", e);
    }

  }

  /**
   * Unbind http service.
   *
   * @param httpService
   *          the http service
   * @param props
   *          the props
   */
  public void unbindHttpService(HttpService httpService, Map<String, String> props) {
    // With the port back at 0, a later control panel bind waits again, while locations already
    // added keep the old port.
    cpPort = 0;
  }
  
  /**
   * Bind config admin.
   *
   * @param configAdmin
   *          the config admin
   * @param props
   *          the props
   */
  public void bindConfigAdmin (ConfigurationAdmin configAdmin,
          Map<String, String> props) {
    this.configAdmin = configAdmin;
    LOG.debug("ConfigurationAdmin is linked to Publisher, Properties: {}", props);
    
    try {
      // Choosing ports here leads to updated() when they change; ports that are already valid rely
      // on ConfigurationAdmin delivering the existing configuration.
      startWeb();
    } catch (IOException e) {
      LOG.error("Failed to start Web server (NGINX), bacuase read/write configuration failed");
    }

  }
  
  /**
   * Unbind config admin.
   *
   * @param configAdmin
   *          the cfg admin
   * @param props
   *          the props
   */
  public void unbindConfigAdmin (ConfigurationAdmin configAdmin, Map<String,String> props) {
    this.configAdmin = null;
    LOG.debug("ConfigurationAdmin is unlinked from Publisher");
  }


  @SuppressWarnings("rawtypes")
  @Override
  public void updated(Dictionary properties) throws ConfigurationException {
    // A null dictionary means the configuration has no properties, and the running Nginx is left
    // as it is. Properties are stored first so that the build triggered by updateWebContext sees
    // the new ports.
    if (properties != null) {
      LOG.warn("Configuration updated: {}", properties);

      nginxProperties = properties;
      
      // Publish all caches
      publishCachedInfobases();

      try {
        updateWebContext();
      } catch (Exception e) {
        LOG.error("Failed to update web context for updated configuration", e);
      }
    }
  }

  public void setHttpPort(int httpPort, Set<NetworkInterface> httpNetIfs) {
    this.httpNetIfs = httpNetIfs;
  }

  public void setHttpsPort(int httpsPort, Set<NetworkInterface> httpsNetIfs) {
    this.httpsNetIfs = httpsNetIfs;
  }

  public int getHttpPort() {
    try {
      // Any failure, including properties not yet delivered or a missing or unparsable key, yields
      // -1.
      return objectToInt(nginxProperties.get("nginx.port.http"));
    } catch (Exception e) {
      return -1;
    }
  }

  public int getLinkPort() {
    try {
      return objectToInt(nginxProperties.get("nginx.port.https.link"));
    } catch (Exception e) {
      return -1;
    }

  }

  /**
   * Gets the link http port.
   *
   * @return the link http port
   */
  public int getLinkHttpPort () {
    try {
      return objectToInt(nginxProperties.get("nginx.port.http.link"));
    } catch (Exception e) {
      return -1;
    }
  }

  @Override
  public Map<String, String> getConnectionInfo(String connectionString) {
    // Lookup by exact connection string; returns the internal record, not a copy.
    return publishings.get(connectionString);
  }

  @Override
  public Map<String, String> getWebContextInfo(String path) {
    // The path is not lowercased here, so callers must pass the lower-case form used as key.
    return webContextPathes.get(path);
  }

  @Override
  public int getPublicationLimit() {
    return publicationLimit;
  }

  /** 
   * Sets the limit of publications served via LINK. By default: limited to 5.
   *
   * @param limit the limit
   */
  @Override
  public void setPublicationLimit(int limit) {
    // Takes effect at the next configuration build; a limit of 0 or less hides every limited
    // location from both LINK servers.
    publicationLimit = limit;
  }

  /**
   * Object to int.
   *
   * @param obj the obj
   * @return the int
   * @throws Exception the exception
   */
  private int objectToInt(Object obj) throws Exception {
    // Unlike checkPort, a bad string surfaces as a raw NumberFormatException and a value of any
    // other type as a ClassCastException.
    if (obj == null)
      throw new IllegalArgumentException("Cant convert null to int");
    
    int port;
    if (obj instanceof Integer) {
      port = (Integer) obj;
    } else {
      String sPort = (String)obj;
      port = Integer.parseInt(sPort);
    }
    return port;
  }
  
  /**
   * Process nginx start.
   *
   * @param reload the reload
   * @throws Exception the exception
   */
  protected synchronized void processNginxStart(boolean reload) throws Exception {
    // Both early returns are silent, so updateWebContext reports no error and hasNginxProcess
    // stays false.
    if (isWrongFilePath)
      return;
    
    if (!initializedSuccessfully)
      return;
    
    File webserversDir = new File("web-servers");
    File nginxDir = new File(webserversDir, "nginx-server");
    File nginxExe = new File(nginxDir, "nginx.exe");

    File configDir = new File(webserversDir, "web-config");

    // The prefix given with -p is configDir, so relative paths in the generated file, such as
    // logs/nginx_errors.log, need these directories under web-config.
    File tempDir = new File(configDir, "temp");
    tempDir.mkdirs();
    File logDir = new File(configDir, "logs");
    logDir.mkdirs();

    File configFile = new File(configDir, "nginx.conf");

    try {
      // The whole file is regenerated on every start or reload from the current locations and
      // preferences.
      configFile.createNewFile();
      FileUtils.writeStringToFile(configFile, getNginxConfig(), Charset.forName("UTF-8"));
    } catch(Exception e) {
      LOG.error("Exception while creating nginx config", e);
      throw new IllegalStateException("Failed to write file " +configFile.getAbsolutePath(), e);
    }

    String[] commands;
    // Each argument is passed whole, so paths with spaces need no quotes; -p sets the prefix under
    // which logs and temp directories are resolved.
    if (reload) {
      // Reload signals the already running master to reread the file, while the other form
      // launches a new master with the same config file and prefix.
      commands = new String[] { nginxExe.getAbsolutePath(),
              "-s", "reload", "-c", configFile.getAbsolutePath(), "-p", configDir.getAbsolutePath() };
    } else {
      commands = new String[] { nginxExe.getAbsolutePath(),
              "-c", configFile.getAbsolutePath(), "-p", configDir.getAbsolutePath() };
    }

    ProcessBuilder pb = new ProcessBuilder(commands);

    try {
      LOG.debug("starting nginx process ...");
      // The starter runs on its own thread and its process handle is read back immediately; a null
      // handle becomes Configuration error, and a reload that succeeds also leaves hasNginxProcess
      // true.
      NginxStarter nginxStarter = new NginxStarter(pb);
      Thread ngt = new Thread(nginxStarter);
      ngt.start();
      Process nginxProcess = nginxStarter.getNginxProcess();
      LOG.debug("nginx starter is ... {}", (nginxProcess != null)? "OK": "FAILED");
      if (nginxProcess == null) {
        throw new IllegalStateException("Configuration error");
      }
      LOG.info("NGINX started!");
      hasNginxProcess = true;
      ngt.interrupt();
    } catch (Throwable e) {
      throw new IllegalStateException("NGINX failed", e);
    }

    if (hasNginxProcess) {
      // Listeners receive the ports and the web locations, for example http.port 80,
      // link.http.port 8081 and weblocations ib1#ib2 joined from proxyHostMap keys rebuilt by the
      // config build above; link.port is added only while the enroller can supply keystore
      // metadata. Callbacks run on a new thread, not under the Publisher lock.
      Object[] lbAwares = loadBalancerAwareTracker.getServices();
      
      if ((lbAwares != null) && (lbAwares.length > 0)) {
        // connection ports for LoadBalancer
        Map<String, Object> lbProps = new HashMap<String, Object>();
        if (getHttpPort() > 0)
          lbProps.put("http.port", getHttpPort());
        if ((getLinkPort() > 0) && (certEnroller != null)) {
          // LINK port is available only if certEnroller has a keystore
          try {
            certEnroller.getKeystoreMetaData();
            lbProps.put("link.port", getLinkPort());
          } catch (Exception e) {
            // no certificate - no LINK port
          }
        }
        if (getLinkHttpPort() > 0)
          lbProps.put("link.http.port", getLinkHttpPort());
        
        lbProps.put("weblocations", StringUtils.join(proxyHostMap.keySet(), "#"));
        
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            for (Object oLbAware : lbAwares) {
              LoadBalancerAware lbAware = (LoadBalancerAware) oLbAware;
              lbAware.onLoadBalancerUpdate(lbProps);
            }
          }
        }, "LoadBalancerAware Thread");
        t.start();
      } else {
        LOG.warn("Nothing is aware about load-balancer status");
      }
    }
  }
  
  /**
   * Gets the listening inet addresses.
   *
   * @return the listening inet addresses
   */
  private Collection<InetAddress> getListeningInetAddresses() {
    // Only loopback IPv4 addresses are used for the LAN server, independent of the addresses
    // startWeb checks the port on.
    return SecurityUtils.getLoopbackIP4();
  }

  /**
   * Adds the nginx location.
   *
   * @param key
   *          the key
   * @param location
   *          the location
   */
  private synchronized void addNginxLocation(String key, NginxLocation location) {
    // In the LinkedHashMap re-putting an existing key keeps its original position, while removing
    // and adding again moves it to the end, which changes location order and which publications
    // the limit cuts.
    nginxLocations.put(key, location);

  }

  /**
   * Removes the nginx location.
   *
   * @param key
   *          the key
   * @return the removed location, or null if there was none
   */
  private synchronized NginxLocation removeNginxLocation(String key) {
    return nginxLocations.remove(key);
  }

  @Override
  public void onKeystoreUpdate() {
    // A keystore change needs a rebuild so the PEM files and the LINK servers reflect the new
    // certificate; failures are only logged.
    LOG.debug("Keystore is updated - updating web context");
    try {
      updateWebContext();
    } catch (Exception e) {
      LOG.error("Failed to update load-balancer config: {}" , e.getMessage());
    }
  }

  /**
   * Sets the basic auth.
   *
   * @param userPassList
   *          the new basic auth
   * @throws Exception
   *           the exception
   */
  public void setBasicAuth(String userPassList) throws Exception {
    try {
      // Stored per Windows user under security/basicAuth and written verbatim to users.txt at the
      // next build, so it must be in the format Nginx's auth_basic_user_file reads; a null list
      // makes Preferences.put throw NullPointerException.
      Preferences securityPrefs = getUserPreferences().node(securityNode);
      securityPrefs.put("basicAuth", userPassList);
      securityPrefs.flush();

      updateWebContext();
    } catch (Exception e) {
      LOG.error("Failed to persist preferences for basic authorization: {}", e.getMessage());
      throw e;
    }
  }

  /**
   * Gets the basic auth.
   *
   * @return the basic auth
   * @throws Exception
   *           the exception
   */
  public String getBasicAuth() throws Exception {
    try {
      // Null when unset; without a PreferencesService this throws, which aborts the configuration
      // build once a LINK server is emitted.
      Preferences securityPrefs = getUserPreferences().node(securityNode);
      return securityPrefs.get("basicAuth", null);
    } catch (Exception e) {
      LOG.error("Failed to persist preferences for basic authorization: {}", e.getMessage());
      throw e;
    }
  }
  
  /**
   * Close bundle.
   */
  public void closeBundle () {
    // Called through the GUI alert set up by checkAsciiPath; it only writes log entries.
    LOG.debug("Stopping Publisher");
    try {
      LOG.info("Publisher will not publicate because of WRONG programm location - not ASCII file path");
    } catch (Exception e) {
      LOG.error("Failed to stop publisher bundle", e);
    }
  }
  
  /**
   * Read apache pid.
   *
   * @param pidFile
   *          the pid file
   * @return the string
   */
  private String readApachePid (File pidFile) {
    // Null for a missing file, a blank file or a read error, otherwise the trimmed content, for
    // example 4120 from a file holding 4120 and a newline.
    if ((pidFile != null) && pidFile.exists() && pidFile.isFile()) {
      try {
        String pidId = FileUtils.readFileToString(pidFile);
        if (StringUtils.isNotBlank(pidId)) {
          pidId = pidId.trim();
        } else {
          // PID is empty.
          return null;
        }
        return pidId;
      } catch (IOException e) {
        LOG.error("Faild to read Apache PID file {}", pidFile.getAbsolutePath());
        // PID cant be read.
        return null;
      }
    }

    return null;
  }
  
  /**
   * Sets the http link.
   *
   * @param sb
   *          the sb
   * @param linkHttpPort
   *          the link http port
   * @param fqdn
   *          the fqdn
   */
  private void setHttpLink(StringBuilder sb, int linkHttpPort, String fqdn, File webServersDir,
          boolean isHttpBrowser, boolean isHttp1cClient) throws Exception {
    // Writes the LINK HTTP server. With the HTTP client option off, requests whose User-Agent
    // matches UA1C_PATTERN get 501, which error_page turns into the @StatusCode named location.
    sb.append("\t#HTTP config for LINK").append(newLine);
    sb.append("\tserver{").append(newLine);

    if (!isHttp1cClient) {
      sb.append("\t\tif ($http_user_agent ~* ")
              .append(UA1C_PATTERN)
              .append(") {").append(newLine);
      sb.append("\t\t\treturn 501;").append(newLine);
      sb.append("\t\t}").append(newLine);
      sb.append("\t\terror_page 501 = @").append(PredefinedContext.StatusCode.name()).append(";")
        .append(newLine)
        .append(newLine);
    }

    // With the browser option off, a noInstructions cookie redirects to HTTPS and any other
    // non-matching client is rewritten internally; last restarts location matching, so GET /ib1/
    // is served as /certificate/ib1/.
    if (!isHttpBrowser) {
      sb.append("\t\tif ($http_cookie ~* \"noInstructions\") {")
              .append("rewrite ^(.*) https://$host$1 redirect;}")
              .append(newLine);
      sb.append("\t\tif ($http_user_agent !~* ")
              .append(UA1C_PATTERN)
              .append(") {rewrite ^(.*) /certificate$1 last;}").append(newLine);
    }

    // add listening ports
    sb.append("\t\tlisten ").append("127.0.0.1")
            .append(":").append(linkHttpPort).append(";")
            .append(newLine);

    // Same timeouts as the HTTPS LINK server, so long requests behave alike on both.
    sb.append("\t\tkeepalive_requests 100;").append(newLine);
    sb.append("\t\tproxy_connect_timeout ").append(PROXY_CONNECT_TIMEOUT)
            .append(";").append(newLine);
    sb.append("\t\tproxy_read_timeout ").append(PROXY_READ_TIMEOUT)
            .append(";").append(newLine);
    sb.append("\t\tproxy_send_timeout ").append(PROXY_SEND_TIMEOUT)
            .append(";").append(newLine);
    sb.append("\t\tkeepalive_timeout ").append(KEEPALIVE_TIMEOUT)
            .append(";").append(newLine);

    // Apply Basic auth if user list is defined
    String userList = getBasicAuth();
    // users.txt is written again with the same rule as in the HTTPS server, so both servers see
    // the same user list.
    userList = StringUtils.trim(userList);
    File webConfigDir = new File(webServersDir, "web-config");
    File userAuthFile = null;
    if ((userList != null) && (userList.length() > 0)) {
      userAuthFile = new File(webConfigDir, "users.txt");
      FileUtils.write(userAuthFile, userList, "UTF-8");
    }

    // Common robots.txt
    File docsBase = new File(webServersDir, "docs-base");
    File robotsTxt = new File(docsBase, "robots.txt");
    String robotsPath = FilenameUtils.normalize(robotsTxt.getAbsolutePath(), true);

    sb.append("\t\tlocation /robots.txt { alias \"").append(robotsPath).append("\"; }").append(newLine).append(newLine);

    // Locations work in order of declaration
    int ibCounter = 0;
    // Counting restarts at zero here, so the same locations are cut as in the HTTPS server and
    // receive the same limited and fqdn tags.
    for (Entry<String, NginxLocation> location : nginxLocations.entrySet()) {
      String webPath = location.getKey();
      NginxLocation nLoc = location.getValue();

      if (nLoc.isLimited()) {
        ibCounter++;
        if (ibCounter > publicationLimit) {
          // get original info and mark parameters as limited
          Map<String, String> mInfo = webContextPathes.get(webPath);
          String cs = null;
          if (mInfo != null) {
            mInfo.put("limited", fqdn);
            cs = mInfo.get("connectionString");
          }
          if (cs != null) {
            Map<String, String> mInfo2 = publishings
                    .get(cs);
            if (mInfo2 != null) {
              mInfo2.put("limited", fqdn);
            }
          }
          continue;
        }
      }

      // get original info, clear the limited mark and set fqdn
      Map<String, String> mInfo = webContextPathes.get(webPath);
      String cs = null;
      if (mInfo != null) {
        mInfo.remove("limited");
        mInfo.put("fqdn", fqdn);
        cs = mInfo.get("connectionString");
      }
      if (cs != null) {
        Map<String, String> mInfo2 = publishings.get(cs);
        if (mInfo2 != null) {
          mInfo2.remove("limited");
          mInfo2.put("fqdn", fqdn);
        }
      }

      sb.append(newLine);
      URL url = new URL(nLoc.getBackendUrl());

      String theLocation,
      theUpstream;
      try {
        PredefinedContext pc = PredefinedContext.valueOf(nLoc.getUpstreamName());
        // Marking the stored location as predefined is a side effect of building the
        // configuration.
        nLoc.setPredefined(true);	
        LOG.debug("{} is conditional: {}", pc.name(), nLoc.isConditional());
        // The conditional location becomes a named location proxied to the loopback conditional
        // server; other predefined locations use /<path> without lowercasing, or / when the path
        // is blank.
        if (nLoc.isConditional()) {
          theLocation = "@" + pc.name();
          theUpstream = "http://127.0.0.1:" + conditionalServerPort;
        } else {
          theLocation = StringUtils.isNotBlank(pc.getPath())?"/" + pc.getPath():"/";
          theUpstream = nLoc.getBackendUrl();
        }
      } catch(IllegalArgumentException e) {
        theLocation = NginxLocation.getWebPathRegex(webPath);
        theUpstream = url.getProtocol() + "://" + nLoc.getUpstreamName();
      }


      sb.append("\t\tlocation ").append(theLocation)
              .append(" {").append(newLine);
      // HTTPS-only locations get just a redirect to the same URI on HTTPS, with no proxying and no
      // basic auth.
      if (nLoc.isHttpsOnly()) {
        sb.append("\t\t\trewrite ^(.*) https://$host$1 redirect;").append(newLine);
      } else {
        sb.append("\t\t\tproxy_pass ").append(theUpstream).append(";")
        .append(newLine);

        setLocationParams(sb, nLoc, "http", userAuthFile);
      }
      sb.append("\t\t}").append(newLine);
    }
    sb.append(newLine).append("\t}").append(newLine);
  }
  
  /**
   * Apply parameters for Nginx location.
   *
   * @param sb the sb
   * @param nLoc the n loc
   * @param targetProtocol the target protocol
   * @param userAuthFile the user auth file
   * @throws MalformedURLException 
   */
  private void setLocationParams(StringBuilder sb, NginxLocation nLoc,
          String targetProtocol, File userAuthFile) throws MalformedURLException {
    URL url = new URL(nLoc.getBackendUrl());
    sb.append("\t\t\tproxy_http_version 1.1;").append(newLine);
    sb.append("\t\t\tproxy_set_header Connection \"\";").append(newLine);
    sb.append("\t\t\tproxy_set_header X-Forwarded-For $remote_addr;").append(newLine);
    sb.append("\t\t\tproxy_set_header Host ").append(url.getHost());
    if (url.getPort() > -1) {
      sb.append(":").append(url.getPort());
    }
    sb.append(";").append(newLine);

    sb.append("\t\t\tproxy_set_header X-Forwarded-Host $host;").append(newLine);
    sb.append("\t\t\tproxy_set_header X-Forwarded-Port 80;").append(newLine);
    sb.append("\t\t\tproxy_set_header X-Forwarded-Proto $scheme;").append(newLine);
    sb.append("\t\t\tproxy_redirect ").append(url.getProtocol()).append("://").append(url.getHost());
    if (url.getPort() > -1) {
      sb.append(":").append(url.getPort());
    }
    sb.append("/ ").append(targetProtocol).append("://$http_host/;").append(newLine);

    // Add HTTP Basic if necessary
    LOG.debug("{} is protected: {}", nLoc.getBackendUrl(), nLoc.isProtected());
    if ((userAuthFile != null) && nLoc.isProtected()) {
      sb.append("\t\t\tauth_basic \"secured site\";").append(newLine);
      sb.append("\t\t\tauth_basic_user_file ").append(userAuthFile.getName()).append(";").append(newLine);
    }
  }
}
