/*
 * Answers every request under /StatusCode with 501, telling a thin client that connected over
 * plain HTTP to use HTTPS. Each request's headers are logged with the Authorization value masked,
 * and a vl parameter, when present, sets the locale through the request's locale resolver. A Link
 * header gives the HTTPS form of the base-location header when that header parses as a URL, and
 * the Warning header and status text come localized from the message source.
 */
package com.e1c.link.agent.web;

import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
public class StatusCodeController {

	private final static Logger LOG = LoggerFactory.getLogger(StatusCodeController.class); 
	private final static Logger CONSOLE = LoggerFactory.getLogger("systemOut"); 
	
	@Autowired
	private MessageSource messageSource;

	
	/**
	 * Returns error 501 for 1C:ThinClient if client tries to connect over HTTP
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 * 
	 * @return Name of view with error
	 * 
	 */
	@RequestMapping(value = "/StatusCode")
	public String statusroot( HttpServletRequest request, HttpServletResponse response) throws IOException { 
			// The bare path with no further segments gets the same reply as every path below it.
			return get501(request, response);
	}
	
	
	@RequestMapping(value = "/StatusCode/**")
	public String get501( HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
			// Header names are collected into one block so the console logger receives them as a
			// single message.
			Enumeration headerNames = request.getHeaderNames();
			StringBuffer sb = new StringBuffer();
			int headers = 0;
			while (headerNames.hasMoreElements()) {
				 String headerName = (String) headerNames.nextElement();
				 // credentials are not written to the log
				 String headerValue = "Authorization".equalsIgnoreCase(headerName) ? "****" : request.getHeader(headerName);
				 sb.append(headerName).append(" : ").append(headerValue).append("\r\n");
				 headers++;
			} 
		    LOG.debug("Request: {}",request.toString());
		    LOG.debug("1C thin client request: //////////////////////// {} headers ///////////", headers);
		    CONSOLE.debug(sb.toString());
		    
			String langTag = request.getParameter("vl") ;
			if (langTag != null) {
				ULocale e1cUlocale = new ULocale(langTag);
				LOG.debug("1C:ThinClient locale: {} - {} ", langTag, e1cUlocale);
				RequestContextUtils.getLocaleResolver(request).setLocale(request, response, e1cUlocale.toLocale());
			} 
			Locale locale = LocaleContextHolder.getLocale();
			
			String baseLocation = request.getHeader("1C-BaseLocation");
			LOG.debug("Context locale: {}, 1C-BaseLocation: {} ", locale, baseLocation);
			
			try {
				URL url = new URL(baseLocation);
				// Port -1 drops any explicit port, so host h on port 8080 with path /p becomes
				// https on host h, default port, path /p. A missing or malformed header makes the
				// constructor throw, and no Link header is sent.
				URL sslUrl = new URL ("https", url.getHost(), -1, url.getFile());
				response.setHeader("Link", sslUrl.toExternalForm()+"; rel=\"alternate\"; title=\"switch to HTTPS\"");
			}catch (Exception e) {
			}
			
			// Falls back to the given default text when the key has no message for the locale.
			final String warnmessage = messageSource.getMessage("publication.http.1cClient.closed.header.warning", null, "use https", locale);
			response.setHeader("Warning", warnmessage);
			
			final String codemessage = messageSource.getMessage("publication.http.1cClient.closed.code.text", null, "use https connections", locale);
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED, codemessage);
			
			return "http_error_for_1c_thinClient";
		
	}
}
