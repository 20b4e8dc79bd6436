package com.e1c.link.agent.web;

import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

/**
 * This class has two purposes: 1) locale resolver (for request); 2) locale setting interceptor
 * 
 * Locale may be set by "lan" parameter of the request, or by "myLang" parameter on console pages.
 * Otherwise the locale saved in the web session is used, and "ru" by default.
 * 
 */
public class WebLocaleResolver implements LocaleResolver, HandlerInterceptor {
	
	
	private final static Logger LOG = LoggerFactory.getLogger(WebLocaleResolver.class); 
	
	/**
	 * Parameter for web-session
	 */
	public static final String localeSessionAttribute = "locale"; 
	
	/// Locale by default
	private static Locale defaultLocale = new Locale("ru");
	
	// Languages offered on web pages
	private List<ULocale> languagesList = Arrays.asList(new ULocale("ru"), new ULocale("en"));
	
	/**
	 * Resolves locale setting by locale in request.
	 * 
	 * Uses "lan" parameter of the request, otherwise the locale saved in session.
	 * Default locale is "ru".
	 * 
	 * @param request HTTP request
	 * 
	 * @return Resolved Java-locale object
	 * 
	 */
	public Locale resolveLocale(HttpServletRequest request) {
		// "lan" wins for this request only; it is not saved to the session. For example, "?lan=en"
		// gives "en" once.
		String lang = request.getParameter("lan");
        if (StringUtils.isNotBlank(lang)) {
            // The whole value is taken as the language code.
            return new Locale(lang);
        } 
		
		Object localeObj = WebUtils.getSessionAttribute(request, localeSessionAttribute)  ;
		// The session holds the Locale object put there by setLocale.
		return localeObj != null ? (Locale)localeObj : defaultLocale;  
	
	}

	/**
	 * Saves locale in web session.
	 */
	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) { 
		LOG.debug("Web-page locale changed to {}", locale) ;
		WebUtils.setSessionAttribute(request, localeSessionAttribute, locale); //set locale to session
	}

	
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		// Precondition: every handler this interceptor sees is a HandlerMethod, otherwise the cast
		// throws.
		HandlerMethod method = (HandlerMethod)handler;
		Class<?> handlerBeanType = method.getBeanType();
		
		LOG.debug("Prehandling on {}. Request {}", handlerBeanType.getName(), request);
		
		// "myLang" is honored only on console pages, and only its language is kept, e.g. "en_US"
		// gives "en".
		if (handlerBeanType.equals(ConsoleController.class)) {
			String langChangeRequest = request.getParameter("myLang");  //Locale change request from web page
			ULocale uloc = null;  
			if (StringUtils.isNotBlank(langChangeRequest)) {
				uloc = new ULocale(langChangeRequest);
				setLocale(request, response, new Locale(uloc.getLanguage()));
			} 
		}
		return true;
	}
 
	
	@Override
	public void postHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		
		HandlerMethod method = (HandlerMethod)handler;
		
		if (method.getBeanType().equals(ConsoleController.class) 
				|| method.getBeanType().equals(SecurityController.class)) {
			
			// Reads the saved session locale rather than "lan", so the language selector shows the
			// stored choice.
			Object localeObj = WebUtils.getSessionAttribute(request, localeSessionAttribute);
			Locale myLocale = localeObj != null ? (Locale)localeObj : defaultLocale;  
			// The ModelAndView is null for @ResponseBody handlers such as the keystore download.
			if (modelAndView != null) {
				modelAndView.addObject("myULocale", ULocale.forLocale(myLocale)); //adds current locale to model. Model is taken by view resolver for rendering
				modelAndView.addObject("ulocalesList", languagesList);
			}
		}
		
	}
 
	
	@Override
	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
	}
}
