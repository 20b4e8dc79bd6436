/*
 * Spring MVC controller for publishing infobases, inspecting them and removing them, with all real
 * work delegated to the injected PublicationService and E1CRegistry. A form POST is validated,
 * then published. The response carries status 201 and location headers, and the shared
 * "publicationInfo" view also shows errors with status 409. The /pubopt endpoints serve AJAX
 * helpers: they fill in a web path or host name, or build advisory messages for a connection
 * string according to its protocol. Localized text comes from the MessageSource that Spring hands
 * over through setMessageSource before requests are served.
 */
package com.e1c.link.agent.web;

import com.e1c.link.agent.api.exceptions.LinkAgentException;
import com.e1c.link.agent.common.E1CRegistry;
import com.e1c.link.agent.common.E1CUtils;
import com.e1c.link.agent.common.E1CUtils.IbProtocol;
import com.e1c.link.agent.common.WebUtils;
import com.e1c.link.agent.common.WindowsUtils;
import com.e1c.link.agent.common.WindowsUtils.Drive;
import com.e1c.link.agent.web.model.PublicationMetaData;
import com.e1c.link.agent.web.model.PublicationOption;
import com.e1c.link.agent.web.model.PublicationOption.OptionMessage;
import com.e1c.link.agent.web.services.PublicationService;
import com.ibm.icu.text.Transliterator;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
public class PublicationController implements MessageSourceAware {

	private static final Logger LOG = LoggerFactory.getLogger(PublicationController.class);

	/**
	 * Assigned only by the setMessageSource callback; every localized lookup in the handlers reads
	 * it, so it must be set before any request arrives.
	 */
	private MessageSource messageSource;
	@Inject
	private PublicationService pubService;
	@Inject
	private E1CRegistry e1cRegistry;

	@RequestMapping(value = "/publication", method = RequestMethod.POST)
	public String publishIDB(HttpServletRequest request, HttpServletResponse response, ModelMap model,
			@ModelAttribute @Valid PublicationMetaData pubMetaData, BindingResult result) {
		// Tells the view whether the request passed through a proxy that adds X-Forwarded-Host;
		// unpublish sets the same flag.
		if (request.getHeader("X-Forwarded-Host") != null) {
			model.addAttribute("forwarded", true);
		} else {
			model.addAttribute("forwarded", false);
		}
		LOG.trace("Publishing infobase Русская?? {}", pubMetaData.getConnectionString());
		LOG.debug("{} is hidden: {}", pubMetaData.getWebPath(), pubMetaData.isHidden());
		// Locale is taken from the request so the validation error text below matches the caller's
		// language.
		Locale locale = RequestContextUtils.getLocale(request);

		if (result.hasErrors()) {
			LOG.debug("PublicationMetaData has validation errors: {}, Fields - {}", result.getErrorCount(), result.getFieldErrorCount());
			if (LOG.isDebugEnabled()) {
				List<FieldError> fieldErrors = result.getFieldErrors();
				LOG.debug("PublicationMetaData has field errors:");
				for (FieldError fe : fieldErrors) {
					LOG.debug("Codes to resolve error: {}, Default message: {}, Field - {}, Rejected - {}",
						StringUtils.join(fe.getCodes(), ", "), fe.getDefaultMessage(), fe.getField(), fe.getRejectedValue());
				}
			}

			// With field errors the fields code is used, otherwise the generic unknown code;
			// "publication error" is the fallback when the message source lacks the code.
			String errorMessageCode = "publication.error.unknown";
			if (result.hasFieldErrors()) {
				errorMessageCode = "pulication.error.fields";
			}

			// Validation failure answers 409 with the same view and never reaches the service, so
			// nothing is published.
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			String errorString = messageSource.getMessage(errorMessageCode, null, "publication error", locale);
			pubMetaData.setErrorString(errorString);
			return "publicationInfo";
		}
		// Installed web component versions are read before publishing but reach the model only on
		// success.
		SortedMap<String, Map<String, String>> versions = e1cRegistry.getInstalledWeb1C();

		//регистрация инфобазы
		try {
			// The service returns the metadata to use from here on; reassigning it makes the
			// headers below use the published webPath, fqdn and version rather than the submitted
			// ones.
			pubMetaData = pubService.publish(pubMetaData);
		} catch (LinkAgentException e) {
			// The exception's own code and arguments become a global binding error, so the view
			// can resolve localized text, with the exception message as default; any other
			// exception falls into the generic code below.
			result.reject(e.getCode(), e.getArguments(), e.getMessage());
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			LOG.error("Publication failed, LinkAgentException: {}", e.getMessage());
			return "publicationInfo";
		} catch (Exception e) {
			result.reject("publication.errors.global", null, e.getMessage());
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			LOG.error("Publication failed", e);
			return "publicationInfo";
		}
		model.addAttribute("publicationLimit", pubService.getPublicationLimit());
		model.addAttribute("versions", versions);
		response.setStatus(HttpServletResponse.SC_CREATED);

		// Location is context path plus servlet path info plus the web path, e.g. "/agent" +
		// "/publication" + "/" + "demo" gives "/agent/publication/demo", which is the resource
		// getPublishInfo serves.
		response.setHeader("Location", request.getContextPath() + request.getPathInfo() + "/" + pubMetaData.getWebPath());
		// The absolute Link header, made of scheme http, host name and web path, is added only
		// when a host name is known.
		if (StringUtils.isNotBlank(pubMetaData.getFqdn())) {
			response.setHeader("Link", "http://" + pubMetaData.getFqdn() + "/" + pubMetaData.getWebPath());
		}
		response.setHeader("X-1C-Version", pubMetaData.getVersion());

		return "publicationInfo";
	}

