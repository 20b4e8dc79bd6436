/*
 * Control panel service with several jobs. It registers itself in OSGi both as ControlPanelService
 * and as a ManagedService under the CertificateInstaller PID. It keeps the certificate-installer
 * URL, which ConfigurationAdmin pushes back through updated(). It stores license acceptance in
 * preferences named by the current Windows user, and it issues single-use security tokens.
 * setServletContext() must run before init(), because init() reads the context path. The URL
 * should be set before init(), because a Hashtable rejects a null value.
 */
package com.e1c.link.agent.web.services;

import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.common.SecurityUtils;
import com.e1c.link.agent.common.WindowsUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

public class ControlPanelServiceImpl implements ControlPanelService, ServletContextAware, ManagedService {
    private final static Logger LOG = LoggerFactory.getLogger(ControlPanelServiceImpl.class);

    /**
     * Boolean key in the per-user preferences node; it reads as false when it was never stored.
     */
    protected static String LICENSE_ACCEPTED_KEY = "licenseAccepted";

    /**
     * The PID is shared by the ManagedService registration, the configuration written in
     * setCertificateInstallerUrl() and the updates received in updated().
     */
    protected static String CONFIGURATION_PID = "CertificateInstaller";
    protected static String CERT_INSTALLER_CONFIG_KEY = "certificate.installer.url";

    /**
     * Both trackers stay null when init() finds no bundle, and every method then falls back to
     * in-memory state or defaults.
     */
    private ServiceTracker serviceTracker;
    private ServiceTracker configAdminTracker;

    /**
     * Written by the default setter, by updated(), or directly when ConfigurationAdmin cannot be
     * used.
     */
    private String certInstallerUrl;

    /**
     * Most recently issued token; it is null until one is issued and again after it has been used
     * once.
     */
    private String localSecurityToken;

    private ServletContext servletContext;

    public void init() {
        LOG.info("Initializing ControlPanelService ...");
        // getBundle returns null when the class is not loaded by an OSGi bundle, and init() then
        // registers nothing.
        Bundle theBundle = FrameworkUtil.getBundle(ControlPanelServiceImpl.class);
        if(theBundle != null) {
            BundleContext bundleContext = theBundle.getBundleContext();

            serviceTracker = new ServiceTracker(bundleContext, PreferencesService.class.getName(), null);
            serviceTracker.open();

            configAdminTracker = new ServiceTracker(bundleContext, ConfigurationAdmin.class.getName(), null);
            configAdminTracker.open();

            Dictionary<String, String> props = new Hashtable<String, String>();
            props.put("webcontext", servletContext.getContextPath());
            props.put("address", InetAddress.getLoopbackAddress().getHostAddress());
            bundleContext.registerService(ControlPanelService.class, this, props);
            LOG.info("ConrolPanelService is registered in OSGi for http://{}:port{}, current state - {}",
                    props.get("address"), props.get("webcontext"), theBundle.getState());

            Dictionary<String, String> configProps = new Hashtable<String, String>();
            configProps.put(Constants.SERVICE_PID, CONFIGURATION_PID);
            configProps.put(CERT_INSTALLER_CONFIG_KEY, getCertificateInstallerUrl());
            // Registering under the PID makes ConfigurationAdmin call updated() with any stored
            // configuration, or with null when none exists.
            bundleContext.registerService(ManagedService.class, this, configProps);
        }
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public String getCertificateInstallerUrl() {
        return certInstallerUrl;
    }

    public void setDefaultCertificateInstallerUrl(String url) {
        certInstallerUrl = url;
    }

    /**
     * When ConfigurationAdmin is available, the URL is not assigned here; it arrives through the
     * asynchronous updated() callback, so getCertificateInstallerUrl() can still return the old
     * value right after this call.
     */
    public void setCertificateInstallerUrl(String url) {
        if(configAdminTracker != null) {
            ConfigurationAdmin configAdmin = (ConfigurationAdmin) configAdminTracker.getService();
            if(configAdmin == null) {
                certInstallerUrl = url;
                return;
            }
            try {
                Configuration config = configAdmin.getConfiguration(CONFIGURATION_PID);
                Dictionary<String, Object> props = config.getProperties();
                // No configuration is stored yet, so a new dictionary is started that carries the
                // service PID.
                if(props == null) {
                    props = new Hashtable<String, Object>();
                    props.put(Constants.SERVICE_PID, CONFIGURATION_PID);
                }
                props.put(CERT_INSTALLER_CONFIG_KEY, url);
                config.update(props);
            } catch (IOException e) {
                // If persisting fails, the URL is kept only in memory and is lost on restart.
                certInstallerUrl = url;
            }
        } else {
            certInstallerUrl = url;
        }
    }

    @Override
    public void setLicenseAccepted(boolean isAccepted) {
        if(serviceTracker != null) {
            PreferencesService prefService = (PreferencesService) serviceTracker.getService();
            if(prefService == null) {
                LOG.warn("Impossible to persist License acceptanse - PreferenceService is not found in service tracker");
                return;
            }
            try {
                // Acceptance is stored per preferences node named by the current Windows user
                // name, so each OS user has to accept separately.
                Preferences prefs = prefService.getUserPreferences(WindowsUtils.getCurrentWindowsUsername());
                prefs.putBoolean(LICENSE_ACCEPTED_KEY, isAccepted);
                // flush() persists the value; every failure is only logged, so the caller cannot
                // tell whether the value was saved.
                prefs.flush();
            }catch(Exception e) {
                LOG.error("Failed to save information about License acceptance", e);
            }
        } else {
            LOG.warn("Impossible to persist License acceptanse - PreferenceService is not accessible, corresponding service tracker is null.");
        }
    }

    @Override
    public boolean isLicenseAccepted() {
        if(serviceTracker != null) {
            PreferencesService prefService = (PreferencesService) serviceTracker.getService();
            if(prefService == null) {
                LOG.warn("Impossible to get License acceptance - PreferenceService is not found in service tracker");
                return false;
            }
            try {
                Preferences prefs = prefService.getUserPreferences(WindowsUtils.getCurrentWindowsUsername());
                return prefs.getBoolean(LICENSE_ACCEPTED_KEY, false);
            }catch(Exception e) {
                LOG.error("Failed to get information about License acceptance", e);
                return false;
            }
        } else {
            LOG.warn("Impossible to get License acceptance - PreferenceService is not accessible, corresponding service tracker is null.");
            return false;
        }
    }

    /**
     * Each call issues a new key and replaces the previous one, so only the latest token can ever
     * match.
     */
    public String getSecurityToken() {
        localSecurityToken = SecurityUtils.generateKey();
        return localSecurityToken;
    }

    @Override
    public boolean isSecurityToken(String token) {
        if(token == null || localSecurityToken == null) {
            return false;
        }

        // the token is single-use
        boolean result = token.equals(localSecurityToken);
        // A matching token is consumed, so a second use fails; a wrong guess leaves the current
        // token valid.
        if(result) {
            localSecurityToken = null;
        }
        return result;
    }

    @Override
    public void updated(Dictionary properties) throws ConfigurationException {
        // A null dictionary means no stored configuration exists, so the current URL, for example
        // the default, is kept.
        if(properties == null) {
            return;
        }
        // If the key is missing from the dictionary, the URL becomes null.
        certInstallerUrl = (String)properties.get(CERT_INSTALLER_CONFIG_KEY);
        LOG.info("New configuration {} = {} is saved", CERT_INSTALLER_CONFIG_KEY, certInstallerUrl);
    }
}
