/*
 * Drives certificate enrollment and keystore handling through a browser session. linkLogin stores
 * either a PIN or a login and password, plus the returned user info, in the HTTP session.
 * getCertificate and regetCertificate later read those session values to enroll a certificate
 * through pkiService, so linkLogin must succeed first in the same session. Other handlers upload
 * or download a PKCS#12 keystore and save a basic-auth user list. The exception handlers turn
 * enrollment, keystore, authentication and unknown-host failures into error views with their own
 * HTTP statuses.
 */
package com.e1c.link.agent.web;

import com.e1c.link.agent.api.exceptions.KeystoreException;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.web.model.CertificateSignRequest;
import com.e1c.link.agent.web.model.LinkLoginRequest;
import com.e1c.link.agent.web.model.UploadedFile;
import com.e1c.link.agent.web.security.CertificateEnrollmentException;
import com.e1c.link.agent.web.security.FormAuthenticationException;
import com.e1c.link.agent.web.services.PKIService;
import com.e1c.link.agent.web.services.PublicationService;
import com.e1c.link.messages.xml.UserInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.annotation.Resource;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * The class-level mapping puts every handler under /security, and each method-level mapping
 * narrows that path further.
 */
@Controller
@RequestMapping(value = "/security", method = RequestMethod.POST)
public class SecurityController {

	private final static Logger LOG = LoggerFactory.getLogger(SecurityController.class); 
	
	/**
	 * Performs login, enrollment and keystore storage; getKeystoreMetaData is read back after each
	 * enrollment or upload to fill the view.
	 */
	@Inject
	private PKIService pkiService;
	
	@Inject
	private PublicationService publicationService;
		
	/**
	 * Appended to the hostname chosen on hostname-select, so hostname H with base domain D becomes
	 * the FQDN H.D.
	 */
	@Resource(name = "baseDomain")
	private String baseDomain;
	
	/**
	 * Stripped from the download path variable before it is compared with the keystore FQDN.
	 */
	private static String p12_suffix = ".p12";
	
	/**
	 * Shows form to put PIN for turnkey provisioning
	 * 
	 * @param model model objects
	 * 
	 * @return Name of view
	 */
	@RequestMapping(value = "/link-pki-login-form", method = RequestMethod.GET)
	public String linkLoginForm(Model model) {
		// Added under the default attribute name linkLoginRequest, the same name
		// handleAuthenticationException uses when it rebuilds this form.
		model.addAttribute(new LinkLoginRequest());
		return "link-login";
	}
	

