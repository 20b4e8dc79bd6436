package com.e1c.link.agent.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.SortedMap;

import org.junit.Test;

public class E1CRegistryTest {

	@Test
	public void reportsTheInstalledPlatformWithItsWebExtension() {
		E1CRegistry registry = new E1CRegistry();
		registry.init();

		SortedMap<String, Map<String, String>> webs = registry.getInstalledWeb1C();
		assertEquals("8.3.10.2580", webs.firstKey());
		String location = webs.get("8.3.10.2580").get(E1CRegistry.E1CParameter.InstallLocation.getName());
		assertTrue(new File(location, "bin/comcntr.dll").exists());
	}
}