	@RequestMapping(value = "/publication/{webPath}", method = RequestMethod.GET)
	public String getPublishInfo(HttpServletRequest request,
			HttpServletResponse response, Model model, @PathVariable String webPath) {
		// The key is lowercased before lookup, so a request for "Demo" finds an entry stored under
		// "demo".
		PublicationMetaData pmd = pubService.getPublishedInfobases().get(webPath.toLowerCase());
		// An unknown path still renders the view, with status 404 and a blank metadata object that
		// carries only the requested web path.
		if (pmd == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			pmd = new PublicationMetaData();
			pmd.setWebPath(webPath);
		}
		model.addAttribute(pmd);
		LOG.debug("Infobase {}", pmd.getConnectionString());
		return "publicationInfo";

	}
/*
 * Метод generateWebPath генерирует веб-путь к публикации, если он не задан или некорректен.
 * В качестве основы веб-пути используется имя информационной базы,
 * выполняется его транслитерация.
 */

	@RequestMapping(value = "/pubopt/webpath", method = RequestMethod.POST)
	@ResponseBody
	public PublicationMetaData generateWebPath(HttpServletRequest request,
			HttpServletResponse response, Model model, @ModelAttribute @Valid PublicationMetaData pmd, BindingResult result) {
		LOG.debug("generating webpath...");
		// A new path is built only when the submitted one failed validation or was absent; a valid
		// submitted path is kept, and errors on other fields are ignored here.
		if (result.getFieldError("webPath") != null || pmd.getWebPath() == null) {
			String ibName = pmd.getWebIbName();
			if (StringUtils.isEmpty(ibName)) {
				// An empty infobase name falls back to the fixed text "info base", so a path is
				// always produced.
				ibName = "info base";
			}
			// First pass romanizes Cyrillic with the BGN Russian-Latin rules of ICU.
			String id = "Russian-Latin/BGN";
			Transliterator tr = Transliterator.getInstance(id);
			ibName = tr.transform(ibName);
			// Second pass converts any other script to Latin, applies NFKD so accents become
			// separate combining marks, then removes everything that is not alphanumeric, a
			// separator or a hyphen; "Café" thus becomes "Cafe".
			id = "Any-Latin;NFKD;[^\\p{Alnum}\\p{Z}\\-] Remove";
			tr = Transliterator.getInstance(id);
			ibName = tr.transform(ibName);
			ibName = WebUtils.normalizeWebPath(ibName);

			pmd.setWebPath(ibName);
		}
		// The host name comes from the service only when the client sent none.
		if (StringUtils.isBlank(pmd.getFqdn())) {
			pmd.setFqdn(pubService.getFqdn());
		}
		LOG.debug("webpath : {} at {}", pmd.getWebPath(), pmd.getFqdn());
		return pmd;
	}