	/**
	 * Saves PIN or initiates CSR form for user
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param model model of data
	 * @param loginRequest Request from fields
	 * @param result Result of bindings
	 * 
	 * @return Name of view to go to
	 * 
	 * @throws Exception
	 */
	@RequestMapping(value = "/link-pki-login", method = RequestMethod.POST)
	public String linkLogin(HttpServletRequest request, 
			HttpServletResponse response, 
			Model model, 
			@ModelAttribute LinkLoginRequest loginRequest, 
			BindingResult result) throws Exception {
		
		// Creates a session if none exists, because getCertificate and regetCertificate read the
		// credentials stored here and do not create one.
		HttpSession httpSession = request.getSession(true);
		
		// A non-null PIN takes precedence: the login and password fields are not checked, and only
		// link-pin is stored from this branch.
		if (loginRequest.getLinkPin() != null) {
			LOG.debug("PIN of 1C:Link for PKI received");
			// The service login runs before the PIN is stored, so an exception from it leaves
			// link-pin unset and propagates to the exception handlers.
			pkiService.pkiLogin(loginRequest.getLinkPin(), null);
			httpSession.setAttribute("link-pin", loginRequest.getLinkPin());
					
		} else {
			// A null, empty or whitespace-only login is a field error and returns the form at
			// once, with the default status rather than the 403 set below.
			if (StringUtils.isBlank(loginRequest.getLinkLogin())) { 
				result.rejectValue("linkLogin", "NotNull.linkLoginRequest.linkLogin", null, "Link login name is empty");
				return "link-login";
			}
			
			// A null password becomes empty, so a login without a password still stores a non-null
			// link-pass, which getCertificate requires.
			if (loginRequest.getLinkPassword() == null) loginRequest.setLinkPassword("");
			// a PIN of an earlier login must not outrank this login
			httpSession.removeAttribute("link-pin");
			
			LOG.debug("Login of 1C:Link user for PKI - {} [password={}]", loginRequest.getLinkLogin(), 
					loginRequest.getLinkPassword() != null ? "****" : "EMPTY PASSWORD");
			try {
				// A GeneralSecurityException from the login becomes a global error instead of
				// propagating, so the 403 branch below redisplays the form.
				UserInfo userInfo = pkiService.loginUserInfo(loginRequest.getLinkLogin(), loginRequest.getLinkPassword());
				model.addAttribute("userInfo", userInfo);
				httpSession.setAttribute("userInfo", userInfo);
				
			} catch (GeneralSecurityException e) {
				result.reject("pki.error.login.wrong", e.getMessage());
			} 
		} 		
		// Besides a rejected login, this also returns any binding errors Spring put into result
		// from the submitted fields.
		if (result.hasErrors())  {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return "link-login";
		}
		
		// On the PIN branch these may be null, and a null value removes the session attribute;
		// getCertificate only reads them when link-pin is absent.
		httpSession.setAttribute("link-user", loginRequest.getLinkLogin());
		httpSession.setAttribute("link-pass", loginRequest.getLinkPassword());
		// Empty CertificateSignRequest and baseDomain are what the hostname-select view binds to.
		model.addAttribute(new CertificateSignRequest());
		model.addAttribute("baseDomain", baseDomain);		
		return "hostname-select";
	}

	
	/**
	 * Retrieves certificate by obtained login-password or PIN (in session)
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param model model of data
	 * @param csr Certificate sign request
	 * @param result Result of field binding
	 * 
	 * @return Name of view
	 * 
	 * @throws CertificateEnrollmentException
	 * @throws KeystoreException
	 * @throws AuthenticationException
	 */
	@RequestMapping(value = "/PKI", method = RequestMethod.POST)
	public String getCertificate(HttpServletRequest request, 
			HttpServletResponse response, 
			Model model, 
			@Valid CertificateSignRequest csr,
			BindingResult result) throws CertificateEnrollmentException, KeystoreException, AuthenticationException {
		LOG.debug("Creating PKI for {}", csr.getHostname());
		// getSession(false) creates no session, so a request that never passed through linkLogin
		// fails at the session check below.
		HttpSession httpSession = request.getSession(false);
	
		// A @Valid failure redisplays hostname-select with status 420, restoring userInfo from the
		// session when one exists.
		if (result.hasErrors() || result.hasFieldErrors()) {
			model.addAttribute(csr);
			model.addAttribute("baseDomain", baseDomain);
			if (httpSession != null) model.addAttribute("userInfo", httpSession.getAttribute("userInfo"));
			response.setStatus(420);
			return "hostname-select";
		}		
		
		// Set before enrollment; if a later step throws, the matching exception handler overwrites
		// this status.
		response.setStatus(HttpServletResponse.SC_CREATED);
		
		KeystoreMetaData kmd = new KeystoreMetaData();
			
		// Hostname H and base domain D give the FQDN H.D, which is the only field set before
		// enrollment.
		kmd.setFqdn(csr.getHostname()+ "."+ baseDomain);

		// FormAuthenticationException is an AuthenticationException, so
		// handleAuthenticationException answers with 403 and the login form.
		if (httpSession == null) {
			LOG.debug("HttpSession is null while seding CSR");
			throw new FormAuthenticationException("HttpSession is null while processing CSR");
		}
			
		// Try to get PIN from session
		Object oLinkPin = httpSession.getAttribute("link-pin");
		// A PIN from linkLogin wins over any stored login and password.
		if (oLinkPin != null) {
			if (oLinkPin instanceof String) {
				pkiService.enrollCertificate(kmd, (String) oLinkPin);
				// Metadata is re-read from the service after enrollment, replacing the local
				// object; a null result leaves it out of the model.
				kmd = pkiService.getKeystoreMetaData();
				if (kmd != null) {
					model.addAttribute(kmd);
					LOG.debug("Certificate installed (PIN) in {}", kmd.getKeystoreUri());
				}
			
			} else {
				LOG.error("link-pin is saved in session but not as string. It is {}", oLinkPin.getClass());
				// The code passed here becomes the message key that handleAuthenticationException
				// shows on the login form.
				throw new FormAuthenticationException("pki.error.linkPin.notString", "link-pin is saved in session, but is not strings");
			}
		
		} else {	// If no PIN - get user and password
			Object oLinkUser = httpSession.getAttribute("link-user");
			Object oLinkPass = httpSession.getAttribute("link-pass");
			
			// Either value missing means linkLogin did not complete the password branch in this
			// session.
			if (oLinkUser == null || oLinkPass == null) {
				LOG.error("User is not send credentials before CSR");
				throw new FormAuthenticationException("pki.error.need.login", "User is not send credentials before CSR");
			}						

			if (oLinkUser instanceof String && oLinkPass instanceof String) {
				pkiService.enrollCertificate(kmd, (String) oLinkUser, (String) oLinkPass);
				kmd = pkiService.getKeystoreMetaData();
				if (kmd != null) {
					model.addAttribute(kmd);
					LOG.debug("Certificate installed (login-pass) in {}", kmd.getKeystoreUri());
				}
			
			} else {
				LOG.error("link-user and link-pass are saved in session, but are not strings link-user:{}, link-pass:{}", oLinkUser.getClass(), oLinkPass.getClass());
				throw new FormAuthenticationException("pki.error.linkLogin.notString", "link-user and link-pass are saved in session, but are not strings");
			}
		}
		// Empty UploadedFile and LinkLoginRequest objects for the keystore fragment to bind its
		// forms to.
		model.addAttribute(new UploadedFile());
		model.addAttribute(new LinkLoginRequest());
		return "fragments/keystore";
	}

