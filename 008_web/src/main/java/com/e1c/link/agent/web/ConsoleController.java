/*
 * Spring MVC controller behind the web console: it renders the login, error, host-information,
 * help and service-management views and handles the proxy, forwarded-service and
 * license-acceptance form posts. Handlers read and write through shared collaborators: injected
 * registry, PKI, publication and message services, a preferences singleton taken at construction,
 * and a control-panel service supplied through a setter. That setter must run before the login
 * page or license endpoint is used, because both call the control-panel service. Most POST
 * handlers report problems as errors on the BindingResult and return a page fragment, so the
 * caller sees errors inside that fragment.
 */
package com.e1c.link.agent.web;

import com.e1c.link.agent.api.CommonPreferencesService;
import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.api.exceptions.KeystoreException;
import com.e1c.link.agent.api.exceptions.LinkAgentException;
import com.e1c.link.agent.api.exceptions.LinkAgentThrowable;
import com.e1c.link.agent.common.BuildVersion;
import com.e1c.link.agent.common.CommonPreferences;
import com.e1c.link.agent.common.E1CRegistry;
import com.e1c.link.agent.common.SecurityUtils;
import com.e1c.link.agent.common.WindowsUtils;
import com.e1c.link.agent.common.systeminfo.FormatUtil;
import com.e1c.link.agent.common.systeminfo.SystemInfo;
import com.e1c.link.agent.common.systeminfo.hardware.HardwareAbstractionLayer;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.model.InternetProxy;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.web.model.ExtraServicesConfig;
import com.e1c.link.agent.web.model.LinkLoginRequest;
import com.e1c.link.agent.web.model.LinkService;
import com.e1c.link.agent.web.model.PublicationMetaData;
import com.e1c.link.agent.web.model.UploadedFile;
import com.e1c.link.agent.web.security.CertificateEnrollmentException;
import com.e1c.link.agent.web.security.FormAuthenticationException;
import com.e1c.link.agent.web.security.NegotiateAuthenticationException;
import com.e1c.link.agent.web.services.PKIService;
import com.e1c.link.agent.web.services.PublicationService;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Netapi32Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ConsoleController {
    private final static Logger LOG = LoggerFactory.getLogger(ConsoleController.class);
    /**
     * Separate logger named "consoleOutput"; the login page writes its request-header dump here
     * rather than to the class logger.
     */
    private final static Logger CONSOLE = LoggerFactory.getLogger("consoleOutput");
    @Inject
    private E1CRegistry e1cRegistry;
    @Inject
    private PKIService pkiService;

    @Inject
    private PublicationService publicationService;

    @Inject
    private MessageSource textMessages;

    /**
     * Not injected by annotation; it stays null until setControlPanelService is called.
     */
    private ControlPanelService controlPanelService;

    /**
     * Build flags from named resources; getLinkAuthentication fetches the extra and pilot service
     * maps only when the matching flag is true.
     */
    @Resource(name = "extraServices")
    private boolean extraServicesEnabled;

    @Resource(name = "pilotServices")
    private boolean pilotServicesEnabled;

    private CommonPreferencesService commonPrefs;

    /**
     * The preferences instance is fixed for the controller's lifetime and is used for both reading
     * and saving the proxy.
     */
    public ConsoleController() {
        commonPrefs = CommonPreferences.getInstance();
    }

    public void init() {
        LOG.info("1C:Link Web-console is initialized!");
    }

    public void setControlPanelService(ControlPanelService controlPanelService) {
        this.controlPanelService = controlPanelService;
    }

    /**
     * A GET mapping with no path acts as the fallback for GET requests no more specific mapping
     * matches; it logs the path and renders the main view with status 404.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String getWrongUrl(HttpServletRequest request, HttpServletResponse resp) {
        LOG.error("WRONG URL: {}", request.getPathInfo());
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return "main";
    }

    @RequestMapping(value = "/*", method = RequestMethod.GET)
    public String getIndex(HttpServletResponse resp) {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return "main";
    }

    @RequestMapping("/login")
    public String getLoginPage(Model model, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The header dump is built only when debug logging is on, so its cost is skipped
        // otherwise.
        if (LOG.isDebugEnabled()) {
            Enumeration headerNames = request.getHeaderNames();
            StringBuffer sb = new StringBuffer();
            while (headerNames.hasMoreElements()) {
                String headerName = (String) headerNames.nextElement();
                // credentials and session cookies are not written to the log
                String headerValue = "authorization".equalsIgnoreCase(headerName) || "cookie".equalsIgnoreCase(headerName)
                        ? "***" : request.getHeader(headerName);
                sb.append(headerName).append(" : ").append(headerValue).append("\r\n");
            }

            LOG.debug("LOGIN Request: ////////////////////////");
            CONSOLE.debug(sb.toString());
        }

        // Form-login failures are stored in the session; the attribute is removed after reading so
        // the error is shown only once.
        Object authErrorObj = request.getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        if (authErrorObj != null) {
            LOG.debug("FORM AUTH ERROR: {}, class: {}", authErrorObj.toString(), authErrorObj.getClass());
            // Errors of the agent's own LinkAgentThrowable type go to the view unchanged; any
            // other exception is replaced by a generic one with a known message key so the view
            // always gets that type.
            if (authErrorObj instanceof LinkAgentThrowable) {
                model.addAttribute("error", authErrorObj);
            } else {
                FormAuthenticationException fae = new FormAuthenticationException("security.error.login.authenticatioFailed", "authentication failed");
                model.addAttribute("error", fae);
            }
            request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        } else {
            // Negotiate failures arrive as a request attribute instead, which ends with the
            // request and so needs no removal.
            authErrorObj = request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
            if (authErrorObj != null) {
                LOG.debug("NEGOTIATE AUTH ERROR: {}, class: {}", authErrorObj.toString(), authErrorObj.getClass());
                if (authErrorObj instanceof LinkAgentThrowable) {
                    model.addAttribute("error", authErrorObj);
                } else {
                    NegotiateAuthenticationException nae = new NegotiateAuthenticationException("security.error.login.authenticatioFailed", "authentication failed");
                    model.addAttribute("error", nae);
                }
            }
        }

        // With the windowsAuth parameter the browser is retrying integrated login; wrongNTLM in
        // the session counts failed identities before falling back to the form.
        if (request.getParameter("windowsAuth") != null) {
            LOG.debug("WIN AUTH ERROR! wrongIdentity: {}", request.getAttribute("com.e1c.link.agent.web.security.wrongIdentity"));
            if (request.getAttribute("com.e1c.link.agent.web.security.wrongIdentity") != null) {
                Integer val = (Integer) request.getSession(true).getAttribute("wrongNTLM");
                // Counter trace: no counter yet or a value above 3 takes the else branch; from 1
                // it grows 1→2→3→4, and at 4 the else branch runs again.
                if (val != null && val <= 3) {
                    request.getSession(true).setAttribute("wrongNTLM", val + 1);
                } else { // перевести на форму ввода логина/пароля
                    // The switch to form login happens only when the client sent credentials and
                    // the response already carries a challenge; setHeader then replaces that
                    // challenge with the form scheme and resets the counter to 1.
                    if (request.getHeader("Authorization") != null && response.containsHeader("WWW-Authenticate")) {
                        request.getSession(true).setAttribute("wrongNTLM", 1);
                        LOG.debug("removed WWW-Authenticate header");
                        response.setHeader("WWW-Authenticate", "Form realm=\"1C:Link\", comment=\"use form to log in\"");
                    }
                }
            }
        } else {
            // A plain login request gets 401 with a form-scheme challenge, so no negotiate
            // challenge is advertised.
            response.setHeader("WWW-Authenticate", "Form realm=\"1C:Link\", comment=\"use form to log in\"");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        // The license prompt appears only for direct requests, those without X-Forwarded-For, and
        // only until the license is accepted.
        if (request.getHeader("X-Forwarded-For") == null && !controlPanelService.isLicenseAccepted()) {
            model.addAttribute("showLicense", true);
        }
        // The navbar greeting is resolved in the current request locale.
        String navBarMessage = textMessages.getMessage("cp.login.welcome", null, LocaleContextHolder.getLocale());
        model.addAttribute("navbarMessage", navBarMessage);
        return "login";
    }

    @RequestMapping(value = "/access-denied", method = RequestMethod.GET)
    public String getAccessDeniedPage(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        LOG.debug("Access denied page!");
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return "access-denied";
    }

    /**
     * Same result as the access-denied page: status 403 and the same view.
     */
    @RequestMapping(value = "/403", method = RequestMethod.GET)
    public String get403Page(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        LOG.debug("Forbidden page!");
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return "access-denied";
    }

    @RequestMapping(value = "/1c", method = RequestMethod.GET)
    public String getOneC(HttpServletRequest request, ModelMap model) throws Exception {
        // Failure to list infobases is only logged; the page still renders, just without
        // userInfobases.
        try {
            model.addAttribute("userInfobases", publicationService.getUserInfobases());
        } catch (Exception e) {
            LOG.error("Failed to get user infobases: {}", e.getMessage());

        }
        // An empty form object is added under the name Spring derives from its class, for the
        // publication form to bind to.
        model.addAttribute(new PublicationMetaData());
        // "versions" and "webs1c" both receive the same registry list.
        model.addAttribute("versions", e1cRegistry.getInstalledWeb1C());
        model.addAttribute("installed1c", e1cRegistry.getInstalled1C());
        model.addAttribute("platforms1c", e1cRegistry.getInstalledPlatform1C());
        model.addAttribute("webs1c", e1cRegistry.getInstalledWeb1C());
        // The view is told whether the request came through a proxy that set X-Forwarded-Host.
        if (request.getHeader("X-Forwarded-Host") != null) {
            model.addAttribute("forwarded", true);
        } else {
            model.addAttribute("forwarded", false);
        }
        return "1c";
    }

    @RequestMapping(value = "/file-manager", method = RequestMethod.GET)
    public String getFileManager() {
        LOG.debug("file-manager");
        return "file-manager";
    }

    @RequestMapping(value = "/network-settings", method = RequestMethod.GET)
    public String getNetworkSettings(Model model) {

        // Host identity comes from Windows calls through JNA; getDomainName(null) queries the
        // local machine.
        model.addAttribute("computerName", Kernel32Util.getComputerName());
        model.addAttribute("domainName", Netapi32Util.getDomainName(null));
        model.addAttribute("operatorUsername", WindowsUtils.getCurrentWindowsUsername());
        model.addAttribute("operatorName", WindowsUtils.getNameOfCurrentUser());
        SystemInfo si = new SystemInfo();
        model.addAttribute("os", si.getOperatingSystem());
        HardwareAbstractionLayer hal = si.getHardware();
        // Processor array is wrapped as a list, and memory sizes are formatted into readable
        // strings before reaching the view.
        model.addAttribute("processors", Arrays.asList(hal.getProcessors()));
        model.addAttribute("memoryTotal", FormatUtil.formatBytes(hal.getMemory().getTotal()));
        model.addAttribute("memoryAvailable", FormatUtil.formatBytes(hal.getMemory().getAvailable()));
        model.addAttribute("inetAddresses", SecurityUtils.getIP4());
        try {
            // If fetching the basic-auth user list fails with a CertificateEnrollmentException, it
            // is logged and usersList is left out of the model.
            String usersList = publicationService.getBasicAuth();
            model.addAttribute("usersList", usersList);
        } catch (CertificateEnrollmentException e) {
            LOG.error("{}", e.getMessage());
        }

        InternetProxy proxyData;
        try {
            // Any failure reading the saved proxy yields an empty InternetProxy so the settings
            // form still has an object to bind; the stack trace is logged only at debug level.
            proxyData = commonPrefs.getProxy();
            LOG.debug("Proxy from user store: {}", proxyData.getHostname());
        } catch (Exception e) {
            proxyData = new InternetProxy();
            if (LOG.isDebugEnabled()) {
                LOG.error("Failed to get proxy data", e);
            }
        }
        model.addAttribute("internetProxy", proxyData);

        return "network-settings";
    }

    @RequestMapping("/setProxy")
    public String setProxyValues(HttpServletRequest request, HttpServletResponse response, Model model, @ModelAttribute InternetProxy internetProxy, BindingResult result) {
        LOG.debug("Saving proxy: {} == {} ", internetProxy.getAddress(), request.getParameter("address"));
        // Submitting this form always marks the proxy as needed, whatever was posted.
        internetProxy.setProxyNeeded(true);
        // The autoDetectProxy parameter is only logged here.
        if (request.getParameter("autoDetectProxy") != null) {
            LOG.debug("Autodetecting proxy");
        }
        // Proxy data is persisted only when the saveProxyData parameter is present; a save failure
        // becomes a global error on the result, shown by the returned fragment.
        if (request.getParameter("saveProxyData") != null) {
            try {
                LOG.debug("Persisting proxy data: {}", internetProxy);
                commonPrefs.saveProxy(internetProxy);
            } catch (Exception e) {
                LOG.error("Failed to save proxy inforamtion", e);
                result.reject("proxy.error.saving", "Failed to persist proxy information");
            }
        }
        return "fragments/internetProxy";
    }

    @RequestMapping(value = "/help", method = RequestMethod.GET)
    public String getHelp(Model model) {
        model.addAttribute("buildVersion", BuildVersion.getBuildVersion());
        return "help";
    }


    @RequestMapping(value = "/link-auth", method = RequestMethod.GET)
    public String getLinkAuthentication(ModelMap model) {
        try {
            // Keystore metadata is optional: it is added only when present, and a
            // KeystoreException is logged with its code and cause.
            KeystoreMetaData kmd = pkiService.getKeystoreMetaData();
            if (kmd != null) {
                model.addAttribute(kmd);
            }
        } catch (KeystoreException e) {
            LOG.error("{}: {}", e.getCode(), e.getCauseMessage());
        }
        // Empty backing objects for the certificate upload and login forms.
        model.addAttribute(new UploadedFile());
        model.addAttribute(new LinkLoginRequest());
        // The config carries both build flags to the view; each service map is fetched only when
        // its flag is on.
        ExtraServicesConfig extraConfig = new ExtraServicesConfig();
        extraConfig.setExtraServicesEnabled(this.extraServicesEnabled);
        if (extraConfig.isExtraServicesEnabled()) {
            Map<Integer, LinkService> extraLinkServices = publicationService.getExtraServiceMap();
            extraConfig.setExtraServices(extraLinkServices);
        }
        extraConfig.setPilotServicesEnabled(pilotServicesEnabled);
        LOG.debug("This build supports extra services ({}) and pilot services ({})", extraServicesEnabled, pilotServicesEnabled);
        if (extraConfig.isPilotServicesEnabled()) {
            Map<Integer, LinkService> pilotLinkServices = publicationService.getPilotServiceMap();
            // Pilot services are logged one by one only at trace level.
            if (LOG.isTraceEnabled()) {
                for (LinkService ls : pilotLinkServices.values()) {
                    LOG.trace("{}", ls);
                }
            }
            extraConfig.setPilotServices(pilotLinkServices);
        }
        model.addAttribute(extraConfig);
        return "link-auth";
    }

    @RequestMapping(value = "/linkService", method = RequestMethod.POST)
    public String addService(ModelMap model, HttpServletRequest request, HttpServletResponse response, @ModelAttribute("extraService") @Valid LinkService linkService, BindingResult result) {
        // The delete button posts to the same endpoint; the delete parameter picks removal instead
        // of adding.
        if (request.getParameter("delete") != null) {
            LOG.debug("DELETE linkservice {}, service {}, request port {}", linkService, linkService.getService(), linkService.getRequestedPort());
            try {
                publicationService.removeExtraService(linkService);
            } catch (Exception e) {
                LOG.error("Error removing extra service {}: {}", linkService.getService(), e.getMessage());
                // A removal failure becomes a global error; the status is left as is.
                result.reject("link.error.extendedService.failed", "Failed to request extra service");
            }
        } else {
            LOG.debug("Adding linkservice {}, service {}, request port {}", linkService, linkService.getService(), linkService.getRequestedPort());
            // RDP always requires a requested port
            if (linkService.getService() == 3389) {
                linkService.setPortRequestEnabled(true);
            }
            // A service needing a port with requestedPort zero or negative is rejected on that
            // field with 409 and is not sent to the publication service.
            if (linkService.isPortRequestEnabled() && linkService.getRequestedPort() <= 0) {
                LOG.warn("Service with ID={} requires user to specify port", linkService.getService());
                result.rejectValue("requestedPort", "link.error.extendedService.portRequired", null, "?link.error.extendedService.portRequired?");
                response.setStatus(HttpServletResponse.SC_CONFLICT);
            } else {
                boolean hasErrors = false;
                if (result.hasErrors()) {
                    hasErrors = true;
                    // When the service takes no requested port, validation errors on requestedPort
                    // do not matter: e.g. 2 field errors, both on requestedPort, give equal counts
                    // and hasErrors turns back to false, while 1 of 2 keeps it true.
                    if (!linkService.isPortRequestEnabled()) { //check if only requestedPort is present
                        if (result.getFieldErrorCount("requestedPort") == result.getFieldErrorCount()) {
                            hasErrors = false;
                        }
                    }
                }
                if (!hasErrors) {
                    try {
                        publicationService.addExtraService(linkService);
                        // Waits 4 seconds after requesting the service before reading the saved
                        // forwarded services.
                        Thread.sleep(4000);
                        Collection<ForwardedService> col = publicationService.getSavedForwardedServices();
                        for (ForwardedService fs : col) {
                            // The matching service ID copies the server-side port, hostname and
                            // "host:port" forwarded address into the response object and marks it
                            // active; if several entries match, the last one wins.
                            if (fs.getServiceID() == linkService.getService()) {
                                linkService.setRequestedPort(fs.getRequestedPortOnServer());
                                linkService.setActive(true);
                                linkService.setRequestedHostname(fs.getRequestedHostname());
                                linkService.setForwardedAddress(fs.getHostname() + ":" + fs.getPort());
                            }
                        }

                    } catch (Exception e) {
                        // Any failure yields a generic global error and status 500; the stack
                        // trace is logged only at debug level.
                        if (LOG.isDebugEnabled()) {
                            LOG.error("Error adding extra service", e);
                        }
                        result.reject("link.error.extendedService.failed", "Failed to request extra service");
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                } else {
                    // Validation errors that still count return 409 and nothing is requested.
                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                }
            }
        }
        return "fragments/extraServices";
    }

    @RequestMapping(value = "/extraServices", method = RequestMethod.POST)
    public String addExtraService(ModelMap model, HttpServletRequest request, HttpServletResponse response, @ModelAttribute("extraServicesConfig") ExtraServicesConfig extraServicesConfig, BindingResult result) throws Exception {
        // The submitted map may be absent when no service was posted; an empty ordered map is put
        // into the config so the merge below can fill it.
        Map<Integer, LinkService> activeExtraServices = extraServicesConfig.getExtraServices();
        if (activeExtraServices == null) {
            activeExtraServices = new LinkedHashMap<>();
            extraServicesConfig.setExtraServices(activeExtraServices);
        }

        // Merges the submitted state into the full known list, so every known service ends up in
        // activeExtraServices.
        for (Map.Entry<Integer, LinkService> entry : publicationService.getExtraServiceMap().entrySet()) {
            LinkService ls;
            LinkService currentService = entry.getValue();
            if (activeExtraServices.containsKey(entry.getKey())) {  // посетитель включал такой сервис
                // A posted service keeps the submitted values, but its ID is forced to the map
                // key.
                ls = activeExtraServices.get(entry.getKey());
                ls.setService(entry.getKey());
            } else {
                // A service not posted is copied from the current one, marked inactive and has its
                // options cleared so defaults apply below; it is stored under its own service ID.
                ls = new LinkService();
                BeanUtils.copyProperties(currentService, ls);
                ls.setActive(false);
                ls.setOptions(null);
                activeExtraServices.put(ls.getService(), ls);
            }
            LOG.debug("Service {} is active: {}, options: {}", ls.getService(), ls.isActive(), ls.getOptions());
            // Defaults are looked up by service ID.
            LinkService lsDefaults = publicationService.getExtraServicesDefaults().get(ls.getService()); //GET DEFAULTS
            // With no options, the service takes the default options map as is, if there is one.
            if (ls.getOptions() == null) {
                if (lsDefaults.getOptions() != null) {
                    ls.setOptions(lsDefaults.getOptions());
                }
            } else {
                if (lsDefaults.getOptions() != null) {
                    // The merged options start from the current service's options and then each
                    // default key is overwritten.
                    Map<String, Object> optionsMap = new LinkedHashMap<>(currentService.getOptions());
                    for (Map.Entry<String, Object> defaultOpt : lsDefaults.getOptions().entrySet()) {
                        String optKey = defaultOpt.getKey();
                        Object defaultValue = defaultOpt.getValue();
                        Object lsValue = ls.getOptions().get(optKey);
                        if (lsValue != null) {
                            optionsMap.put(optKey, lsValue);
                            if (defaultValue != null) {
                                // A Boolean default marks a checkbox-style option: any posted
                                // value, whatever its text, becomes true.
                                if (defaultValue instanceof Boolean) {
                                    optionsMap.put(optKey, true);
                                } else if (defaultValue instanceof Number) {
                                    // A Number default converts the posted value to the default's
                                    // own type through its String constructor, e.g. Integer
                                    // default 10 with posted "8080" gives Integer 8080.
                                    optionsMap.put(optKey, defaultValue.getClass().getConstructor(String.class).newInstance(lsValue));
                                }
                            }
                        } else {
                            // A key with no posted value falls back to its default.
                            optionsMap.put(optKey, defaultValue);
                        }
                    }
                    LOG.debug("options is set : {}", optionsMap);
                    ls.setOptions(optionsMap);
                }
            }
        }
        try {
            publicationService.setExtraServiceMap(activeExtraServices);
        } catch (Exception e) {
            // An agent exception passes its own code and arguments to the error; anything else
            // becomes "extraService.error" with the exception message as the argument.
            if (e instanceof LinkAgentException) {
                LinkAgentException lae = (LinkAgentException) e;
                result.reject(lae.getCode(), lae.getArguments(), lae.getMessage());
            } else {
                result.reject("extraService.error", new String[]{e.getMessage()}, "Some error occured!");
            }
        }
        return "fragments/extraServicesConfig";
    }

    /**
     * Records the acceptance that hides the license prompt on the login page and answers the
     * literal body "OK" instead of a view.
     */
    @RequestMapping(value = "/licenseAccepted", method = RequestMethod.POST)
    @ResponseBody
    public String licenseAccepted(HttpServletResponse response) throws IOException {
        LOG.debug("accepting license...");
        controlPanelService.setLicenseAccepted(true);
        response.setStatus(HttpServletResponse.SC_OK);
        return "OK";
    }

    /**
     * Rebuilds each service's options in place: services without options get an empty map, and for
     * the rest only null-valued entries (kept as null) and Boolean entries (set to true) go into
     * the new map; entries of any other kind are left out.
     */
    protected void populateExtraServicesOptions(Map<Integer, LinkService> extraLinkServices) {
        for (Map.Entry<Integer, LinkService> entry : extraLinkServices.entrySet()) {
            LinkService ls = entry.getValue();
            LOG.debug("Service {} is active: {}", ls.getService(), ls.isActive());
            Map<String, Object> optionsMap = new LinkedHashMap<>();
            if (ls.getOptions() == null) {
                ls.setOptions(optionsMap);
            } else {
                for (Map.Entry<String, Object> opt : ls.getOptions().entrySet()) {
                    if (ls.getOptions().get(opt.getKey()) == null) {
                        LOG.debug("Setting default option for {} = {}", opt.getKey(), opt.getValue());
                        optionsMap.put(opt.getKey(), opt.getValue());
                    } else
                    if (opt.getValue() instanceof Boolean) {
                        optionsMap.put(opt.getKey(), true);
                    }
                    LOG.debug(" - option {} = {}", opt.getKey(), optionsMap.get(opt.getKey()));
                }
                ls.setOptions(optionsMap);
            }
        }
    }

}
