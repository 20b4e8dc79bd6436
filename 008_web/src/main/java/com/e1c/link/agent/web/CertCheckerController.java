/*
 * Spring MVC controller that serves a certificate checker page and lets clients download the
 * keystore's certificates in PEM form. Both page handlers put the certificate installer URL,
 * escaped for JavaScript, into the model and render the "certCheck" view. Both download handlers
 * read keystore metadata from PKIService and throw KeystoreException when the keystore FQDN is
 * blank. They then return bytes from PKIService.convertToPEM: only the last chain entry for
 * /crtca, or the whole chain for /crt/{fqdn} once the requested name matches the keystore FQDN.
 */
package com.e1c.link.agent.web;

import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.api.exceptions.KeystoreException;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.web.services.PKIService;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CertCheckerController {

    private static final Logger LOG = LoggerFactory.getLogger(CertCheckerController.class);

    @Inject
    private PKIService pkiService;

    @Inject
    private ControlPanelService controlPanelService;

    /**
     * Suffix removed from the requested path variable before it is compared with the keystore
     * FQDN.
     */
    private static String crt_suffix=".crt";

    /**
     * Returns the certificate checker page.
     */
    @RequestMapping(value = {"/CERTIFICATE"}, method = RequestMethod.GET)
    public String certCheck(ModelMap model) {
        // The "certInstallerUrl" attribute can be received on the page by the expression "${certInstallerUrl}"
        model.addAttribute("certInstallerUrl",
                StringEscapeUtils.escapeEcmaScript(controlPanelService.getCertificateInstallerUrl()));
        LOG.debug("Loading page with SSL certificate checker");
        return "certCheck";
    }
    
    /**
     * Returns the certificate checker page for any path below /CERTIFICATE.
     */
    @RequestMapping(value = {"/CERTIFICATE/**"}, method = RequestMethod.GET)
    public String certCheckAnyPath(ModelMap model, HttpServletRequest request) {
        // The "certInstallerUrl" attribute can be received on the page by the expression "${certInstallerUrl}"
        model.addAttribute("certInstallerUrl",
                StringEscapeUtils.escapeEcmaScript(controlPanelService.getCertificateInstallerUrl()));
        LOG.debug("Loading page with SSL certificate ** checker. Requested path {}", request.getPathInfo());
        return "certCheck";
    }

    /**
     * Returns the CA certificate (the last one in the keystore chain) in PEM form.
     */
    @RequestMapping(value = {"/crtca"}, method = RequestMethod.GET, produces = "application/x-x509-ca-cert")
    @ResponseBody
    public byte[] downloadCACertificate(HttpServletResponse response)
            throws KeystoreException, CertificateEncodingException {

        LOG.debug("Loading SSL certificate 1C-Link-CA.cer");
        KeystoreMetaData kmd = pkiService.getKeystoreMetaData();

        String keystoreFqdn=kmd.getFqdn();
        // isBlank treats null, empty and whitespace-only names alike, so a keystore without a
        // usable FQDN never yields a download.
        if (StringUtils.isBlank(keystoreFqdn))
            throw new KeystoreException("pki.error.pkcs12keystore.metadata.fqdn.empty", "Keystrore FQDN is empty", null);

        // Set on the response before the body is written, as the @ResponseBody return value
        // becomes the body.
        response.setHeader("Accept-Ranges", "bytes");
        Certificate[] chain = pkiService.getKeystoreMetaData().getCertificateChain();
        // Only the final chain element is sent, wrapped in a one-element array so convertToPEM
        // takes the same input type as for the full chain.
        Certificate[] caChain = { chain[chain.length-1] };

        return pkiService.convertToPEM(caChain);
    }

    /**
     * Returns the whole keystore certificate chain in PEM form if the requested FQDN
     * (optionally ending in ".crt") matches the keystore FQDN.
     */
    @RequestMapping(value = {"/crt/{fqdn:.+}"}, method = RequestMethod.GET, produces = "application/x-x509-ca-cert")
    @ResponseBody
    public byte[] downloadCertificate(@PathVariable(value = "fqdn") String fqdnCrt, HttpServletResponse response)
            throws KeystoreException, CertificateEncodingException {

        KeystoreMetaData kmd = pkiService.getKeystoreMetaData();

        String keystoreFqdn=kmd.getFqdn();

        // The request name is checked before the keystore name, so an empty path variable reports
        // its own error code even when the keystore FQDN is also blank.
        if (StringUtils.isBlank(fqdnCrt))
        {
            throw new KeystoreException("pki.error.pkcs12keystore.fqdn.empty", "HTTP-request has empty FQDN", null);
        }

        if (StringUtils.isBlank(keystoreFqdn))
            throw new KeystoreException("pki.error.pkcs12keystore.metadata.fqdn.empty", "Keystrore FQDN is empty", null);

        // The ".+" regex in the mapping keeps the dot-separated tail in the variable, so ".crt"
        // arrives here intact.
        String fqdn=fqdnCrt;
        // For example, "agent.local.crt" becomes "agent.local", while "agent.local" passes
        // unchanged.
        if (fqdnCrt.endsWith(crt_suffix))
            fqdn=fqdnCrt.substring(0, fqdn.length()-crt_suffix.length());

        // The match ignores case, so "Agent.Local" is accepted for a keystore FQDN of
        // "agent.local". On a mismatch, both names are passed as message arguments.
        if (!StringUtils.equalsIgnoreCase(fqdn,keystoreFqdn))
            throw new KeystoreException("pki.error.pkcs12keystore.fqdn.notMatch", new String[] {fqdn, keystoreFqdn}, "HTTP-request FQDN and keystore FQDN do not match", null);

        response.setHeader("Accept-Ranges", "bytes");
        Certificate[] chain = pkiService.getKeystoreMetaData().getCertificateChain();

        // Unlike /crtca, the complete chain is returned in the order the keystore metadata holds
        // it.
        return pkiService.convertToPEM(chain);
    }

}