	/**
	 * Re-gets certificate for the FQDN given in the request
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param model model of data
	 * @param csr Certificate sign request
	 * @param result Result of field binding
	 * 
	 * @return Name of view
	 * 
	 * @throws CertificateEnrollmentException
	 * @throws KeystoreException
	 * @throws AuthenticationException
	 */
	@RequestMapping(value = "/PKI/restore", method = RequestMethod.POST)
	public String regetCertificate(HttpServletRequest request, 
			HttpServletResponse response, 
			Model model, 
			CertificateSignRequest csr,
			BindingResult result) throws CertificateEnrollmentException, 
			KeystoreException, AuthenticationException {

		// Follows the same flow as getCertificate, but the FQDN is taken whole from the request
		// instead of hostname plus baseDomain. The request object is not @Valid, so result holds
		// only binding errors.
		HttpSession httpSession = request.getSession(false);
		LOG.debug("Re-creating PKI for {}", csr.getFqdn());

		if (result.hasErrors() || result.hasFieldErrors()) {
			model.addAttribute(csr);
			model.addAttribute("baseDomain", baseDomain);
			if (httpSession != null) model.addAttribute("userInfo", httpSession.getAttribute("userInfo"));
			response.setStatus(420);
			return "hostname-select";
		}		
		
		response.setStatus(HttpServletResponse.SC_CREATED);

		KeystoreMetaData kmd = new KeystoreMetaData();

		// No base domain is appended here; the submitted FQDN is used as given.
		kmd.setFqdn(csr.getFqdn());

		if (httpSession == null) {
			LOG.debug("HttpSession is null while seding CSR");
			throw new FormAuthenticationException("HttpSession is null while processing CSR");
		}

		// Try to get PIN from session
		Object oLinkPin = httpSession.getAttribute("link-pin");
		if (oLinkPin != null) {
			if (oLinkPin instanceof String) {
				pkiService.enrollCertificate(kmd, (String) oLinkPin);
				kmd = pkiService.getKeystoreMetaData();
				if (kmd != null) {
					model.addAttribute(kmd);
					LOG.debug("Certificate installed (PIN) in {}", kmd.getKeystoreUri());
				}
			
			} else {
				LOG.error("link-pin is saved in session but not as string. It is {}", oLinkPin.getClass());
				throw new FormAuthenticationException("pki.error.linkPin.notString", "link-pin is saved in session, but is not strings");
			}
		
		} else {	// If no PIN - get user and password
			Object oLinkUser = httpSession.getAttribute("link-user");
			Object oLinkPass = httpSession.getAttribute("link-pass");
			
			if (oLinkUser == null || oLinkPass == null) {
				LOG.error("User is not send credentials before CSR");
				throw new FormAuthenticationException("pki.error.need.login", "User is not send credentials before CSR");
			}						

			if (oLinkUser instanceof String && oLinkPass instanceof String) {
				pkiService.enrollCertificate(kmd, (String) oLinkUser, (String) oLinkPass);
				kmd = pkiService.getKeystoreMetaData();
				if (kmd != null) {
					model.addAttribute(kmd);
					LOG.debug("Certificate installed (login-pass) in {}", kmd.getKeystoreUri());
				}
			
			} else {
				LOG.error("link-user and link-pass are saved in session, but are not strings link-user:{}, link-pass:{}", oLinkUser.getClass(), oLinkPass.getClass());
				throw new FormAuthenticationException("pki.error.linkLogin.notString", "link-user and link-pass are saved in session, but are not strings");
			}
		}
		model.addAttribute(new UploadedFile());
		model.addAttribute(new LinkLoginRequest());
		return "fragments/keystore";
	}

	
	/**
	 * Uploads P12-keystore from browser
	 * 
	 * @param model model of data
	 * @param uploadedFile Uploaded file from browser
	 * @param result Result of file binding
	 * 
	 * @return Name of view
	 */
	@RequestMapping(value = "/keystore", method = RequestMethod.POST)
	public String uploadKeystore(Model model, UploadedFile uploadedFile, BindingResult result) {
		LOG.debug("UploadedFile = {}",uploadedFile);
		
		MultipartFile file = uploadedFile.getFile();
		LOG.debug("Multipart file = {}", file);
		String fileName = file.getOriginalFilename();
		LOG.debug("Uploading keystore filename: {}", fileName);
		
		try {
			// The whole upload is read into memory and handed to the service with a null password.
			byte[] keystoreBytes = IOUtils.toByteArray(file.getInputStream());
			String keystorePassword = null;
			pkiService.saveKeystore(keystoreBytes, keystorePassword);
			
		} catch (KeyStoreException e) {
			LOG.error("{}", e.getMessage());
			result.reject("pki.error.pkcs12keystore.creation", e.getMessage());
			
		} catch (NoSuchAlgorithmException e) {
			LOG.error("{}", e.getMessage());
			result.reject("pki.error.pkcs12keystore.creation", e.getMessage());
			
		} catch (CertificateException e) {
			LOG.error("{}", e.getMessage());
			result.reject("pki.error.pkcs12keystore.creation", e.getMessage());
			
		} catch (KeystoreException e) {
			result.reject(e.getCode(), e.getArguments(), e.getMessage());
			
		} catch (IOException e) {
			LOG.error("{}", e.getMessage());
			result.rejectValue("file", "pki.error.pkcs12keystore.uploaded.wrongFormat", new Object[]{fileName}, e.getMessage());
		}
		
		// Field errors come only from IOException and reopen the extended form with the rejected
		// upload. No errors clears the form and shows the new metadata, while global errors keep
		// the upload in the model.
		if (result.hasFieldErrors()) {
			model.addAttribute("openExtendedForm", true);
			model.addAttribute(uploadedFile);
			
		} else if (!result.hasErrors()) {
			model.addAttribute(new UploadedFile());
			try {
				KeystoreMetaData kmd = pkiService.getKeystoreMetaData();
				if (kmd != null) model.addAttribute(kmd);
			} catch (KeystoreException e) {
				// A failure to read metadata after a successful save is only logged, so the view
				// renders without keystore details.
				LOG.error("{}: {}", e.getCode(), e.getCauseMessage());
			}

		} else {
			model.addAttribute(uploadedFile);
		}
		
		model.addAttribute(new LinkLoginRequest());
		return "fragments/keystore";
	}

	
	/**
	 * Downloads P12 keystore, PKCS12 mime type
	 * 
	 * @param fqdnP12 FQDN of certificate
	 * @param response HTTP response
	 * 
	 * @return byte array of keystore
	 * 
	 * @throws KeystoreException
	 */
	@RequestMapping(value = "/keystore/{fqdn:.+}", 
			method = RequestMethod.GET, 
			produces = "application/x-pkcs12")
	@ResponseBody
	public byte[] downloadKeystore(@PathVariable("fqdn") String fqdnP12, 
			HttpServletResponse response) throws KeystoreException{
		
		// The {fqdn:.+} pattern keeps dots and any .p12 ending inside the variable. Metadata is
		// read before the path is checked, so a service failure surfaces as KeystoreException and
		// a 503.
		KeystoreMetaData kmd = pkiService.getKeystoreMetaData();
		String keystoreFqdn =kmd.getFqdn();

		if (StringUtils.isBlank(fqdnP12)) throw new KeystoreException("pki.error.pkcs12keystore.fqdn.empty", "HTTP-request has empty FQDN", null);
		if (StringUtils.isBlank(keystoreFqdn)) throw new KeystoreException("pki.error.pkcs12keystore.metadata.fqdn.empty", "Keystrore FQDN is empty", null);

		String fqdn = fqdnP12;
		// For example, a.b.p12 becomes a.b, while a.b without the suffix is left unchanged.
		if (fqdnP12.endsWith(p12_suffix)) fqdn = fqdnP12.substring(0, fqdn.length() - p12_suffix.length());
		
		// The comparison ignores case, so A.B.p12 matches a keystore for a.b; a mismatch refuses
		// the download and passes both names as message arguments.
		if (!StringUtils.equalsIgnoreCase(fqdn, keystoreFqdn)) throw new KeystoreException("pki.error.pkcs12keystore.fqdn.notMatch", 
				  new String[] {fqdn, keystoreFqdn},
				  "HTTP-request FQDN and keystore FQDN do not match",
				  null);

		// The file name always ends in .p12, whether or not the request path did.
		response.setHeader("Content-Disposition", "attachment;filename="+ fqdn + ".p12");
		return kmd.getKeystoreBytes();
	}

	
	/**
	 * Saves list of users for basic authentication of web server
	 * 
	 * @param basicAuth list of users
	 * @param model model of data
	 * 
	 * @return Name of view
	 * 
	 * @throws CertificateEnrollmentException
	 */
	@RequestMapping(value = "/webServer/basicAuth", method = RequestMethod.POST)
	public String saveBasicAuth(@RequestParam(value = "users", required = true) String basicAuth,
			Model model)
					throws CertificateEnrollmentException {

		// The users string is passed through as one value and echoed back to the fragment as an
		// info message.
		publicationService.setBasicAuth(basicAuth);
		model.addAttribute("usersList", basicAuth);
		model.addAttribute("messageType", "info");
		return "fragments/basicAuthList";
	}
	
