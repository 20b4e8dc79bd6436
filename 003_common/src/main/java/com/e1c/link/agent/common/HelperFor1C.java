/*
 * Parses the current user's ibases.v8i, an INI file that lists 1C infobases, into a map from each
 * section name to that section's key/value pairs. The file is read from %APPDATA%\1C\1CEStart. Its
 * charset comes from a byte order mark when one is present and otherwise defaults to UTF-8.
 */
package com.e1c.link.agent.common;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperFor1C {

	private static final Logger LOG = LoggerFactory.getLogger(HelperFor1C.class);

	/***
	 *
	 * Функция считывает информацио об ИБ 1С из файла ibases.v8i пользователя
	 *
	 * @return Карту с информацией об ИБ
	  [ИмяБазы1s]
	  Connect="Srvr=server;Ref="name";"
	  ID=01234567-89ab-cdef-0123-456789abcdef
	  OrderInApp=OrderInApp
	  OrderInTree=OrderInTree
	  Version=8.3.10
	  ClientConnectionSpeed=Normal
	  App=Auto
	 *
	 * @throws Exception System exception codes
	 */
	public static Map<String, Map<String, String>> getUserInfoBases() throws Exception {
		LOG.debug("reading default .v8i file");
		String appDataDir = System.getenv("APPDATA");
		if (appDataDir == null) {
			// Fails immediately without APPDATA, because the file path cannot be built. A missing
			// file surfaces as the FileNotFoundException thrown by the stream constructor.
			throw new IllegalStateException("System has failed to find APPDATA directory");
		}
		String v8iDir = appDataDir + File.separator + "1C" + File.separator + "1CEStart";
		LOG.debug("Default directory with .v8i file: {}", v8iDir);
		Path v8iPath = FileSystems.getDefault().getPath(v8iDir, "ibases.v8i");
		//-------------------------------------------------------------------------------------------------------------
		// Open a stream and detect the encoding
		//-------------------------------------------------------------------------------------------------------------
		Ini ini = new Ini();
		try (FileInputStream fin = new FileInputStream(v8iPath.toString())) {
			// With this constructor commons-io detects only a UTF-8 BOM and strips it before ini4j
			// reads, so the first section header does not start with BOM bytes.
			BOMInputStream bomIn = new BOMInputStream(fin);
			String bomCharsetName = bomIn.getBOMCharsetName();
			LOG.debug("The file [{}] is encoded in {}", v8iPath, bomCharsetName);
			String encoding = StringUtils.isNotBlank(bomCharsetName) ? bomCharsetName : "UTF-8";
			LOG.info("1C infobases file: {}   Encoding: {}", v8iPath.toString(), encoding);

			ini.getConfig().setFileEncoding(Charset.forName(encoding));
			// Escape processing is turned off so that backslashes in values such as
			// File="C:\bases\demo" are kept literally instead of being read as escape sequences.
			ini.getConfig().setEscape(false);
			// Loading happens inside the try block because the stream is closed when the block
			// ends; the Ini keeps its parsed content afterwards.
			ini.load(bomIn);
		}
		Map<String, Map<String, String>> config = new HashMap<>();
		// Copies everything into plain maps so callers receive no ini4j types. Each section name,
		// the bracketed infobase name, becomes a key.
		for (Map.Entry<String, Profile.Section> entry : ini.entrySet()) {
			Profile.Section section = entry.getValue();
			Map<String, String> values = new HashMap<>();
			for (Map.Entry<String, String> se : section.entrySet()) {
				values.put(se.getKey(), se.getValue());
			}
			config.put(entry.getKey(), values);
		}
		LOG.debug("Discovered {} infobases", config.size());
		return config;
	}

}
