/*
 * Reads the 1C products installed on the local machine from the Windows Installer registry branch
 * and sorts them into three nested views. The first view holds every product whose Publisher is
 * 1C. The second holds those whose install folder contains bin\comcntr.dll, and the third holds
 * those of the second that are listed under the web extension component key. getVersions fills a
 * version-keyed map and a side map from product subkey name to version; getPlatforms filters the
 * first map by checking the disk, and getWebExtended joins the component key's value names through
 * the side map. init runs these steps in that order and keeps the results in instance maps, which
 * the getInstalled* methods refill and return directly.
 */
package com.e1c.link.agent.common;

import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class E1CRegistry {

	private static final Logger LOG = LoggerFactory.getLogger(E1CRegistry.class);

	/*
	 * Packed GUID of the 1C web extension component in the COMPONENTS registry
	 */
	public static String WEBEXT_1C_COMPENENT_GUID = "A5D2884632883DF4C8BF7AFDF813AEAB";

	/**
	 * 1C products location in windows registry
	 */
	public static String WINDOWS_PRODUCTS_REGISTRY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products";

	/**
	 * getWebExtended treats the value names of a component subkey under this branch as product
	 * subkey names and resolves them through productGuids.
	 */
	public static String WINDOWS_COMPONENTS_REGISTRY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Components";

	/**
	 * Each constant's name is both the registry value name read from InstallProperties and the key
	 * under which getVersions stores that value. Publisher and DisplayVersion are read but not
	 * stored: the first filters products and the second becomes the map key.
	 */
	public static enum E1CParameter {
		InstallLocation("InstallLocation"),
		InstallSource("InstallSource"),
		DisplayName("DisplayName"),
		DisplayVersion("DisplayVersion"),
		Publisher("Publisher"),
		ModifyPath("ModifyPath"),
		UninstallString("UninstallString");

		private String name;

		private E1CParameter(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
		public String getName() {
			return name;
		}

	}

	/**
	 * One comparator is shared so that all three sorted maps order their keys, the trimmed
	 * DisplayVersion strings, the same way.
	 */
	private VersionMapComparator vmc = new VersionMapComparator();

	private SortedMap<String, Map<String, String>> allProducts = new TreeMap<>(vmc);

	private SortedMap<String,Map<String,String>> platformProducts = new TreeMap<>(vmc);

	private SortedMap<String,Map<String,String>> webProducts = new TreeMap<>(vmc);

	/**
	 * Maps product subkey name to trimmed version. getVersions fills it as a side effect, and
	 * getWebExtended needs it to map component values back to versions.
	 */
	private Map<String,String> productGuids = new HashMap<>();

	/**
	 * The steps must run in this order, because webProducts is computed from platformProducts and
	 * productGuids, which only the earlier steps fill. Clearing productGuids first stops subkeys
	 * from an earlier scan from matching.
	 */
	public void init() {
		if(!this.productGuids.isEmpty()) {
			this.productGuids.clear();
		}

		Map<String, Map<String, String>> installedProducts = getVersions(this.productGuids);
		LOG.debug("1C products: {} items", installedProducts.size());

		this.allProducts.clear();
		this.allProducts.putAll(installedProducts);
		LOG.debug("Sorted by version 1C products: {}", this.allProducts.keySet());

		this.platformProducts.clear();
		this.platformProducts.putAll(getPlatforms(this.allProducts));
		LOG.debug("1C Platforms - {} : {}", platformProducts.size(), this.platformProducts.keySet());

		this.webProducts.clear();
		this.webProducts.putAll(getWebExtended(this.platformProducts, this.productGuids));
		LOG.debug("1C Webs - {} : {}", this.webProducts.size(), this.webProducts.keySet());

	}

	/**
	 * Rescans the registry into the same map instance and returns that instance, so a caller
	 * holding an earlier result sees it cleared and refilled. It does not refresh the platform or
	 * web views.
	 */
	public SortedMap<String, Map<String, String>> getInstalled1C() {
		this.allProducts.clear();
		this.productGuids.clear();
		this.allProducts.putAll(getVersions(this.productGuids));
		return this.allProducts;
	}

	/**
	 * Works from allProducts as last filled by init or getInstalled1C; before either has run, the
	 * result is empty.
	 */
	public SortedMap<String, Map<String, String>> getInstalledPlatform1C() {
		this.platformProducts.clear();
		this.platformProducts.putAll(getPlatforms(this.allProducts));
		return this.platformProducts;
	}

	/**
	 * Depends on platformProducts and productGuids from earlier calls, so after a rescan call
	 * getInstalledPlatform1C, or init, first.
	 */
	public SortedMap<String, Map<String, String>> getInstalledWeb1C() {
		this.webProducts.clear();
		this.webProducts.putAll(getWebExtended(this.platformProducts, this.productGuids));
		return this.webProducts;
	}

	/**
	 * Регистр "Установленные продукты пользователя" находится по адресу
	 * SOFTWARE\Microsoft\Windows\CurrentVersion\Installer\UserData\<UserSID>\Products.
	 * Здесь приведена установленные продукты в системе, доступные для данного пользователя,
	 * то есть у пользователя есть права на их удаление. В разделе каждого продукта есть
	 * подраздел InstallProperties|
	 *
	 * Например. что бы удалить {7AFF5BB6-383A-42AB-A57A-EFC98EE5AEFD} нужно
	 * пройти по пути CurrentVersion\Installer\UserData\{Текущий SID пользователя}\Products\6BB5FFA7A3835AB47AA5FE9CE85EEADF\InstallProperties.
	 * Значение UninstallString будет похоже на MsiExec.exe /I{7AFF5BB6-383A-42AB-A57A-EFC98EE5AEFD}.
	 * @param guidsMap - Map with 1C product guid and version
	 * @return Map with versions and list of available commands
	 *
	 * HKLM\Software\Microsoft\Windows\CurrentVersion\Installer\UserData\S-1-5-18\Products\6BB5FFA7A3835AB47AA5FE9CE85EEADF\InstallProperties
	 */
	public static Map<String, Map<String, String>> getVersions(Map<String, String> guidsMap) {

		String branch = WINDOWS_PRODUCTS_REGISTRY;
		String[] subBranches = UtilsAdvapi32.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, branch);
		LOG.trace("Keys in {}: {}", branch, subBranches.length);
		Map<String, Map<String, String>> versions = new HashMap<>();

		// Any Throwable raised while reading one subkey skips only that product, and the loop
		// continues with the next subkey.
		for (String subBranch : subBranches) {
			try {
				String node = branch + "\\" + subBranch;
				String key = node + "\\" + "InstallProperties";
				boolean hasProps = UtilsAdvapi32.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key);
				if(hasProps) {
					String publisher = UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.Publisher.getName());
					// Only products whose Publisher equals 1C, ignoring case, are kept; the others
					// enter neither map.
					if(publisher.equalsIgnoreCase("1C")) {
						Map<String, String> params = new HashMap<>();
						String version = UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.DisplayVersion.getName());
						String installLocation = UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.InstallLocation.getName());
						LOG.trace("1C {} - {}", version, installLocation);
						params.put(E1CParameter.InstallLocation.getName(), installLocation);
						params.put(E1CParameter.ModifyPath.getName(), UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.ModifyPath.getName()));
						params.put(E1CParameter.DisplayName.getName(), UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.DisplayName.getName()));
						params.put(E1CParameter.InstallSource.getName(), UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.InstallSource.getName()));
						params.put(E1CParameter.UninstallString.getName(), UtilsAdvapi32.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, E1CParameter.UninstallString.getName()));
						// "registryKey" is not a registry value: it records the product's subkey
						// path under HKLM so callers can find the entry again.
						params.put("registryKey", node);
						// Example: a DisplayVersion of " 8.3.10 " under subkey X gives the
						// versions key "8.3.10" and the guidsMap entry X -> "8.3.10". If two
						// products share a trimmed version, versions keeps only the last one read,
						// while guidsMap keeps both subkeys pointing at that version.
						final String v = version.trim();
						versions.put(v, params);
						guidsMap.put(subBranch, v);
					}
				}
			} catch(Throwable t) {
				// ignore
			}

		}
		return versions;
	}

	/**
	 * Extract 1c installed paltforms from all versions
	 */
	protected static Map<String, Map<String, String>> getPlatforms(Map<String, Map<String, String>> installed){
		Map<String, Map<String, String>> platforms =  new HashMap<>();

		for(Map.Entry<String, Map<String, String>> versionInfo : installed.entrySet()) {
			// Each entry needs a non-null InstallLocation, because new File(null) throws
			// NullPointerException. Example: an InstallLocation of D:\app is kept only if
			// D:\app\bin\comcntr.dll exists.
			String installDirPath = versionInfo.getValue().get(E1CParameter.InstallLocation.getName());
			File installDir = new File(installDirPath);
			File comcntr = new File(installDir, "bin" + File.separator + "comcntr.dll");
			if(Files.exists(comcntr.toPath())) {
				platforms.put(versionInfo.getKey(), versionInfo.getValue());
			}
		}
		return platforms;
	}

	/**
	 * Not implemented, always returns null
	 */
	protected Map<String, Map<String, String>> getWebs(Map<String, Map<String, String>> platforms) {
		return null;
	}

	/**
	 * Extract extended web installed paltforms from paltforms
	 */
	public static Map<String, Map<String, String>> getWebExtended(Map<String, Map<String, String>> platforms, Map<String, String> guids){
		Map<String, Map<String, String>> webs =  new HashMap<>();
		String webExtKey = WINDOWS_COMPONENTS_REGISTRY + "\\" + WEBEXT_1C_COMPENENT_GUID;

		boolean webComponentExists = UtilsAdvapi32.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, webExtKey);
		// Without the component key no product counts as web-extended, so the result is an empty
		// map rather than null.
		if(!webComponentExists) {
			return webs;
		}
		LOG.trace("1C web component is found in windows registry: {}", webExtKey);

		TreeMap<String, Object> webExtendedProducts = UtilsAdvapi32.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, webExtKey);
		// Each value name of the component key is looked up in guids, and only names whose version
		// is a key of platforms add an entry. The result is therefore always a subset of
		// platforms.
		for(String guid : webExtendedProducts.keySet()) {
			String version = guids.get(guid);
			if(platforms.containsKey(version)) {
				webs.put(version, platforms.get(version));
				LOG.trace("GUID: {} - {}" , guid, guids.get(guid));
			}
		}
		return webs;
	}

}