	/**
	 * Exception handler for CertificateEnrollmentException
	 * 
	 * @param e Exception itself
	 * @param response HTTP response
	 * 
	 * @return Model and view with error
	 */
	@ExceptionHandler(CertificateEnrollmentException.class)
	public ModelAndView handleCertificateEnrollmentException(CertificateEnrollmentException e, HttpServletResponse response) {
		// Enrollment failures answer with 503 and the generic error view, with error and
		// errorClass filled by getErrorModel.
		response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		ModelAndView modelAndView = getErrorModel(e);
        modelAndView.setViewName("mvc-error");
        return modelAndView;
	}
	
	/**
	 * Exception handler for Keystore Exception
	 * 
	 * @param e Exception itself
	 * @param response HTTP response
	 * 
	 * @return Model and view with error
	 */
	@ExceptionHandler(KeystoreException.class)
	public ModelAndView handleKeystoreException(KeystoreException e, HttpServletResponse response) {
		// Keystore failures, including the FQDN checks in downloadKeystore, get the same 503 error
		// view.
		response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		ModelAndView modelAndView = getErrorModel(e);
        modelAndView.setViewName("mvc-error");
        return modelAndView;
	}
	
	/**
	 * Exception handler for AuthenticationException
	 * 
	 * @param e Exception itself
	 * @param response HTTP response
	 * 
	 * @return Model and view with error
	 */
	@ExceptionHandler(AuthenticationException.class)
	public ModelAndView handleAuthenticationException(AuthenticationException e, HttpServletResponse response) {
		// Rebuilds the login form under the BindingResult key Spring form tags look up, so the
		// error appears on link-login. A FormAuthenticationException with a code shows that code,
		// and anything else shows login.error.unknown.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        ModelAndView modelAndView = getErrorModel(e);
		LinkLoginRequest linkLoginRequest = new LinkLoginRequest();
		BindingResult status = new BeanPropertyBindingResult(linkLoginRequest, "linkLoginRequest");
		boolean hasErrorCode = false;
		if (e instanceof FormAuthenticationException) {
			FormAuthenticationException fe = (FormAuthenticationException) e;
			if (fe.getCode() != null) {
				status.reject(fe.getCode(), null, fe.getMessage());
				hasErrorCode = true;
			}
		}
		
		if (!hasErrorCode) status.reject("login.error.unknown", null, "Some error while authenticating");
		
		modelAndView.addObject(BindingResult.MODEL_KEY_PREFIX + "linkLoginRequest", status);
		modelAndView.addObject(linkLoginRequest);
        modelAndView.setViewName("link-login");
        return modelAndView;
	}
	
	/**
	 * Exception handler for UnknownHostException
	 * 
	 * @param e Exception itself
	 * @param response HTTP response
	 * 
	 * @return Model and view with error
	 */
	@ExceptionHandler(UnknownHostException.class)
	public ModelAndView handleNoInternet(UnknownHostException e, HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        ModelAndView modelAndView = getErrorModel(e);
        // Wraps the lookup failure so the error view gets code error.unknownHost with the
        // unresolved name as its argument, replacing the raw exception under error; errorClass
        // still names UnknownHostException.
        CertificateEnrollmentException e1 = new CertificateEnrollmentException(e);
        e1.setCode("error.unknownHost");
        e1.setArguments(new String[] {e.getMessage()});
        modelAndView.getModel().put("error", e1);
        modelAndView.setViewName("mvc-error");
        return modelAndView;
	}
	
	/**
	 * Creates and returns model with error
	 * 
	 * @param e Exception itself
	 * 
	 * @return Model with error
	 */
	protected ModelAndView getErrorModel(Exception e) {
		// errorClass holds the fully qualified class name of the exception passed in.
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.addObject("error", e);
		modelAndView.addObject("errorClass", e.getClass().getName());
		return modelAndView;
	}
}
