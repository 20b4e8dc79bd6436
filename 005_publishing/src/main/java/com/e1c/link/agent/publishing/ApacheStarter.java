/*
 * Publishes an infobase web path through a local Apache HTTPD. It checks that the server
 * executable and the platform's wsap22.dll extension exist, then writes a port-named httpd config
 * and a .vrd descriptor into web-servers/web-config. Finally it launches httpd with that config.
 * The config's Location block names the .vrd file, so both files carry the same port and must be
 * written before the process starts. ApacheStartThread then watches stderr for three seconds to
 * decide whether startup failed, and every path is relative to the working directory.
 */
package com.e1c.link.agent.publishing;

import com.e1c.link.agent.api.PublisherService;
import com.e1c.link.agent.common.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheStarter {

	private final static Logger LOG = LoggerFactory.getLogger(ApacheStarter.class);
	/**
	 * Platform line separator placed between the lines of both generated files.
	 */
	private static String newLine = System.getProperty("line.separator");
	
	/**
	 * The port names every per-server file and is also the Listen port; for example, port 8081
	 * gives web-config/httpd-8081.conf and web-config/1c-8081.vrd. installLocation must contain
	 * bin/wsap22.dll. The returned process keeps running and belongs to the caller.
	 */
	public static Process startApache(String connectionStringVrd, String path, String installLocation, int port, boolean winAuthDisabled) 
			throws Exception {
		
		File webserversDir = new File("web-servers");
		File apacheDir = new File(webserversDir, "apache-httpd");
		
		File apacheExe = new File(apacheDir, PublisherService.APACHE_EXE);
		if (!Files.exists(apacheExe.toPath())) {
			throw new IllegalStateException("Apache HTTPD exe file "+apacheExe.getAbsolutePath()+" not found");
		}

		File configDir = new File(webserversDir, "web-config");
		String webConfig = "httpd-"+port+".conf";
		File webConfigFile = new File(configDir, webConfig);
		
		File e1cDir = new File(installLocation);
		File wsap22 = new File(e1cDir, "bin"+File.separator+"wsap22.dll");
		if (!Files.exists(wsap22.toPath())) {
			throw new IllegalStateException("Not found web-server extension file "+wsap22.getAbsolutePath());
		}
		
		String webConfigText = getHttpdConfig(apacheDir, configDir, wsap22, port, path);
		// Both files must exist before httpd starts because the config names the .vrd file; a file
		// left from an earlier run on the same port is overwritten.
		FileUtils.writeStringToFile(webConfigFile, webConfigText, Charset.forName("UTF-8"));
		
		// заполним connection string
		String vrdFileText = getVrdConfig(path, connectionStringVrd, winAuthDisabled);
		File vrdFile = new File(configDir, "1c-"+port+".vrd");
		FileUtils.writeStringToFile(vrdFile, vrdFileText, Charset.forName("UTF-8"));
		
		// запускаем apache
		String[] commands = {
				apacheExe.getAbsolutePath(), 
				"-f",
				webConfigFile.getAbsolutePath()
		};
		
		ProcessBuilder pb = new ProcessBuilder(commands);
		
		LOG.debug("Starting Apache on port {}: {}", port, StringUtils.join(pb.command(), " "));
		final Process process = pb.start();
		
		
		/**
		 * Если в ошибочный поток приехали данные это значит что апач не запустился
		 */
		ApacheStartThread ast = new ApacheStartThread(process);
		// The watcher blocks reading stderr until the stream closes, so it runs on its own thread
		// while this one sleeps.
		Thread t = new Thread(ast);
		t.start();
		// дадим некоторое время чтобы понять – запустился апач или нет.
		Thread.sleep(3000);
		t.interrupt();
		
		// The flag is read once, after the three-second wait; stderr output that arrives later
		// does not make this call fail.
		if (ast.apacheStartFailed) {
			throw new IllegalStateException("Apache HTTPD has failed to start");
		}
		

		return process;
	}
	
	/**
	 * Возвращает свободный порт, выделенный системой
	 * @return
	 * @throws IOException 
	 */
	public static int getEphemeralPort() throws IOException {
		// Port 0 asks the operating system for any free port; the socket is closed before
		// returning so the web server can bind that number.
		ServerSocket server = new ServerSocket(0);
		final int port = server.getLocalPort();
		server.close();
		
		return port;
	}
	
	/**
	 * Формирует конфигурацию для apache httpd
	 * @param apacheDir
	 * @param configDir
	 * @param wsap22
	 * @param port
	 * @param webPath
	 * @return
	 * @throws Exception 
	 */
	private static String getHttpdConfig(File apacheDir, File configDir, File wsap22, int port, String webPath) 
			throws Exception {
		
		// httpd.conf лежит в бандле
		Bundle bundle = FrameworkUtil.getBundle(ApacheStarter.class);
		// The bundled httpd.conf is the base text, and the directives built below are appended
		// after it.
		InputStream inputStream = bundle.getEntry("httpd.conf").openStream();
		StringWriter writer = new StringWriter();
		IOUtils.copy(inputStream, writer, "UTF-8");
		inputStream.close();
		String baseConfig = writer.toString();	
		
		File logDir = new File(configDir, "logs");
		// Creates the logs directory so the ErrorLog path exists; an existing directory is not an
		// error.
		logDir.mkdirs();

		File logFile = new File(logDir, "httpd-"+port+"-errors.log");
		File pidFile = new File(configDir, "httpd-"+port+".pid");
		
		// Uses the same name that startApache writes, so the Location block points at this port's
		// descriptor.
		File vrdFile = new File(configDir, "1c-"+port+".vrd");
		
		StringBuilder sb = new StringBuilder(baseConfig);
		
		sb.append(newLine).append("LoadModule _1cws_module \"")
			.append(wsap22.getAbsolutePath())
			.append("\"")
			.append(newLine)
				.append("AddHandler type-map var")
				.append(newLine)
				.append("TypesConfig \"")
				.append(apacheDir.getCanonicalPath())
				.append(File.separator)
				.append("conf")
				.append(File.separator)
				.append("mime.types")
				.append("\"")
				
			.append(newLine)
				.append(newLine)
				
			.append("DocumentRoot \"")
				.append(apacheDir.getCanonicalPath())
				.append(File.separator)
				.append("htdocs\"")
			.append(newLine)
			.append("PidFile \"")
				.append(pidFile.getAbsolutePath())
				.append("\"")
			.append(newLine)
			.append("ErrorLog \"")
				.append(logFile.getAbsolutePath())
				.append("\"")
			.append(newLine)
				
			.append(newLine)
			.append(newLine)
				
			.append("Listen 127.0.0.1:")
			.append(port)
			.append(newLine)
			.append("ServerName localhost")
			.append(newLine)
			.append("KeepAlive off")
			.append(newLine)
			.append("<Location \"/")
				.append(webPath)
				.append("\"")
				.append(">")
			.append(newLine)
			.append("\tOrder allow,deny")
			.append(newLine)
			.append("\tAllow from all")
			.append(newLine)
			.append("\tSetHandler 1c-application")
			.append(newLine)
			.append("\tManagedApplicationDescriptor \"")
				.append(vrdFile.getAbsolutePath())
				.append("\"")
			.append(newLine)
			.append("</Location>");

		return sb.toString();
	}

	/**
	 * Формирует конфигурацию vrd
	 * @param path - веб-путь
	 * @param connectionString - строка соединения с инфобазой
	 * @return
	 */
	private static String getVrdConfig(String path, String connectionString, boolean winAuthDisabled) {
		// заполним connection string
				StringBuilder sb = new StringBuilder();
				
				String bogusUser = null;
				String bogusPassword = null;
				
				// Unless Windows authentication is disabled, values from
				// SecurityUtils.generateKey(10) and generateKey(8) are appended as Usr and Pwd
				// wrapped in &quot;. The string is appended directly, so it should already end
				// with a semicolon.
				if (!winAuthDisabled) {
					bogusUser = SecurityUtils.generateKey(10);
					bogusPassword = SecurityUtils.generateKey(8);
					
					connectionString = connectionString + "Usr=&quot;"+bogusUser+"&quot;;Pwd=&quot;"+bogusPassword+"&quot;;";
				}
				
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(newLine);
				if (!winAuthDisabled) {
					sb.append("<!-- To avoid exploiting of 1c-platform publishing infobase under current Windows user a bogus user is embbeded in connection string -->")
						.append(newLine);
				}
				// The ib attribute receives the connection string unchanged, so any quotes in it
				// must already be escaped as &quot;. The base attribute gets a leading slash; for
				// example, path demo gives base="/demo".
				sb.append("<point xmlns=\"http://v8.1c.ru/8.2/virtual-resource-system\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
					.append(newLine)
					.append("\tbase=\"/"+path+"\"")
					.append(newLine)
					.append("\tib=\"")
					.append(connectionString)
					.append("\">")
					.append(newLine)
				.append("<ws />")
				.append(newLine)
				.append("</point>");
				return sb.toString();
	}
	
	
	
}
