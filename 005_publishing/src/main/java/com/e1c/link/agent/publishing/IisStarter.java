/*
 * Publishes an infobase web path with the iisexpress.exe executable under web-servers/iis-express.
 * It checks that the executable and the platform's wsisapi.dll exist, writes a port-named server
 * config and a .vrd descriptor into web-servers/web-config, then launches the executable with -f
 * and the config path. The config text is the same Apache-style directive set that ApacheStarter
 * builds, taken from the httpd.conf entry of ApacheStarter's bundle. ApacheStartThread judges
 * startup failure by watching stderr for three seconds.
 */
package com.e1c.link.agent.publishing;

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

/**
 * Стартуем веб-сервер
 *
 */
public class IisStarter {

	
	private final static Logger LOG = LoggerFactory.getLogger(IisStarter.class);
	/**
	 * Separator placed between the lines of both generated files.
	 */
	private static String newLine = System.getProperty("line.separator");
	
	/**
	 * Port 8081 yields web-config/iis_webapp-8081.conf and web-config/1c-8081.vrd and is also the
	 * Listen port. installLocation must hold bin/wsisapi.dll. The caller owns the returned
	 * process, which keeps running.
	 */
	public static Process startIis(String connectionStringVrd, String path, String installLocation, int port, boolean winAuthDisabled) 
			throws Exception {
		
		File webserversDir = new File("web-servers");
		File iisDir = new File(webserversDir, "iis-express");
		
		File iisExe = new File(iisDir, "iisexpress.exe");
		if (!Files.exists(iisExe.toPath())) {
			throw new IllegalStateException("IIS Express execution file "+iisExe.getAbsolutePath()+" not found");
		}
		
		File configDir = new File(webserversDir, "web-config");
		String webConfig = "iis_webapp-"+port+".conf";
		File webConfigFile = new File(configDir, webConfig);
		
		File e1cDir = new File(installLocation);
		File wsisapi = new File(e1cDir, "bin"+File.separator+"wsisapi.dll");
		if (!Files.exists(wsisapi.toPath())) {
			throw new IllegalStateException("Not found web-server extension file "+wsisapi.getAbsolutePath());
		}
		
		String webConfigText = getHttpdConfig(iisDir, configDir, wsisapi, port, path);
		// Written before launch because the config refers to the .vrd path; files from an earlier
		// run on the same port are replaced.
		FileUtils.writeStringToFile(webConfigFile, webConfigText, Charset.forName("UTF-8"));
		
		// заполним connection string
		String vrdFileText = getVrdConfig(path, connectionStringVrd, winAuthDisabled);
		File vrdFile = new File(configDir, "1c-"+port+".vrd");
		FileUtils.writeStringToFile(vrdFile, vrdFileText, Charset.forName("UTF-8"));
		
		// запускаем IIS Express
		String[] commands = {
				iisExe.getAbsolutePath(), 
				"-f",
				webConfigFile.getAbsolutePath()
		};
		
		ProcessBuilder pb = new ProcessBuilder(commands);
		
		LOG.debug("Starting Apache on port {}: {}", port, StringUtils.join(pb.command(), " "));
		final Process process = pb.start();
		
		
		/**
		 * Если в ошибочный поток приехали данные это значит что веб-сервер не запустился
		 */
		ApacheStartThread ast = new ApacheStartThread(process);
		// Reading stderr blocks until the stream closes, so it runs on a separate thread while
		// this one sleeps.
		Thread t = new Thread(ast);
		t.start();
		// дадим некоторое время чтобы понять – запустился веб-сервер или нет.
		Thread.sleep(3000);
		t.interrupt();
		
		// Checked once, after the wait; error text written later does not make this call fail.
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
		// Binding port 0 lets the operating system choose a free port, and closing the socket
		// releases that number for the web server.
		ServerSocket server = new ServerSocket(0);
		final int port = server.getLocalPort();
		server.close();
		
		return port;
	}
	
	/**
	 * Формирует конфигурацию для apache httpd
	 * @param apacheDir
	 * @param configDir
	 * @param wsisapi
	 * @param port
	 * @param webPath
	 * @return
	 * @throws Exception 
	 */
	private static String getHttpdConfig(File apacheDir, File configDir, File wsisapi, int port, String webPath) 
			throws Exception {
		
		// httpd.conf лежит в бандле
		Bundle bundle = FrameworkUtil.getBundle(ApacheStarter.class);
		// The base text comes from the httpd.conf entry of ApacheStarter's bundle, with the
		// directives below appended after it.
		InputStream inputStream = bundle.getEntry("httpd.conf").openStream();
		StringWriter writer = new StringWriter();
		IOUtils.copy(inputStream, writer, "UTF-8");
		inputStream.close();
		String baseConfig = writer.toString();	
		
		File logDir = new File(configDir, "logs");
		// Ensures the ErrorLog directory exists; an existing directory is not an error.
		logDir.mkdirs();

		File logFile = new File(logDir, "httpd-"+port+"-errors.log");
		File pidFile = new File(configDir, "httpd-"+port+".pid");
		
		// Must match the name that startIis writes so ManagedApplicationDescriptor finds this
		// port's descriptor.
		File vrdFile = new File(configDir, "1c-"+port+".vrd");
		
		StringBuilder sb = new StringBuilder(baseConfig);
		
		sb.append(newLine).append("LoadModule _1cws_module \"")
			.append(wsisapi.getAbsolutePath())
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
		
		// Unless Windows authentication is disabled, values from SecurityUtils.generateKey(10) and
		// generateKey(8) are appended as Usr and Pwd wrapped in &quot;. The string is appended
		// directly, so it should already end with a semicolon.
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
		// ib receives the connection string unchanged, so it must already be XML-escaped; base
		// gets a leading slash, so path demo gives base="/demo".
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
