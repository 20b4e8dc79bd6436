/*
 * Reports the running build's version: the Build-Version header of the OSGi bundle holding this
 * class, else that bundle's version, else "N/A" when the class was not loaded from a bundle.
 */
package com.e1c.link.agent.common;

import java.util.Dictionary;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class BuildVersion {
	public static final String MANIFEST_BUILD_VERSION_HEADER = "Build-Version";
	/**
	 * Get build version from the bundle manifest header, falling back to the bundle version
	 */
	public static String getBuildVersion() {
		String buildVersion;
		Bundle commonBundle = FrameworkUtil.getBundle(BuildVersion.class);
		if (commonBundle == null) {
			buildVersion = "N/A";
		}
		else {
			Dictionary<String, String> manifestHeaders = commonBundle.getHeaders();
			buildVersion = manifestHeaders.get(MANIFEST_BUILD_VERSION_HEADER);
			// isBlank treats a missing header (null) the same as an empty or whitespace-only
			// value.
			if (StringUtils.isBlank(buildVersion)) {
				buildVersion = commonBundle.getVersion().toString();
			}
		}
		return buildVersion;
	}
}
