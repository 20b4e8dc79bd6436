/*
 * Static helpers for the AWT and Swing tray UI. They collect named components and menu items into
 * maps keyed by name, relabel those objects from the messages resource bundle, list languages
 * found as bundle entries, revalidate leaf Swing components and load images. getAllItems,
 * getAllNamedComponents and getAllNamedMenuItems build the map that i18n takes. i18n looks up each
 * name as a key in the bundle returned by getResourceBundle, which loads through UTF8Control.
 */
package com.e1c.link.agent.starter.gui;

import com.ibm.icu.util.ULocale;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIUtils {

    private static Logger log = LoggerFactory.getLogger(GUIUtils.class);

    protected static final String NLS_PACKAGE = "OSGI-INF.l10n.messages";

    /**
     * Looking for objects which extend JComponent class
     * @param root
     * @return list of objects
     */
    private static Vector recursiveFindMLJComponents(Container root) {
        // Collects only leaf JComponents; a JComponent with children contributes its descendants,
        // and a non-Swing Container is searched through.
        Component[] tmp = root.getComponents();
        Vector v = new Vector();
        for (int i = 0; i < tmp.length; ++i) {
            if (tmp[i] instanceof JComponent) {
                JComponent jcomp = (JComponent) tmp[i];
                if (jcomp.getComponentCount() == 0) {
                    v.add(jcomp);
                } else {
                    v.addAll(recursiveFindMLJComponents(jcomp));
                }
            } else if (tmp[i] instanceof Container) {
                v.addAll(recursiveFindMLJComponents((Container) tmp[i]));
            }
        }
        return v;
    }

    public static void repaintComponents(Container root){
        // revalidate is called on every leaf found in the tree.
        Vector validate = recursiveFindMLJComponents(root);

        Enumeration e = validate.elements();
        while (e.hasMoreElements()) {
            JComponent jcomp = (JComponent) e.nextElement();
            jcomp.revalidate();
        }
    }

    /**
     * Allows to find Locale languages that are available for the given
     * resource bundle files.
     * <p>
     *  All the information should provide package and bundle name and
     *  file extension (e.g. ".properties", etc.)
     * @param packagename the java package to search language resouces in
     * 			(e.g. OSGI-INF.l10n )
     * @param bundlename  the bundle base name without extension (e.g. "messages")
     * @param fileExtension file extension
     * @param isRecursive whether intermediate directories are allowed in the matched path
     * @return set of found language codes
     */
    public static Set<String> getAvailableLocales(String packagename, String bundlename, String fileExtension, boolean isRecursive) {
        if(bundlename == null) {
            throw new IllegalArgumentException("bundlename can't be null");
        }
        Set<String> languages = new TreeSet<String>();
        if(fileExtension == null) {
            // With a null or empty extension the regex gets no extension part and no end anchor,
            // so find can match a prefix of the entry path.
            fileExtension = "";
        }
        String fileExtPattern = "";
        if(!fileExtension.isEmpty()) {
            // An extension without a leading dot leaves fileExtPattern empty, so only the end
            // anchor "$" is added.
            if(fileExtension.startsWith(".")) {
                /** Escaping the dot for regex */
                fileExtPattern = "\\" + fileExtension;
            }
            fileExtPattern = "(?:" + fileExtPattern + ")?$";
        }
        if(packagename == null || packagename.isEmpty()) {
            packagename = "";
        } else {
            // Converts the Java package form to the slash-separated entry path that findEntries
            // expects, ending in "/".
            packagename = packagename.replace('.', '/');
            if(!packagename.endsWith("/")) {
                packagename = packagename + "/";
            }
        }
        String packagePattern = "";
        if(!packagename.isEmpty()) {
            packagePattern = "(?:" + packagename + ")";
        }
        // When this class is not loaded from an OSGi bundle, the bundle is null and an empty set
        // is returned.
        Bundle thisBundle = FrameworkUtil.getBundle(GUIUtils.class);
        if(thisBundle != null) {
            log.debug("Searching lang bundles in : {}{}{}", packagename, bundlename, fileExtension);
            // The last argument (false) limits the search to that one directory, so isRecursive
            // changes only the regex and not which entries are found.
            Enumeration<URL> langResources = thisBundle.findEntries(packagename,
                    bundlename + "_*" + fileExtension, false);
            log.debug("LangResource: {}", langResources);
            if(langResources != null) {
                // Example: package "OSGI-INF.l10n", bundle "messages", extension ".properties" and
                // isRecursive false give the regex
                // ^(?:.*)?(?:OSGI-INF/l10n/)(?:messages)(?:_)?([a-zA-Z]{2,3})?(?:\.properties)?$,
                // and an entry ending in OSGI-INF/l10n/messages_ru.properties yields "ru".
                String regex = "^(?:.*)?" + packagePattern + (isRecursive ? "(?:.*?/)?" : "")
                        + "(?:" + bundlename + ")(?:_)?([a-zA-Z]{2,3})?"
                        + fileExtPattern;
                log.debug("Regex to get language: {}", regex);
                Pattern langPattern = Pattern.compile(regex);
                while(langResources.hasMoreElements()) {
                    URL langRes = langResources.nextElement();
                    String entryName = langRes.toString();
                    log.debug("Lang URL: {}", entryName);
                    Matcher langMatcher = langPattern.matcher(entryName);
                    if(langMatcher.find()) {
                        String langCode = langMatcher.group(1);
                        // The code group is optional, so entries without a code are skipped; the
                        // TreeSet keeps the codes sorted and unique.
                        if(langCode != null && !langCode.isEmpty()) {
                            log.debug("Adding language code: {}", langCode);
                            languages.add(langCode);
                        }
                    }
                }
            }
        }
        return languages;
    }

    /**
     * Gets offsprings of Container or MenuComponent and creates map of them,
     * if components have a non-null name.
     * @param c - Container or MenuComponent to obtain components from
     * @return map of components with non null name, keyed by name
     */
    public static Map<String, Object> getAllItems(Object c) {
        Map<String, Object> compMap = new HashMap<String, Object>();
        // The Container branch works like getAllNamedComponents and the Menu branch like
        // getAllNamedMenuItems. A MenuComponent that is not a Menu gives an empty map.
        if (c instanceof Container) {
            Container cont = (Container) c;
            Component[] comps = cont.getComponents();
            if (cont.getName() != null) {
                compMap.put(cont.getName(), c);
            }
            for (Component comp: comps) {
                if (comp.getName() != null) {
                    compMap.put(comp.getName(), comp);
                }
                if (comp instanceof Container) {
                    // Nested results are merged with putAll, so a deeper object with the same name
                    // replaces the entry already in the map.
                    compMap.putAll(getAllItems(comp));
                }
            }
        } else if (c instanceof MenuComponent) {
            if (c instanceof Menu) {
                Menu menu = (Menu) c;
                int items = menu.getItemCount();
                for (int i = 0; i < items; i++) {
                    MenuItem mi = menu.getItem(i);
                    if (mi.getName() != null) {
                        compMap.put(mi.getName(), mi);
                    }
                    if (mi instanceof Menu) {
                        compMap.putAll(getAllItems(mi));
                    }
                }
            }
        } else {
            log.warn("getAllItems method accepts only instance of java.awt.Container or java.awt.MenuComponent as parameter. Parameter is {}", c.getClass());
        }
        return compMap;
    }

    public static Map<String, Object> getAllNamedComponents(Container c) {
        Component[] comps = c.getComponents();
        Map<String, Object> compMap = new HashMap<String, Object>();
        if (c.getName() != null) {
            compMap.put(c.getName(), c);
        }
        for (Component comp: comps) {
            if (comp.getName() != null) {
                compMap.put(comp.getName(), comp);
            }
            if (comp instanceof Container) {
                // Recurses into every child Container. A name that appears more than once ends up
                // mapped to the object merged last.
                compMap.putAll(getAllNamedComponents((Container) comp));
            }
        }
        return compMap;
    }

    public static Map<String, Object> getAllNamedMenuItems(Menu menu) {
        Map<String, Object> menuMap = new HashMap<String, Object>();
        int items = menu.getItemCount();
        for (int i = 0; i < items; i++) {
            MenuItem mi = menu.getItem(i);
            if (mi.getName() != null) {
                menuMap.put(mi.getName(), mi);
            }
            if (mi instanceof Menu) {
                // Submenus are searched recursively, because Menu is itself a MenuItem.
                menuMap.putAll(getAllNamedMenuItems((Menu) mi));
            }
        }
        return menuMap;
    }

    public static void i18n(ULocale ulocale, Map<String, Object> componentMap) {
        log.trace("Changin tray menu language to {}", ulocale.getISO3Language());
        Locale locale = ulocale.toLocale();
        for (final Iterator<Map.Entry<String, Object>> iter = componentMap.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry<String, Object> ent = iter.next();
            Method method = null;
            try {
                log.trace("Change locale for {}", ent.getKey());
                // The bundle is fetched again for each entry. A key missing from the bundle throws
                // MissingResourceException, which is logged at trace level, so that object keeps
                // its current text.
                final ResourceBundle i18nBundle = getResourceBundle(locale);
                String txt = i18nBundle.getString(ent.getKey());
                final Object uiObj = ent.getValue();
                final Class<?> objClass = uiObj.getClass();
                if (Component.class.isAssignableFrom(objClass)) {
                    // Frames take the text as their title.
                    if (Frame.class.isAssignableFrom(objClass)) {
                        method = objClass.getMethod("setTitle", String.class);
                        method.invoke(uiObj, txt);
                    } else {
                        // setText, setLabel and setTitleAt(String) are each tried; each one the
                        // class has is invoked, and a missing one is skipped. A failing invocation
                        // goes to the outer catch and ends work on this entry.
                        try {
                            method = objClass.getMethod("setText", String.class);
                            method.invoke(uiObj, txt);
                        } catch (NoSuchMethodException e) {
                        }
                        try {
                            method = objClass.getMethod("setLabel", String.class);
                            method.invoke(uiObj, txt);
                        } catch (NoSuchMethodException e) {
                        }
                        try {
                            method = objClass.getMethod("setTitleAt", String.class);
                            method.invoke(uiObj, txt);
                        } catch (NoSuchMethodException e) {
                            /** skip exception*/
                        }
                    }
                } else if (MenuComponent.class.isAssignableFrom(objClass)) {
                    // Menu objects take the text through setLabel; a MenuComponent class without
                    // setLabel is logged through the NoSuchMethodException handler.
                    method = objClass.getMethod("setLabel", String.class);
                    method.invoke(uiObj, txt);
                } else {
                    log.error("Failed to get methods of {} [class: {}]", ent.getKey(), objClass);
                }
            } catch (final MissingResourceException e) {
                log.trace("{}", e.getMessage());
            } catch (final NoSuchMethodException e) {
                log.error("Method is absent for class {}: {}", ent.getValue().getClass(), e.getMessage());
            } catch (final SecurityException e) {
                log.error("Method setText(String) or setLabel(Strign) invocation caused security exception: {}",
                        e.getMessage());
            } catch (final IllegalAccessException e) {
                log.error("Method setText(String) or setLabel(String) is illegally accessed: {}",
                        e.getMessage());
            } catch (IllegalArgumentException e) {
                log.error("Illegal argument for setText(String) or setLabel(Strign) method: {}",
                        e.getMessage());
            } catch (InvocationTargetException e) {
                log.error("Method setText(String) or setLabel(String) failed to be invoked for component of class {}: {}",
                        ent.getValue().getClass(), e.getMessage());
            }
        }
    }

    public static Image createImage(String path, String description) {
        // Resolves the path with the system class loader, not the bundle's; a path that is not
        // found gives a null URL and so a null image.
        URL imageURL = ClassLoader.getSystemResource(path);
        log.debug("creating image from URL {}", imageURL);
        return createImage(imageURL, description);
    }

    public static Image createImage(URL imageUrl, String description) {
        // A null URL gives null instead of an image, so callers must check the result.
        if (imageUrl == null) {
            log.error("Resource not found: " + imageUrl);
            return null;
        }
        return new ImageIcon(imageUrl, description).getImage();
    }

    public static ResourceBundle getResourceBundle(Locale locale) {
        if(locale == null) {
            // A null locale falls back to the JVM default locale.
            locale = Locale.getDefault();
        }
        // Loads the bundle named by NLS_PACKAGE through this class's loader. If it is missing,
        // getBundle throws MissingResourceException, which i18n catches for each entry.
        return ResourceBundle.getBundle(NLS_PACKAGE, locale, GUIUtils.class.getClassLoader(), new UTF8Control());
    }
}