	@RequestMapping({ "/pubopt/iburl" })
	@ResponseBody
	public PublicationMetaData calculateUrl(HttpServletRequest request,
			HttpServletResponse response, Model model, @ModelAttribute PublicationMetaData pmd) {
		// Unlike generateWebPath, nothing is validated or generated here; only a blank host name
		// is filled and the web path is returned as sent.
		if (StringUtils.isBlank(pmd.getFqdn())) {
			pmd.setFqdn(pubService.getFqdn());
		}
		LOG.debug("calculated url : {} at {}", pmd.getWebPath(), pmd.getFqdn());
		return pmd;
	}

	@RequestMapping({ "/pubopt/opt" })
	@ResponseBody
	public PublicationOption getOptions(@RequestParam(value = "connectionString", required = false) String connectionString, Model model) throws LinkAgentException {
		// A null or empty string is refused with an exception before the protocol is detected.
		if (StringUtils.isEmpty(connectionString)) {
			LOG.error("Can't get options for empty connection string");
			throw new LinkAgentException("publcation.error.connectionString.empty", "Connection string is empty");
		}

		// The protocol selects the checks; each finding is appended as an OptionMessage whose
		// status is "warning", "info" or "danger", and success may leave the list empty.
		IbProtocol ibProto = E1CUtils.getIbProtocol(connectionString);
		PublicationOption pubOption = new PublicationOption();

		Locale locale = LocaleContextHolder.getLocale();

		switch (ibProto) {

			case HTTP:
				try {
					// When the URL is on the internet a warning comes first, then an info message
					// with the preferred path; an exception from getPath after the warning leaves
					// that warning in the list next to the danger message.
					boolean isInternet = WebUtils.isInternetUrl(connectionString);
					// проверяем, можно ли использовать указанный путь
					if (isInternet) {
						OptionMessage message = pubOption.new OptionMessage();
						message.setText(messageSource.getMessage("publication.website.warn.isGlobal", new String[] { connectionString }, "?publication.website.warn.isGlobal?", locale));
						message.setStatus("warning");
						pubOption.addMessage(message);
					}

					String path = WebUtils.getPath(connectionString);
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.website.info.preferredPath", new String[] { path }, "?publication.website.info.preferredPath?", locale));
					message.setStatus("info");
					pubOption.addMessage(message);

				} catch (MalformedURLException e) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.website.error.wrongUrl", new String[] { connectionString }, "?publication.website.error.wrongUrl?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				} catch (UnknownHostException e) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.website.error.unknownHost", new String[] { connectionString }, "?publication.website.error.unknonwHost?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				}

				break;

