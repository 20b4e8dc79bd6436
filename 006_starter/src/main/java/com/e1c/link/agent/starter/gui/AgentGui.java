/*
 * Shows the agent as a system tray icon whose popup menu opens the control panel, starts or stops
 * the tunnel, switches the menu language and offers about and exit actions. init logs startup
 * details, installs the look and feel and builds the tray. The OSGi bind callbacks then supply the
 * tunnel service, the control panel reference and the certificate enroller, and these enable the
 * matching menu entries. Tunnel events set two volatile flags, and updateTrayStatus turns them
 * into the icon and checkbox state. The tunnelService reference is shared with the manual
 * start/stop path under evtLock, and events that arrive before the tray is built are dropped.
 */
package com.e1c.link.agent.starter.gui;

import com.e1c.link.agent.api.CertificateEnroller;
import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.api.GUIService;
import com.e1c.link.agent.api.KeystoreAware;
import com.e1c.link.agent.api.PublisherService;
import com.e1c.link.agent.api.TunnelAware;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.common.BuildVersion;
import com.e1c.link.agent.common.SecurityUtils;
import com.e1c.link.agent.common.systeminfo.FormatUtil;
import com.e1c.link.agent.common.systeminfo.SystemInfo;
import com.e1c.link.agent.common.systeminfo.hardware.HardwareAbstractionLayer;
import com.e1c.link.agent.common.systeminfo.hardware.Processor;
import com.e1c.link.agent.model.FilePathChecker;
import com.e1c.link.agent.starter.utils.SettingsHelper;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentGui implements TunnelAware, KeystoreAware, GUIService {

    private static Logger LOG = LoggerFactory.getLogger(AgentGui.class);

    /**
     * Mirrors the tunnel state and starts or stops the tunnel when the user toggles it. It stays
     * disabled until a keystore bind, onKeystoreUpdate or any typed tunnel event enables it.
     */
    private CheckboxMenuItem startTunnelCheckBox;

    private TrayIcon trayIcon;

    private PopupMenu popup;

    private Menu i18nMenu;

    private MenuItem controlPanelItem;

    /**
     * Captures what follows the "tray.menu.i18n." prefix when it has at least two letters, hyphens
     * or underscores, so the name "tray.menu.i18n.rus" yields "rus". Both the language listener
     * and changeLanguageNamesMenu rely on this format for language item names.
     */
    private Pattern langMenuItemPattern = Pattern.compile("tray\\.menu\\.i18n\\.([a-zA-Z\\-_]{2,}+)");

    /**
     * Keeps a single language item selected; its setCurrent result tells the listener whether the
     * selection really moved.
     */
    private CheckboxMenuItemGroup languageChoiceGroup = new CheckboxMenuItemGroup();

    /**
     * Guards tunnelService, so bind, unbind and a manual start or stop never interleave on the
     * reference.
     */
    private Object evtLock = new Object();

    private TunnelService tunnelService;

    /**
     * Becomes true only at the very end of createAndShowGUI. Until then trayIcon and
     * startTunnelCheckBox may be null, so onTunnelServiceEvent ignores all events.
     */
    private volatile boolean guiInitialized = false;

    /**
     * Written by the bind callback on an OSGi thread and read from menu and tray click handlers,
     * hence volatile.
     */
    private volatile ServiceReference<ControlPanelService> controlPanelServiceRef;

    /**
     * Together with linkPortOpened, this picks one of four tray states in updateTrayStatus.
     */
    private volatile boolean serverConnected;

    private volatile boolean linkPortOpened;

    /**
     * Maps an ISO3 language code to the full locale found among the l10n bundles, so "ru_RU" is
     * stored under "rus". Locales that share a language share a key, and the later one replaces
     * the earlier.
     */
    private Map<String, ULocale> supportedLanguages = new HashMap<>();

    /**
     * Null when the class is not loaded from an OSGi bundle; images are then read by plain
     * resource path instead of through the bundle.
     */
    private Bundle thisBundle;

    /**
     * Logs startup information and installs the Windows look and feel before building the tray.
     * Any look-and-feel failure returns early, so no tray icon is created and guiInitialized stays
     * false.
     */
    public void init() {
        // Logging starting information
        if (LOG.isInfoEnabled()) {
            // The start banner uses a UTC timestamp with minute precision and a zone offset, so
            // logs from different machines line up.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
            df.setTimeZone(tz);
            String nowAsISO = df.format(new Date());

            LOG.info("************{}************** Starting link-agent ***********", nowAsISO);

            LOG.info("1C:Link agent, version {}", BuildVersion.getBuildVersion());
            final SystemInfo si = new SystemInfo();
            final HardwareAbstractionLayer hal = si.getHardware();
            final Processor[] processors = hal.getProcessors();
            // A null processor array is logged as "N/A" rather than failing the whole startup log.
            final String procNumber = processors != null ? String.valueOf(processors.length) : "N/A";
            LOG.info("OS: {}, Processors: {}, Memory:{}",
                    si.getOperatingSystem(),
                    procNumber,
                    FormatUtil.formatBytes(hal.getMemory().getTotal()));
            LOG.info("IPv4: {}", StringUtils.join(SecurityUtils.getIP4(), ", "));
            LOG.info("JAVA: {}", System.getProperty("java.version"));
        }

        // At debug level every system property is dumped as key=value lines. The casts assume all
        // keys and values are strings.
        if (LOG.isDebugEnabled()) {
            Properties h = System.getProperties();
            StringBuilder sb = new StringBuilder();
            Enumeration<Object> e = h.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String val = (String) h.get(key);
                sb.append(key).append('=').append(val).append(System.lineSeparator());
            }
            LOG.debug("System properties:\r\n{}", sb.toString());
        }

        String lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
        try {
            //Set the look and feel.
            UIManager.setLookAndFeel(lookAndFeel);
            // Adds the "text" bundle to the UIDefaults lookup so Swing dialogs can pick up
            // localized strings from it.
            UIManager.getDefaults().addResourceBundle("text");
        } catch (UnsupportedLookAndFeelException ex) {
            LOG.error("Unsopported GUI: {}", lookAndFeel);
            return;
        } catch (IllegalAccessException ex) {
            LOG.error("GUI {} illegal access: {}", lookAndFeel, ex.getMessage());
            return;
        } catch (InstantiationException ex) {
            LOG.error("GUI {} instatination failed: {}", lookAndFeel, ex.getMessage());
            return;
        } catch (ClassNotFoundException ex) {
            LOG.error("GUI {} not found", lookAndFeel);
            return;
        }
        // Turns off bold fonts for the Metal look and feel, which only matters if Metal ends up
        // being used.
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        createAndShowGUI();
    }

    /**
     * Create the GUI and show it.
     */
    private void createAndShowGUI() {
        LOG.debug("GUI is available for current environment.");

        // The order matters here: icons are loaded first, then named menu items are created and
        // the icon is added to the tray. Listeners are attached next, then the texts are
        // translated and the current language is marked. Only after all of that is guiInitialized
        // set.
        popup = new PopupMenu();
        thisBundle = FrameworkUtil.getBundle(AgentGui.class);

        // The status images are stored in the enum constants, which are shared by the whole JVM,
        // so they must be filled before any updateTrayStatus call reads them.
        if (thisBundle != null) {
            LOG.debug("Bundle {} is {}", thisBundle.getSymbolicName(), thisBundle.getState());
            StatusIcon.WEB_SERVER_STOPPED.image = GUIUtils.createImage(
                    thisBundle.getResource("META-INF/images/icons/16/server_not_connected.png"), "1C Link icon");
            StatusIcon.WEB_SERVER_STARTING.image = GUIUtils.createImage(thisBundle.getResource(
                    "META-INF/images/icons/16/server_connect.png"), "1C Link icon");

            StatusIcon.WEB_SERVER_STARTED.image = GUIUtils.createImage(
                    thisBundle.getResource("META-INF/images/icons/16/server_ok.png"), "1C Link icon");

            StatusIcon.TUNNEL_OPENED.image = GUIUtils.createImage(thisBundle.getResource(
                    "META-INF/images/icons/16/tunnel_opened.png"), "1C Link icon");
            StatusIcon.TUNNEL_CONNECTED.image = GUIUtils.createImage(thisBundle.getResource(
                    "META-INF/images/icons/16/tunnel_connect.png"), "1C Link icon");
            StatusIcon.TUNNEL_ERROR.image = GUIUtils.createImage(
                    thisBundle.getResource("META-INF/images/icons/16/tunnel_error.png"), "1C Link icon");
        } else {
            StatusIcon.WEB_SERVER_STOPPED.image = GUIUtils.createImage(
                    "META-INF/images/icons/16/server_not_connected.png", "1C Link icon");
            StatusIcon.WEB_SERVER_STARTING.image = GUIUtils.createImage(
                    "META-INF/images/icons/16/server_connect.png", "1C Link icon");
            StatusIcon.WEB_SERVER_STARTED.image = GUIUtils.createImage(
                    "META-INF/images/icons/16/server_ok.png", "1C Link icon");

            StatusIcon.TUNNEL_OPENED.image = GUIUtils.createImage(
                    "META-INF/images/icons/16/tunnel_opened.png", "1C Link icon");
            StatusIcon.TUNNEL_CONNECTED.image = GUIUtils.createImage(
                    "META-INF/images/icons/16/tunnel_connect.png", "1C Link icon");
            StatusIcon.TUNNEL_ERROR.image = GUIUtils.createImage(
                    "META-INF/images/icons/16/tunnel_error.png", "1C Link icon");
        }

        //Create a pop-up menu components
        this.trayIcon = new TrayIcon(StatusIcon.WEB_SERVER_STARTING.getImage(), "1C Link");
        // SystemTray.getSystemTray throws when the platform has no tray support, and that
        // exception propagates out of init.
        final SystemTray tray = SystemTray.getSystemTray();

        // Disabled until bindControlPanelService has a reference to open; its name doubles as the
        // translation key.
        this.controlPanelItem = new MenuItem();
        controlPanelItem.setName("tray.menu.controlPanel");
        controlPanelItem.setEnabled(false);

        // Item names are keys for GUIUtils.i18n. Labels stay empty until changeText fills them.
        startTunnelCheckBox = new CheckboxMenuItem();
        startTunnelCheckBox.setState(false);
        startTunnelCheckBox.setEnabled(false);//waiting for keystore
        startTunnelCheckBox.setName("tray.menu.startService");

        MenuItem aboutItem = new MenuItem();
        aboutItem.setName("tray.menu.about");
        MenuItem exitItem = new MenuItem();
        exitItem.setName("tray.menu.exit");

        i18nMenu = new Menu();
        i18nMenu.setName("tray.menu.i18n");

        // Reacts to a language choice. Only when the group reports a real change does it parse the
        // item name and look the code up. For example, selecting "tray.menu.i18n.eng" yields
        // "eng", and if "eng" is listed, changeText switches the whole menu to that locale.
        ItemListener languageChoiceListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Object itemObj = e.getSource();
                boolean changed = languageChoiceGroup.setCurrent(itemObj);
                if (changed) {
                    if (itemObj instanceof CheckboxMenuItem) {
                        CheckboxMenuItem mi = (CheckboxMenuItem) itemObj;

                        if (StringUtils.isNotBlank(mi.getName())) {
                            Matcher m = langMenuItemPattern.matcher(mi.getName());
                            if (m.matches()) {
                                String languageTag = m.group(1);

                                boolean isLangListed = supportedLanguages.containsKey(languageTag);

                                LOG.debug("langCode: {}, supported:{}", languageTag, isLangListed);

                                if (isLangListed) {
                                    changeText(supportedLanguages.get(languageTag));
                                }
                            }
                        }
                    }
                }
            }
        };

        //Add components to pop-up menu

        Iterator<String> iter = GUIUtils.getAvailableLocales("OSGI-INF.l10n", "messages", ".properties", false).iterator();
        // Each locale found among the OSGI-INF.l10n messages*.properties files becomes one
        // checkable menu item. The item is named by the ISO3 code and joins the exclusive group.
        while (iter.hasNext()) {
            String guiLoc = iter.next();
            ULocale uLoc = new ULocale(guiLoc);
            guiLoc = uLoc.getISO3Language();

            supportedLanguages.put(guiLoc, uLoc);
            CheckboxMenuItem i18nItemLocale = new CheckboxMenuItem();
            i18nItemLocale.setName("tray.menu.i18n." + guiLoc);
            i18nMenu.add(i18nItemLocale);
            languageChoiceGroup.add(i18nItemLocale);

            i18nItemLocale.addItemListener(languageChoiceListener);

        }

        // The menu order is fixed: control panel, tunnel checkbox, language submenu, then about
        // and exit.
        popup.add(controlPanelItem);
        popup.addSeparator();
        popup.add(startTunnelCheckBox);
        popup.addSeparator();
        popup.add(i18nMenu);
        popup.addSeparator();
        popup.add(aboutItem);
        popup.add(exitItem);

        trayIcon.setPopupMenu(popup);

        // If the icon cannot be added, the method returns before listeners are attached and before
        // guiInitialized is set, so all later tunnel events are ignored.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            LOG.error("TrayIcon could not be added.");
            return;
        }

        /* listeners */
        controlPanelItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showControlPanel();
            }
        });

        // Checking the box asks for a tunnel start, and an exception from that request unchecks it
        // again. Unchecking asks for a stop, and failures there are swallowed, leaving the box
        // unchecked.
        startTunnelCheckBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        onTunnelActionPerformed(new ServiceActionEvent(e), true);
                    } catch (Exception ex) {
                        Object eventSrcObj = e.getSource();
                        if (eventSrcObj instanceof CheckboxMenuItem) {
                            ((CheckboxMenuItem) eventSrcObj).setState(false);
                        }
                    }
                } else {
                    try {
                        onTunnelActionPerformed(new ServiceActionEvent(e), false);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        // Outside OSGi the logo is read by its path, as the icons above are.
        Image logo1cImage = thisBundle != null
                ? GUIUtils.createImage(thisBundle.getResource("META-INF/images/1c-logo.png"), "1C")
                : GUIUtils.createImage("META-INF/images/1c-logo.png", "1C");
        // The logo is loaded once, here, and reused every time the about dialog opens.
        final Icon icon1C = new ImageIcon(logo1cImage);

        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The bundle is read for the JVM default locale at click time, so the dialog uses
                // whatever language is current then.
                ResourceBundle rb = GUIUtils.getResourceBundle(Locale.getDefault());
                String buildVersion = BuildVersion.getBuildVersion();
                String textPattern = rb.getString("popup.about.text");
                // ICU MessageFormat substitutes the build version for argument {0} in the
                // localized about text.
                String text = MessageFormat.format(textPattern, new Object[]{buildVersion});
                JOptionPane.showMessageDialog(null, text, rb.getString("popup.about.title"), JOptionPane.PLAIN_MESSAGE, icon1C);
            }
        });

        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exit first stops the bundle that provides PublisherService with STOP_TRANSIENT,
                // which leaves its persistent start setting unchanged. It then stops the system
                // bundle. System.exit(0) runs in every case, either straight after a failure or
                // after the stop request returns.
                Bundle bundle = FrameworkUtil.getBundle(AgentGui.class);
                if (bundle != null) {
                    try {
                        BundleContext bundleContext = bundle.getBundleContext();
                        LOG.debug("Stopping OSGi system bundle... Stopping all servers.");
                        ServiceReference<PublisherService> publisherServiceRef = bundleContext.getServiceReference(PublisherService.class);

                        if (publisherServiceRef != null) {
                            PublisherService pubService = bundleContext.getService(publisherServiceRef);
                            if (pubService != null) {
                                LOG.debug("Closing bundle with class {} implementing PublisherService", pubService.getClass().getName());
                                Bundle publisherBundle = FrameworkUtil.getBundle(pubService.getClass());
                                if (publisherBundle != null) {
                                    publisherBundle.stop(Bundle.STOP_TRANSIENT);
                                }
                            }
                        } else {
                            LOG.warn("PublisherService not found - closing nothing.");
                        }

                        // Stopping the OSGi system bundle shuts down the whole framework.
                        bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
                    } catch (Exception e1) {
                        LOG.debug("Failed to stop OSGi system bundle", e1);
                        System.exit(0);
                    }
                }
                System.exit(0);
            }

        });

        // Labels are set from the display-category default locale. The item whose ISO3 code
        // matches that locale is then marked as selected.
        ULocale currentLocale = ULocale.getDefault(ULocale.Category.DISPLAY);
        changeText(currentLocale);

        // mark the menu item of the current language as selected
        Map<String, Object> menuMap = GUIUtils.getAllNamedMenuItems(popup);
        Object langItemObj = menuMap.get("tray.menu.i18n." + currentLocale.getISO3Language());
        languageChoiceGroup.setCurrent(langItemObj);
        guiInitialized = true;
    }

    /**
     * TunnelService event reaction
     *
     * @param evt
     */
    public void onTunnelServiceEvent(TunnelServiceEvent evt) {
        // Events with no type, or events that arrive before the GUI is ready, are dropped. Any
        // typed event also enables the checkbox, since a tunnel service is evidently present.
        if (guiInitialized && evt.getEventType() != null) {
            startTunnelCheckBox.setEnabled(true);
            switch (evt.getEventType()) {

                // A successful authentication sets the icon directly, without touching the flags,
                // so the next connection event replaces it through updateTrayStatus.
                case AuthenticationSuccess:
                    trayIcon.setImage(StatusIcon.WEB_SERVER_STARTED.getImage());
                    startTunnelCheckBox.setState(true);
                    break;

                // On failure, and also on a demand for authentication, the browser is opened at
                // the URI carried by the event, if it has one.
                case AuthenticationFailed:
                    trayIcon.setImage(StatusIcon.TUNNEL_ERROR.getImage());
                    //если что открываем консоль
                    URI evtUri = SettingsHelper.getEventURI(evt);
                    if (evtUri != null) {
                        SettingsHelper.desktopBrowser(evtUri);
                    }
                    break;

                case AuthenticationDemand:
                    evtUri = SettingsHelper.getEventURI(evt);
                    if (evtUri != null) {
                        SettingsHelper.desktopBrowser(evtUri);
                    }
                    break;
                // Disconnect, connection error and timeout all clear serverConnected. Within this
                // class linkPortOpened is only ever set to true.
                case ServerDisconnected: {
                    serverConnected = false;
                    updateTrayStatus();
                }
                break;
                case ServerConnected: {
                    serverConnected = true;
                    updateTrayStatus();
                }
                break;

                case ConnectionError: {
                    serverConnected = false;
                    updateTrayStatus();
                }
                break;

                case LinkPortOpened: {
                    linkPortOpened = true;
                    updateTrayStatus();
                }
                break;

                case ConnectionTimeout: {
                    serverConnected = false;
                    updateTrayStatus();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Works as a truth table over the two flags. Both set gives TUNNEL_OPENED with the box
     * checked; server only gives TUNNEL_CONNECTED, checked; port only gives WEB_SERVER_STARTED,
     * unchecked; neither gives WEB_SERVER_STARTING, unchecked. CheckboxMenuItem.setState fires no
     * item events, so this never triggers a tunnel start or stop.
     */
    private void updateTrayStatus() {
        if (linkPortOpened && serverConnected) {
            trayIcon.setImage(StatusIcon.TUNNEL_OPENED.getImage());
            startTunnelCheckBox.setState(true);
        } else if (serverConnected) {
            trayIcon.setImage(StatusIcon.TUNNEL_CONNECTED.getImage());
            startTunnelCheckBox.setState(true);
        } else if (linkPortOpened) {
            startTunnelCheckBox.setState(false);
            trayIcon.setImage(StatusIcon.WEB_SERVER_STARTED.getImage());
        } else {
            startTunnelCheckBox.setState(false);
            trayIcon.setImage(StatusIcon.WEB_SERVER_STARTING.getImage());
        }
    }

    /**
     * Переводит тексты меню на заданный язык (или на язык по умолчанию)
     *
     * @param ulocale
     */
    private void changeText(ULocale ulocale) {
        // A null locale keeps the current ICU default. Any other locale becomes the new default,
        // so dialogs opened later follow the chosen language.
        if (ulocale == null) {
            ulocale = ULocale.getDefault();
        } else {
            ULocale.setDefault(ulocale);
        }
        // Every popup item is relabelled by its name key, and then the language entries get their
        // own names shown in the new locale.
        Map<String, Object> menuMap = GUIUtils.getAllItems(popup);
        GUIUtils.i18n(ulocale, menuMap);
        changeLanguageNamesMenu(ulocale);
    }

    /**
     * Изменить названия языков в меню
     *
     * @param newULocale
     */
    private void changeLanguageNamesMenu(ULocale newULocale) {
        // Each language item is labelled with its language name, and its country name when
        // present, rendered in newULocale. The names built in createAndShowGUI hold only an ISO3
        // language, so the country suffix appears only if a name carries a region part after the
        // prefix.
        if (i18nMenu != null && newULocale != null) {
            int c = i18nMenu.getItemCount();
            for (int i = 0; i < c; i++) {
                MenuItem mi = i18nMenu.getItem(i);
                Matcher m = this.langMenuItemPattern.matcher(mi.getName());
                if (m.matches()) {
                    String langCode = m.group(1);
                    ULocale miULocale = new ULocale(langCode);
                    String label = miULocale.getDisplayLanguage(newULocale)
                            + (miULocale.getCountry().isEmpty() ? "" : " (" + miULocale.getDisplayCountry(newULocale) + ")");
                    mi.setLabel(label);
                }
            }
        }
    }

    /**
     * Управление соединением туннеля, остановка/состояние соединения/старт
     */
    public void onTunnelActionPerformed(ServiceActionEvent evt, boolean isStart) throws Exception {
        // Acts only when the event carries no settings. The current tunnel is always disconnected
        // first. On a start request, connect runs on a new thread so the AWT event thread is not
        // blocked. When no tunnel service is bound, nothing happens and the checkbox keeps the
        // state the user gave it.
        Map<String, Map<? extends Object, ? extends Object>> evtSettings = evt.getSettings();
        if (evtSettings == null) {
            try {

                synchronized (evtLock) {
                    if (tunnelService != null) {
                        tunnelService.disconnect();
                        if (isStart) {
                            // The reference is copied into a final local variable, so the thread
                            // keeps connecting the service seen under the lock even if an unbind
                            // clears the field meanwhile.
                            final TunnelService ts = tunnelService;
                            Thread t = new Thread(
                                    new Runnable() {
                                @Override
                                public void run() {
                                    ts.connect(null);
                                }
                            },
                                    "Manual tunnel start thread"
                            );
                            t.start();
                        }
                    }
                }
            } catch (Exception e) {
                // The error is logged and rethrown so the checkbox listener can uncheck the box
                // after a failed start.
                LOG.error("", e);
                throw e;
            }
        }
    }

    /**
     * OSGI service bind method. From now you can send and receive
     * reconnect/disconnect tunnel service events
     *
     * @param tunnelService see {@link TunnelService}
     * @param props connection properties
     */
    @Override
    public void bindTunnelService(TunnelService tunnelService, Map<String, String> props) {

        // The reference is replaced under evtLock, and notify wakes one thread waiting on the
        // lock, if any.
        synchronized (evtLock) {
            this.tunnelService = tunnelService;
            evtLock.notify();
        }
    }

    /**
     * OSGi service unbind method
     *
     * @param tunnelService see {@link TunnelService}
     * @param props connection properties
     */
    @Override
    public void unbindTunnelService(TunnelService tunnelService, Map<String, String> props) {
        synchronized (evtLock) {
            this.tunnelService = null;
            evtLock.notify();
        }
    }

    //ControlPanelService
    @Override
    public void bindControlPanelService(ServiceReference<ControlPanelService> controlPanelServiceRef) {
        // The reference is stored before anything else so that showControlPanel can use it as soon
        // as the menu item is enabled.
        this.controlPanelServiceRef = controlPanelServiceRef;
        //записываем ссылку на консоль и отображаем ее   
        if (Desktop.isDesktopSupported()) {
            try {
                // A worker thread enables the menu item, adds a tray click handler unless the tray
                // icon has one from an earlier bind, and shows the started balloon.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Bundle guiBundle = FrameworkUtil.getBundle(AgentGui.class);
                            // The HTTP port is read only for the debug log. If no HttpService is
                            // registered, this fails before the menu item is enabled, and the
                            // error is logged instead.
                            ServiceReference<HttpService> httpServiceRef = guiBundle.getBundleContext().getServiceReference(HttpService.class);
                            String sPort = (String) httpServiceRef.getProperty("org.osgi.service.http.port");
                            LOG.debug("HttpService port of ControlPanel: {}", sPort);
                            if (controlPanelItem != null) {
                                controlPanelItem.setEnabled(true);
                                // The check keeps a repeated bind from adding a second click
                                // handler to the tray icon.
                                if (trayIcon.getActionListeners().length == 0) {
                                    trayIcon.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            showControlPanel();
                                        }
                                    });
                                }
                            }
                            if (trayIcon != null) {
                                ResourceBundle rb = GUIUtils.getResourceBundle(Locale.getDefault());
                                String text = rb.getString("tray.message.agent.started");
                                String caption = rb.getString("tray.message.agent.started.title");                              
                                trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO);
                            }
                        } catch (Exception e) {
                            LOG.error("Error opening console in browser: {}", e.getMessage());
                        }
                    }
                });
                t.start();
            } catch (Exception e) {
                LOG.error("Error while processing controlPanelService", e);
            }
        } else {
            LOG.warn("Java is started in headless environment!");
        }
    }

    @Override
    public void unbindControlPanelService(ServiceReference<ControlPanelService> controlPanelServiceRef) {
    }

    @Override
    public void bindCertificateEnroller(CertificateEnroller certificateEnroller) {
        // The checkbox is enabled only if the enroller can read its keystore metadata without
        // throwing. If the GUI is not built yet, the call is ignored.
        if (startTunnelCheckBox != null) {
            try {
                certificateEnroller.getKeystoreMetaData();
                startTunnelCheckBox.setEnabled(true);
            } catch (Exception e) {
                startTunnelCheckBox.setEnabled(false);
            }
        }
    }

    @Override
    public void unbindCertificateEnroller(CertificateEnroller certificateEnroller) {
    }

    // иконки состояний. В случае состояния правильной работы PublishService - горящий значок у сервера и все.
    // В случае запуска таннеля - у обоих
    // В случае установления линк соединения - иконка у обоих + значок как проба с галочкой
    // в случае несоответствия сертификатов - или пинг - то в зависимости от события
    public enum StatusIcon {

        /**
         * Each constant holds one tray image, loaded by createAndShowGUI; getImage returns null
         * before that.
         */
        WEB_SERVER_STOPPED, WEB_SERVER_STARTING, WEB_SERVER_STARTED,
        TUNNEL_OPENED, TUNNEL_CONNECTED, TUNNEL_ERROR;
        private Image image;

        public Image getImage() {
            return image;
        }
    }

    /**
     * Enables tunnel control once a keystore is available; this call is ignored before the GUI
     * exists.
     */
    public void onKeystoreUpdate() {
        if (startTunnelCheckBox != null) {
            startTunnelCheckBox.setEnabled(true);
        }
    }

    protected void showControlPanel() {
        //открываем в дефолтном броузере пан. упраления
        try {
            String webcontext = (String) controlPanelServiceRef.getProperty("webcontext");
            Bundle guiBundle = FrameworkUtil.getBundle(AgentGui.class);
            ServiceReference<HttpService> httpServiceRef = guiBundle.getBundleContext().getServiceReference(HttpService.class);
            String sPort = (String) httpServiceRef.getProperty("org.osgi.service.http.port");
            int targetPort = Integer.valueOf(sPort);
            ControlPanelService cps = guiBundle.getBundleContext().getService(controlPanelServiceRef);
            String securityToken = cps.getSecurityToken();
            guiBundle.getBundleContext().ungetService(controlPanelServiceRef);
            URI evtUri = new URI("http", null, "localhost", targetPort, webcontext, "token=" + securityToken, null);
            SettingsHelper.desktopBrowser(evtUri);
        } catch (Throwable t) {
            LOG.error("Failed to open console: {}", t.getMessage());
        }

    }

    /**
     * Shows the path alert on a separate thread, then runs the callback at once on the calling
     * thread; it does not wait for the dialog. The callback runs only if the number of arguments
     * matches and each argument's class equals the parameter type exactly, so an int parameter
     * never matches an Integer argument.
     */
    @Override
    public void showFilePathAlert(final List<FilePathChecker> fpList, Object callbackObject, Method callbackMethod, Object... callbackArguments) {
        LOG.warn("Impelement GUI alert!!!");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                for (FilePathChecker fpc : fpList) {
                    // ASCII parts are wrapped in span and other parts in strong, so "C:\\"
                    // followed by a non-ASCII folder name becomes
                    // "<span>C:\\</span><strong>…</strong>", and the offending part stands out.
                    if (fpc.isAscii()) {
                        sb.append("<span>").append(fpc.getPart()).append("</span>");
                    } else {
                        sb.append("<strong>").append(fpc.getPart()).append("</strong>");
                    }
                }
                ResourceBundle rb = GUIUtils.getResourceBundle(Locale.getDefault());
                String textPattern = rb.getString("popup.path.notAscii");
                String alertText = MessageFormat.format(textPattern, new Object[]{sb.toString()});
                String alertTitle = rb.getString("popup.path.notAscii.title");
                try {
                    JOptionPane.showMessageDialog(null, alertText, alertTitle, JOptionPane.ERROR_MESSAGE);
                } catch (HeadlessException he) {
                    LOG.error("Publication module can't be started because link agent directory contains non-ASCII characters. Move it to another one.");
                }
            }
        }, "Wrong-path alert thread");

        t.start();

        if (callbackObject != null) {
            if (callbackMethod == null) {
                LOG.debug("Callback is wrong configured - callbackObject is defined, but method - isn't");
            } else {
                if (callbackMethod.getParameterTypes().length != callbackArguments.length) {
                    LOG.warn("Number of parameters and arguments doesn't match. Callback is failed.");
                } else {
                    Class<?>[] clazzes = callbackMethod.getParameterTypes();
                    for (int i = 0; i < clazzes.length; i++) {
                        if (!clazzes[i].equals(callbackArguments[i].getClass())) {
                            LOG.error("Argument ({}) doesn't match {}. Callback is failed.", clazzes[i].getName(), callbackArguments[i].getClass().getName());
                            return;
                        }
                    }
                    try {
                        callbackMethod.invoke(callbackObject, callbackArguments);
                    } catch (Exception e) {
                        LOG.error("Error while invoking callback method", e);
                    }
                }
            }
        }
    }
}
