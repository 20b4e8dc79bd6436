/*
 * Holds the agent's configuration as a key/value property map that is read from and written back
 * to one file, whose location is remembered in a field. On container initialisation, loadInit
 * looks for settings.properties in the directory of the running code; if the file is missing it
 * only logs a warning. reload, persist, getURL and getFile all use the file recorded by the last
 * load call, so one of the load methods has to run first. The typed getters read fixed keys, some
 * with defaults. The log printer set is parsed lazily from the "logging" key, and the locale falls
 * back to Russian until one is set.
 */
package com.e1c.link.agent.starter.utils;

import com.e1c.link.agent.common.FlexibleProperties;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings extends FlexibleProperties {

    private static final long serialVersionUID = 5173180370419940874L;
    private static final Logger log = LoggerFactory.getLogger(Settings.class);

    public static final String DEFAULT_LOG_PRINTER = "Console";
    
    /**
     * Not final, so reassigning it changes the fallback that getULocale returns.
     */
    public static ULocale RUSSIAN = ULocale.forLanguageTag("ru");
    
    public static final String CERTIFICATE_FILEPATH_KEY = "ssl.certificate.file";

    public static final String KEYSTORE_FILEPATH_KEY = "ssl.keystore.file";
    
    public static final String KEYSTORE_FILE_EXT = ".key.pem";
    
    public static final String CERTIFICATE_FILE_EXT = ".crt";
    
    public static final String KEYSTORE_TYPE = "PKCS12";
    
    public static final String KEYSTORE_FILE_SUFFIX = "p12";
    
    public static final String KEYSTORE_KEY = "security.keystore";
    
    /**
     * Stays null until setLocale is called; it is never read from or written to the property file.
     */
    private ULocale userLocale;
    
    /**
     * Null until the first load call. After that it always names the last file tried, even one
     * that failed to open.
     */
    private File file;
    
    /**
     * Lazily built cache of the "logging" entries. Once built, it changes only through
     * setLogPrinters; loading a file again does not rebuild it.
     */
    private Set<String> logPrinters;
    
    private static String newLine = System.getProperty("line.separator");
    
    /**
     * Header passed to store on every persist; store writes it at the top of the file as '#'
     * comment lines.
     */
    private static String comment = 
        "This file is used by relay-client.jar as a property datastore in case some arguments are missing"
        + newLine 
        + "apache.exe - Path to Apache execution file (httpd-1c-link.exe). If empty, defult path is Apache2\\bin\\httpd-1c-link.exe relative to relay-client.jar" 
        + newLine 
        + "tunnel.server - servername or ip-address of tunnel-server" + newLine 
        + "tunnel.port - tcp port number of tunnel-server" + newLine 
        + "ssl.localPort - SSL port on localhost exposed outside through tunnel-server"
        + newLine 
        + "ssl.remotePort - SSL port on tunnel-server as a gateway to localhost" 
        + newLine
        + "tcp.localPort - TCP port on localhost exposed outside through tunnel-server"
        + newLine 
        + "tcp.remotePort - TCP port on tunnel-server as a gateway to localhost"
        + newLine 
        + "auth.user - username" + newLine
        + "auth.pass - password (encoded)" + newLine 
        + "auth.stored  - true if to store" + newLine
        + "scep - the URL of SCEP server (certificate enrolment server)" + newLine 
        + "ssl.keystore.file" + " - keystore file (.jks or .p12)" + newLine
        + "keystore.password - password to access keystore file" + newLine
        + "keystore.key - the name of the key in keystore, if empty the first one is used" + newLine
        + "ssl.certificate.file" + " - certificate file (.pem or .crt)" + newLine 
        + "logging - where to log: GUI Console, System.out or URI" + newLine
        + "proxy.user - authentication on proxy server (if any on the local network)" + newLine
        + "proxy.pass - password on proxy server" + newLine 
        + "proxy.server - IP-address or hostname of proxy server" + newLine
        + "proxy.port - TCP port number of proxy server" + newLine
        + "connectOnStartup - if true, runs the agent on user's login to operation system and connects to tunnel-server without opening tunnel" + newLine
        + "tunnelOnStartup - if true, runs agent on startup and opens tunnel" + newLine
        + "connectOnStartup and tunnelOnStartup are ignored in this file, they only are taken in account if passed as start parameters.";

    /**
     * toURI decodes escapes, so a path with %20 becomes a real space. If the URL is not valid URI
     * syntax, the raw path is used with its escapes kept as they are.
     */
    public void loadFromURL(URL url) throws IOException {
        File aFile;
        try {
            aFile = new File(url.toURI());

        } catch (URISyntaxException e1) {
            aFile = new File(url.getPath());
        }
        loadFromFile(aFile);
    }

    public void loadFromFile(File sourceFile) throws FileNotFoundException, IOException {
        // Assigned before the stream is opened, so a later persist writes to this path even if the
        // file did not exist yet.
        file = sourceFile;
        try (FileInputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    public void reload() throws IOException {
        loadFromFile(file);
    }

    @PostConstruct
    public void loadInit() throws URISyntaxException, IOException {
        // For a jar the code source is the jar file itself, so its parent is the jar's directory;
        // for a class folder the parent is one level above it.
        File exFile = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File exFileDir = exFile.getParentFile();
        // settings.properties is expected next to the running jar
        File settingsFile = new File(exFileDir, "settings.properties");
        try {
            loadFromFile(settingsFile);
        } catch (FileNotFoundException e) {
            log.warn("Settings file not found. Count on CLI arguments");
        }
    }
    
    /**
     * Writes the whole map to the remembered file, replacing its previous contents.
     */
    public void persist() throws FileNotFoundException, IOException {
        log.debug("Saving config to {}", file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store(out, comment);
        }
    }

    public URL getURL() throws MalformedURLException {
        return file.toURI().toURL();
    }
    
    public File getFile() {
        return file;
    }

    public String getTunnelServer() {
        return getProperty("tunnel.server", "gateway.relay.example");
    }

    public int getTunnelServerPort() {
        // A non-numeric "tunnel.port" value makes parseInt throw NumberFormatException; an absent
        // key gives 443.
        return Integer.parseInt(getProperty("tunnel.port", "443"));
    }

    public String getUser() {
        return getProperty("auth.user");
    }

    public String getPassword() {
        return getProperty("auth.pass");
    }

    public void setPassword(String password) {
        setProperty("auth.pass", password);
    }
    
    public String getProxyUser() {
        return getProperty("proxy.user");
    }

    public String getProxyPassword() {
        return getProperty("proxy.pass");
    }
    
    public void setProxyPassword(String password) {
        setProperty("proxy.pass", password);
    }

    public String getApacheExe() {
        return getProperty("apache.exe");
    }

    public String getApacheWebConfig() {
        return getProperty("apache.web.config");
    }

    public boolean isGuiEnabled() {
        // Boolean.valueOf is true only for "true" in any letter case, so the GUI is on when
        // "nogui" is absent, empty or any other text.
        return !Boolean.valueOf(getProperty("nogui"));
    }

    public ULocale getULocale() {
        if (userLocale == null) {
            return RUSSIAN;
        }
        return userLocale;
    }
    
    public Locale getLocale() {
        return getULocale().toLocale();
    }

    public Locale getLogLocale() {
        // Log text is localised only when the GUI is on and "Console" is a printer. For example,
        // with nogui=true the result is English whatever locale is set.
        if (isGuiEnabled() && getLogPrinters().contains(DEFAULT_LOG_PRINTER)) {
            return getLocale();
        } else {
            return Locale.ENGLISH;
        }
    }    
    
    public void setLogPrinters(String[] outputs) {
        // For example {"Console","System.out"} becomes "Console,System.out". put changes only the
        // in-memory map; the file is updated on the next persist.
        String loggingString = StringUtils.join(outputs, ",");
        log.info("Saving logging in settings.properties as {}", loggingString);
        put("logging", loggingString);
        logPrinters = new HashSet<>();
        logPrinters.addAll(Arrays.asList(outputs));
    }
    
    /**
     * Returns the cached set itself, so callers who change it also change what later calls see.
     */
    public Set<String> getLogPrinters() {
        if (logPrinters == null) {
            logPrinters = new HashSet<>();
            String loggingString = getProperty("logging");
            if (loggingString != null) {
                // StringUtils.split drops empty tokens, so "Console,,System.out" yields two
                // printers and does not trim spaces.
                String[] loggers = StringUtils.split(loggingString, ",");
                logPrinters.addAll(Arrays.asList(loggers));
            }
        }
        
        return logPrinters;
    }
    
    public void setLocale(ULocale locale) {
        // A null locale is rejected here, so userLocale can only go from null to a real value.
        if (locale == null) {
            throw new IllegalArgumentException("Locale shouldn't be null");
        }
        userLocale = locale;
    }
    
///////////////////// Locales

    private static Set<String> _getAvailableLocales() {
        String bundlepackage = "";
        String bundlename = "text";
        Set<String> languages = new TreeSet<>();
        try {
            URL url = ClassLoader.getSystemResource(bundlepackage.replace('.', '/'));
            log.debug("URL of bundle: {}", url);
            File root = new File(url.getFile());
            log.debug("Root file: {}", root);
            File[] files = root.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The suffix group is mandatory, so text_ru.properties and
                    // text_en_US.properties match, but a plain text.properties does not.
                    return name.matches("^" + bundlename + "(_\\w{2}(_\\w{2})?)\\.properties$");
                }
            });

            for (File file : files) {
                languages.add(
                    file.getName().replaceAll("^" + bundlename + "(_)?|\\.properties$", "")
                );
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource or a root that is not a directory (listFiles
            // then returns null), lands here. In that case the method returns the languages
            // collected so far, possibly none.
            log.error("Failed to load GUI translations: {}", e.getMessage());
            e.printStackTrace();
        }
        return languages;
    }
}