			case SRVR:
				// For a server connection only the host name is resolved; a null name skips the
				// check, and a successful lookup adds no message.
				String serverName = E1CUtils.getSrvrName(connectionString);
				if (serverName != null) try {
					InetAddress.getByName(serverName);
				} catch (UnknownHostException e) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.srvr.error.unknownHost", new String[] { serverName }, "?publication.srvr.error.unknownHost?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				} catch (SecurityException e) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.srvr.error.security", new String[] { serverName, e.getMessage() }, "?publication.srvr.error.security?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				}
				break;
			case WS:
				// Same checks as HTTP, but on the URL extracted from the connection string; error
				// messages still quote the full connection string.
				String ibUrl = E1CUtils.getWsURL(connectionString);
				LOG.debug("ibUrl: {} for {}", ibUrl, connectionString);
				try {
					boolean isInternet = WebUtils.isInternetUrl(ibUrl);
					// проверяем, можно ли использовать указанный путь
					if (isInternet) {
						OptionMessage message = pubOption.new OptionMessage();
						message.setText(messageSource.getMessage("publication.website.warn.isGlobal", new String[] { ibUrl }, "?publication.website.warn.isGlobal?", locale));
						message.setStatus("warning");
						pubOption.addMessage(message);
					}

					String path = WebUtils.getPath(ibUrl);
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.website.info.preferredPath", new String[] { path }, "?publication.website.info.preferredPath?", locale));
					message.setStatus("info");
					pubOption.addMessage(message);

				} catch (MalformedURLException e) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.website.error.wrongUrl", new String[] { connectionString }, "?publication.website.error.wrongUrl?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				} catch (UnknownHostException e) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.website.error.unknownHost", new String[] { connectionString }, "?publication.website.error.unknonwHost?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				}

				break;
			case FILE:
				String fileName = E1CUtils.getFileName(connectionString);
				File ibDir = new File(fileName);
				Path ibDirPath = ibDir.toPath();
				// A missing path yields one danger message and ends the checks, since no drive can
				// be inspected.
				if (!Files.exists(ibDirPath)) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.file.error.notExists", new String[] { ibDirPath.toString() }, "?publication.file.error.notExists?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
					break;
				}
				// A path that exists but is not a directory is reported, yet the drive checks
				// still run.
				if (!Files.isDirectory(ibDirPath)) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.file.error.notDirectory", new String[] { ibDirPath.toString() }, "?publication.file.error.notDirectory?", locale));
					message.setStatus("danger");
					pubOption.addMessage(message);
				}
				// The drive is judged by the root of the absolute path, such as "C:\" for a path
				// on drive C.
				String root = ibDirPath.toAbsolutePath().getRoot().toString();
				Drive driveType = WindowsUtils.getDiskType(root);
				// An unknown drive type yields a warning; remote and removable drives yield info;
				// any other type adds nothing.
				if (driveType.equals(Drive.UNKNOWN)) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.file.warn.unknownDrive", new String[] { root }, "?publication.file.warn.unknownDrive?", locale));
					message.setStatus("warning");
					pubOption.addMessage(message);
					break;
				}
				if (driveType.equals(Drive.REMOTE)) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.file.info.remoteDrive", new String[] { root }, "?publication.file.info.remoteDrive?", locale));
					message.setStatus("info");
					pubOption.addMessage(message);
					break;
				}
				if (driveType.equals(Drive.REMOVABLE)) {
					OptionMessage message = pubOption.new OptionMessage();
					message.setText(messageSource.getMessage("publication.file.info.removableDrive", new String[] { root }, "?publication.file.info.removableDrive?", locale));
					message.setStatus("info");
					pubOption.addMessage(message);
					break;
				}
				break;
			default:
				// Reached only for a protocol value outside the four cases above, which is
				// reported as a danger message.
				LOG.warn("VERY-VERY STRANGE result - the IB is not FILE, WS, HTTP or SRVR: {}", connectionString);
				OptionMessage message = pubOption.new OptionMessage();
				message.setText(messageSource.getMessage("publication.error.unknown.infobaseType", new String[] { connectionString }, "Uknown infobase type", locale));
				message.setStatus("danger");
				pubOption.addMessage(message);
				break;
		}

		return pubOption;
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	@RequestMapping(value = "/unpublish", method = RequestMethod.POST)
	public String unpublish(HttpServletRequest request, HttpServletResponse response, ModelMap model,
			@ModelAttribute PublicationMetaData pubMetaData, BindingResult result) {
		if (request.getHeader("X-Forwarded-Host") != null) {
			model.addAttribute("forwarded", true);
		} else {
			model.addAttribute("forwarded", false);
		}
		try {
			boolean isFound = pubService.unpublish(pubMetaData);
			// The service reports whether a publication was found: true gives 200, false gives
			// 404, and both render the empty view.
			response.setStatus(isFound ? HttpServletResponse.SC_OK : HttpServletResponse.SC_NOT_FOUND);
			return "empty";
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			LOG.error("Unpublishing failed", e);
			// A LinkAgentException keeps its own code and arguments; any other failure is reported
			// under "not.valid.key" with its message as default.
			if (e instanceof LinkAgentException) {
				LinkAgentException e1 = (LinkAgentException) e;
				result.reject(e1.getCode(), e1.getArguments(), e1.getMessage());
			} else
				result.reject("not.valid.key", e.getMessage());
			return "publicationInfo";
		}
	}

	@RequestMapping(value = { "/ROOT" }, method = RequestMethod.GET)
	public String indexPage(Model model) {

		// Any failure is logged by message only and the main page still renders, possibly without
		// the publications or control panel path attributes.
		try {

			Map<String, PublicationMetaData> publications = pubService.getPublishedInfobases();
			model.addAttribute("publicationsMetaData", publications);
			if (LOG.isDebugEnabled()) {
				for (Entry<String, PublicationMetaData> entry : publications.entrySet()) {
					String path = entry.getKey();
					LOG.debug("{}: {}", path, entry.getValue());
				}
			}
			String cpPath = pubService.getControlPanelWebpath();
			LOG.debug("Main page request. CP path: {}", cpPath);
			model.addAttribute("cpPath", cpPath);
		} catch (Exception e) {
			LOG.error("{}", e.getMessage());
		}

		return "main";
	}

}
