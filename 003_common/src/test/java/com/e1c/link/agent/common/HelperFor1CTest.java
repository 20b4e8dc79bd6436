package com.e1c.link.agent.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class HelperFor1CTest {

	@Test
	public void readsTheUsersInfobasesWithBom() throws Exception {
		// APPDATA points into target/ (surefire configuration of this module)
		File dir = new File(System.getenv("APPDATA"), "1C/1CEStart");
		dir.mkdirs();
		String ibases = "\uFEFF[Торговля]\r\nConnect=Srvr=\"app1\";Ref=\"trade\";\r\nVersion=8.3.10\r\n"
				+ "[Files]\r\nConnect=File=\"/srv/bases/files\";\r\n";
		Files.write(new File(dir, "ibases.v8i").toPath(), ibases.getBytes(StandardCharsets.UTF_8));

		Map<String, Map<String, String>> bases = HelperFor1C.getUserInfoBases();

		assertEquals(2, bases.size());
		assertEquals("Srvr=\"app1\";Ref=\"trade\";", bases.get("Торговля").get("Connect"));
		assertEquals("8.3.10", bases.get("Торговля").get("Version"));
		assertEquals("File=\"/srv/bases/files\";", bases.get("Files").get("Connect"));
	}
}
