/*
 * Connects the web layer to the agent's OSGi-registered services, for publishing infobases to the
 * web server and for forwarding extra services through the tunnel. init opens service trackers for
 * the publisher, control panel, tunnel and certificate enroller, then builds the default extra and
 * pilot service templates. Every other method fetches the current service from a tracker at call
 * time, so a service that has gone away yields null or an exception rather than a stale object.
 * Publication calls pass metadata to the publisher, refresh the web context when the publisher
 * reports a change, and read the context back into PublicationMetaData. Extra-service settings
 * round-trip through the common preferences store: on read, saved ForwardedService entries are
 * laid over the defaults; on write, they are saved first, then the web context is refreshed and
 * each service is added to or removed from the tunnel.
 */
package com.e1c.link.agent.web.services;

import com.e1c.link.agent.api.CertificateEnroller;
import com.e1c.link.agent.api.CommonPreferencesService;
import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.api.PublisherService;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.exceptions.LinkAgentException;
import com.e1c.link.agent.api.exceptions.LinkAgentTunnelException;
import com.e1c.link.agent.common.CommonPreferences;
import com.e1c.link.agent.common.HelperFor1C;
import com.e1c.link.agent.common.WebUtils;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.model.KeystoreMetaData;
import com.e1c.link.agent.model.LinkServicePrefs;
import com.e1c.link.agent.model.LinkServices;
import com.e1c.link.agent.web.model.LinkService;
import com.e1c.link.agent.web.model.PublicationMetaData;
import com.e1c.link.agent.web.security.CertificateEnrollmentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class PublicationService {

   private static final Logger LOG = LoggerFactory.getLogger(PublicationService.class);
   /**
    * Trackers stay null when init finds no OSGi bundle, for example when the class is loaded
    * outside a framework. Each getter checks for that before asking for a service.
    */
   private ServiceTracker publisherTracker;
   private ServiceTracker controlPanelTracker;
   private ServiceTracker tunnelServiceTracker;
   private ServiceTracker certificateEnrollerServiceTracker;
   /**
    * Templates for extra services, keyed by service id. init fills them once, in the iteration
    * order of LinkServices.getServiceMap, and marks them immutable. getExtraServiceMap hands out
    * copies, but getExtraServicesDefaults hands out this map itself.
    */
   private Map<Integer, LinkService> extraServicesDefaults = new LinkedHashMap<>();
   /**
    * Templates for pilot services, keyed by service id; getPilotServiceMap lays saved settings
    * over copies of these.
    */
   private Map<Integer, LinkService> pilotServicesDefaults = new LinkedHashMap<>();
   /**
    * Host name that getFqdn returns whenever the keystore metadata gives no usable name.
    */
   private static final String DEFAULT_FQDN = "localhost";

   /**
    * Init method
    */
   public void init() {
      // Must run before the other methods: without it every tracker is null and both default maps
      // are empty. getBundle returns null when this class was not loaded by an OSGi framework;
      // then no tracker is opened, but the templates are still built.
      Bundle bundle = FrameworkUtil.getBundle(PublicationService.class);
      if (bundle != null) {
         final BundleContext context = bundle.getBundleContext();
         // Each tracker is opened at once, so later getService calls also see services registered
         // afterwards. A null customizer means the tracker simply holds the matching services and
         // getService returns the best-ranked one.
         publisherTracker = new ServiceTracker(context, PublisherService.class.getName(), null);
         publisherTracker.open();

         controlPanelTracker = new ServiceTracker(context, ControlPanelService.class.getName(), null);
         controlPanelTracker.open();

         tunnelServiceTracker = new ServiceTracker(context, TunnelService.class.getName(), null);
         tunnelServiceTracker.open();

         certificateEnrollerServiceTracker = new ServiceTracker(context, CertificateEnroller.class.getName(), null);
         certificateEnrollerServiceTracker.open();
      }
      // Each template becomes a LinkService whose options map holds the template's option values
      // under each option key's string key, in the template's order. When a template has no option
      // keys, setOptions is never called, and the option merge in getExtraServiceMap checks
      // options for null before merging.
      final Map<Integer, LinkServices> serviceTemplates = LinkServices.getServiceMap();

      for (final LinkServices serviceTemplate : serviceTemplates.values()) {
         final LinkService linkService = new LinkService();
         linkService.setService(serviceTemplate.getServiceId());
         linkService.setActive(serviceTemplate.isActiveByDefault());
         if (serviceTemplate.getOptionKeys() != null) {
            final Map<String, Object> options = new LinkedHashMap<>();
            for (Map.Entry<? extends LinkServicePrefs, Object> templateOptions : serviceTemplate.getOptionKeys()
                  .entrySet()) {
               final LinkServicePrefs lsp = templateOptions.getKey();
               options.put(lsp.getKey(), templateOptions.getValue());
            }
            linkService.setOptions(options);
         }
         // The stored template is flagged immutable; the working copies made later are built
         // without this one property.
         linkService.setImmutable(true);
         extraServicesDefaults.put(serviceTemplate.getServiceId(), linkService);
      }

      // pilot services
      LinkService rdpService = new LinkService(3389, true);
      // The pilot map is keyed by the id the LinkService reports, the same id that saved
      // ForwardedService entries are matched on in getPilotServiceMap.
      pilotServicesDefaults.put(rdpService.getService(), rdpService);

   }

   /**
    * Publishes an infobase
    * @param pmd publication meta data
    * @return publication meta data updated from the web context
    * @throws Exception Throw in case of error
    */
   public PublicationMetaData publish(final PublicationMetaData pmd) throws Exception {
      // Fails before any work when no publisher is registered, so the publisher is never called
      // with partial state.
      final PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         throw new LinkAgentException("publication.error.publisher.absent");
      }

      LOG.debug("{} publishing under version: {}", pmd.getWebPath(),
            StringUtils.isNotBlank(pmd.getVersion()) ? pmd.getVersion() : "not specified");

      // The old web path is passed along with the new one. The boolean result decides whether
      // updateWebContext runs before the context is read back.
      final boolean needUpdate = publisherService
            .addPublication(pmd.getWebIbName(), pmd.getWebPath(),
                  pmd.getOldWebPath(), pmd.getConnectionString(),
                  pmd.getVersion(), pmd.getFqdn(), pmd.isHidden(), pmd.isWinAuth());
      LOG.debug("Publication is succeeded. Need update gateway: {}", needUpdate);

      // The context is refreshed before the lookup below, so the read-back sees the state after
      // this publication.
      if (needUpdate) {
         publisherService.updateWebContext();
         LOG.debug("Gateway has been updated");
      }

      String webPath = pmd.getWebPath();
      // The context info is looked up by the lower-cased path, so a request for Demo and one for
      // demo read the same entry.
      webPath = webPath.toLowerCase();

      final Map<String, String> mInfo = publisherService.getWebContextInfo(webPath);
      // A null info map means the publication cannot be read back, which is reported as an error.
      // Otherwise fields are overwritten with what the publisher holds: a missing version key
      // clears the version, limited is true whenever that key exists whatever its value, and the
      // web path takes the stored form.
      if (mInfo != null) {
         if (!mInfo.containsKey("version")) {
            pmd.setVersion(null);
         } else {
            pmd.setVersion(mInfo.get("version"));
         }
         pmd.setFqdn(mInfo.get("fqdn"));
         pmd.setLimited(mInfo.containsKey("limited"));
         pmd.setWebPath(mInfo.get("webpath"));
         pmd.setHttpPort(publisherService.getHttpPort());

         return pmd;
      } else {
         throw new LinkAgentException("publication.error.path.info.isNull", pmd.getWebPath());
      }
   }

   /**
    * Unpublish IB
    * @param pmd Publication meta data
    * @return True if IB has been successfully unpublished
    * @throws Exception Throws in case of error
    */
   public boolean unpublish(final PublicationMetaData pmd) throws Exception {
      // Unlike publish, a missing publisher is reported here as IllegalArgumentException.
      final PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         throw new IllegalArgumentException("publisherService is not initalized");
      }

      LOG.debug("{} publishing under version {}", pmd.getWebPath(), pmd.getVersion());

      // An unknown path returns false without calling removePublication. The path is used as
      // given, without the lower-casing that publish applies.
      final Map<String, String> pubMap = publisherService.getWebContextInfo(pmd.getWebPath());
      if (pubMap == null) {
         return false;
      }

      // The connection string is passed along with the path. The context is rebuilt only when the
      // publisher reports a change, and true is returned either way once the publication existed.
      final boolean needUpdate = publisherService.removePublication(pmd.getWebPath(), pmd.getConnectionString());

      if (needUpdate) {
         publisherService.updateWebContext();
      }

      return true;
   }

   /**
    * Method returns publication meta data for all available infobases
    * @return Map with PublicationMetaData objects with connection string as a key
    * @throws Exception Throws in case of error
    */
   public Map<String, PublicationMetaData> getUserInfobases() throws Exception {
      // A missing publisher is only logged: the method then uses an empty publication map and
      // lists every local infobase as unpublished instead of failing.
      final PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         LOG.error("publisherService is not initalized");
      }

      // Local infobases are matched to publications through their Connect value, because the
      // publisher's publication map is keyed by connection string.
      final Map<String, Map<String, String>> nameMapAll = HelperFor1C.getUserInfoBases();

      Map<String, Map<String, String>> publishedAddressMap;

      if (publisherService != null) {
         publishedAddressMap = publisherService.getPublications();
      } else {
         publishedAddressMap = new HashMap<>();
      }

      LOG.debug("Published infobases: {}", publishedAddressMap.size());

      final Map<String, PublicationMetaData> resultMap = new HashMap<>();

      for (Map.Entry<String, Map<String, String>> base : nameMapAll.entrySet()) {

         final Map<String, String> baseMap = base.getValue();
         final String name = base.getKey();
         final String connectionString = baseMap.get("Connect");

         // An entry without a Connect value can neither be matched nor used as a key, so it is
         // skipped with a warning.
         if (StringUtils.isBlank(connectionString)) {
            LOG.warn("{} :: has empty Connect parameter", name);
            continue;
         }

         // Several infobase entries may share one connection string; the first met in iteration
         // keeps the key and its name, and later ones are dropped.
         if (resultMap.containsKey(connectionString)) {
            continue;
         }

         // Published infobases take the stored publication fields. limited is true whenever that
         // key exists; hidden is true only for the text true in any case, so a missing key gives
         // false.
         if (publishedAddressMap.containsKey(connectionString)) {
            final Map<String, String> m = publishedAddressMap.get(connectionString);
            final PublicationMetaData pmd = new PublicationMetaData();
            pmd.setConnectionString(connectionString);
            pmd.setName(name);
            pmd.setFqdn(m.get("fqdn"));
            pmd.setLimited(m.containsKey("limited"));
            pmd.setVersion(m.get("version"));
            pmd.setWebIbName(m.get("webname"));
            pmd.setWebPath(m.get("webpath"));
            pmd.setHidden(Boolean.parseBoolean(m.get("hidden")));
            if (publisherService != null) {
               pmd.setHttpPort(publisherService.getHttpPort());
            }
            LOG.debug("Published: {} [{}]: /{} (hidden:{})", pmd.getWebPath(), pmd.getVersion(),
                  pmd.getEncodedWebPath(), pmd.isHidden());
            resultMap.put(connectionString, pmd);
         } else {
            // Unpublished infobases carry only name and connection string; web fields keep the
            // defaults of a new PublicationMetaData.
            final PublicationMetaData pmd = new PublicationMetaData();
            pmd.setName(name);
            pmd.setConnectionString(connectionString);
            resultMap.put(connectionString, pmd);
         }

      }

      return resultMap;
   }

   /**
    * Method returns the local http port
    * @return http port
    * @throws IllegalStateException if the publisher service is not available
    */
   public int getLocalHttpPort() {
      // Throws rather than returning some fallback port, so no invented port reaches the caller.
      final PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         throw new IllegalStateException("publisherService is not initialized");
      }

      return publisherService.getHttpPort();
   }

   /**
    * Returns a {@link PublisherService} object
    * @return Publisher service or null if service not found
    */
   protected PublisherService getPublisher() {
      // getService returns null when no publisher is registered at the moment, so callers must
      // handle null even after init.
      if (publisherTracker != null) {
         return (PublisherService) publisherTracker.getService();
      }
      return null;
   }

   /**
    * Returns a {@link TunnelService} object
    * @return tunnel service or null if service not found
    */
   protected TunnelService getTunnelService() {
      if (tunnelServiceTracker != null) {
         return (TunnelService) tunnelServiceTracker.getService();
      }
      return null;
   }

   /**
    * returns the web-path of the control panel
    * @return path to control panel
    */
   public String getControlPanelWebpath() {
      // The path comes from the webcontext property of the control panel's service registration,
      // not from the service object, so the service itself is never fetched. Null means no panel
      // is registered or its registration carries no such property.
      if (controlPanelTracker != null) {
         @SuppressWarnings("unchecked")
         final ServiceReference<ControlPanelService> sr = controlPanelTracker.getServiceReference();
         if (sr != null) {
            final Object oPath = sr.getProperty("webcontext");
            if (oPath != null) {
               return WebUtils.normalizeWebPath((String) oPath);
            }
         }
      }

      return null;
   }

   /**
    * Set basic authentication for web pages
    * @param basicAuth basic authentication string
    * @throws CertificateEnrollmentException Throws in case of error
    */
   public void setBasicAuth(String basicAuth) throws CertificateEnrollmentException {
      // Both a missing publisher and any failure while storing are reported as
      // CertificateEnrollmentException; they differ only in the message key.
      final PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         throw new CertificateEnrollmentException("webServer.error.publisher.isNull"
               , "Web-publisher service in not found.");
      }

      try {
         publisherService.setBasicAuth(basicAuth);
      } catch (Exception e) {
         throw new CertificateEnrollmentException("webServer.error.publisher.basicAuth.isNotSaved"
               , "Web-publisher service in not found.");
      }
   }

   /**
    * Get basic authentication information
    * @return basic authentication string
    * @throws CertificateEnrollmentException Throws in case of error
    */
   public String getBasicAuth() throws CertificateEnrollmentException {
      // A failure while reading is reported with the same not-saved key that setBasicAuth uses.
      final PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         throw new CertificateEnrollmentException("webServer.error.publisher.isNull"
               , "Web-publisher service in not found.");
      }

      try {
         return publisherService.getBasicAuth();
      } catch (Exception e) {
         throw new CertificateEnrollmentException("webServer.error.publisher.basicAuth.isNotSaved"
               , "Web-publisher service in not found.");
      }
   }

   /**
    * Getting infobases already published to web.
    * @return Map of published infobases by web context path
    */
   public Map<String, PublicationMetaData> getPublishedInfobases() {
      // Unlike getUserInfobases, this lists only what the publisher holds in its web contexts,
      // keyed by context path, and it fails when no publisher is registered.
      PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         throw new IllegalStateException("publisherService is not initalized");
      }

      final Map<String, Map<String, String>> publications = publisherService.getWebContextes();
      final Map<String, PublicationMetaData> resultMap = new HashMap<>();

      for (Map.Entry<String, Map<String, String>> base : publications.entrySet()) {
         final String path = base.getKey();
         if (resultMap.containsKey(path)) {
            continue;
         }
         final Map<String, String> m = base.getValue();
         final PublicationMetaData pmd = new PublicationMetaData();
         LOG.debug("Creating PublicationMetaData: {}", m);
         // Fields are read the same way as in getUserInfobases. Connection string and name stay
         // unset, because the web-context map is not joined with the local infobase list.
         pmd.setFqdn(m.get("fqdn"));
         pmd.setLimited(m.containsKey("limited"));
         pmd.setVersion(m.get("version"));
         pmd.setWebIbName(m.get("webname"));
         pmd.setWebPath(m.get("webpath"));
         pmd.setHidden(Boolean.parseBoolean(m.get("hidden")));
         pmd.setHttpPort(publisherService.getHttpPort());
         LOG.debug("Link to published IB: {} [{}]", path, pmd);
         resultMap.put(path, pmd);
      }

      return resultMap;
   }

   /**
    * Return publication limit or default value (5)
    * @return Publication limit
    */
   public int getPublicationLimit() {
      // The fixed fallback keeps this method from throwing when no publisher is registered.
      PublisherService publisherService = getPublisher();
      if (publisherService == null) {
         return 5; // use default value
      }
      return publisherService.getPublicationLimit();
   }

   /**
    * Method returns all available extra services
    * @return extra service list
    */
   public Map<Integer, LinkService> getExtraServiceMap() {
      try {
         // Saved services are read first. Any failure while reading or merging is logged and makes
         // the whole result null, so callers must check for it.
         final Collection<ForwardedService> savedServices = getSavedForwardedServices();
         LOG.debug("Stored extra services: {}", savedServices.size());

         final Map<Integer, LinkService> extraServicesCurrent = new LinkedHashMap<>();
         // Each call builds fresh LinkService objects from the templates, copying every property
         // except immutable. Setting active, ports and hosts below therefore changes the copies,
         // not the templates' own fields.
         for (LinkService serviceDefaults : extraServicesDefaults.values()) {
            final LinkService ls = new LinkService();
            BeanUtils.copyProperties(serviceDefaults, ls, "immutable");
            extraServicesCurrent.put(ls.getService(), ls);
         }

         // Saved entries are laid over the copies by service id; ids with no template are ignored.
         // The forwarded address is formed only when a host and a positive port are both saved,
         // e.g. host srv and port 1541 give srv:1541. Saved options are merged over template
         // options, and saved values win on equal keys.
         for (ForwardedService fs : savedServices) {
            final LinkService targetService = extraServicesCurrent.get(fs.getServiceID());
            if (targetService == null) {
               continue;
            }
            targetService.setActive(fs.isActive());
            targetService.setRequestedPort(fs.getRequestedPortOnServer());
            targetService.setRequestedHostname(fs.getRequestedHostname());
            if (fs.getHostname() != null && fs.getPort() > 0) {
               targetService.setForwardedAddress(fs.getHostname() + ":" + fs.getPort());
            }
            // copy saved service options
            if (targetService.getOptions() != null && fs.getOptions() != null) {
               targetService.getOptions().putAll(fs.getOptions());
            }
         }
         return extraServicesCurrent;
      } catch (Exception e) {
         LOG.error("failed to get opened extra services", e);
         return null;
      }
   }

   /**
    * Sets the map of extra services
    * @param activeExtraServices Extra services
    * @throws Exception Throws in case of error
    */
   public void setExtraServiceMap(final Map<Integer, LinkService> activeExtraServices) throws Exception {
      // Each LinkService becomes a ForwardedService carrying the active flag, the requested host
      // and port on the server, its options, and the host and port of its forwarded socket when
      // one is set.
      final Collection<ForwardedService> fsList = new ArrayList<>();
      for (LinkService ls : activeExtraServices.values()) {
         final ForwardedService fs = new ForwardedService();
         if (ls.getForwardedSocket() != null) {
            fs.setHostname(ls.getForwardedSocket().getHostString());
            fs.setPort(ls.getForwardedSocket().getPort());
         }
         fs.setActive(ls.isActive());
         fs.setRequestedHostname(ls.getRequestedHostname());
         fs.setRequestedPortOnServer(ls.getRequestedPort());
         fs.setServiceID(ls.getService());
         if (ls.getOptions() != null) {
            fs.setOptions(ls.getOptions());
         }
         fsList.add(fs);
      }
      // save to common preferences
      savesExtraServices(fsList);

      // The settings are already saved at this point, so a missing publisher raises its error
      // after the new state is stored. The web context is refreshed before any tunnel change is
      // applied.
      if (publisherTracker != null) {
         final PublisherService publisher = (PublisherService) publisherTracker.getService();
         if (publisher == null) {
            throw new LinkAgentException("publication.error.publisher.absent", "Publication service is not started");
         }
         publisher.updateWebContext();
         try {
            final TunnelService tunService = getTunnelService();
            // Without a tunnel service, the saved settings and the refreshed context stand and no
            // tunnel call is made. Each service is added when active and removed otherwise, so the
            // tunnel follows the whole map, not just the changes. The first failing call stops the
            // loop and is wrapped in LinkAgentTunnelException, and services handled before it stay
            // changed.
            if (tunService != null) {
               for (LinkService ls : activeExtraServices.values()) {
                  if (ls.isActive()) {
                     tunService.addExtraService(
                           ls.getForwardedSocket(),
                           ls.getService(),
                           ls.getRequestedPort(),
                           ls.getRequestedHostname());
                  } else {
                     tunService.removeExtraService(
                           ls.getForwardedSocket(),
                           ls.getService(),
                           ls.getRequestedPort(),
                           ls.getRequestedHostname());
                  }
               }
            }
         } catch (Exception e) {
            throw new LinkAgentTunnelException("tunnel.error.extraService.failed", null, "Failed to add new service for 1C:Link tunnel", e);
         }
      } else {
         throw new LinkAgentException("publication.error.publisher.absent", "Publication service is not started");
      }
   }

   /**
    * Getting currently available pilot services
    * @return Map of service IDs by Integer key, with LinkService objects as values.
    */
   public Map<Integer, LinkService> getPilotServiceMap() {
      // Builds fresh copies of the pilot templates, then lays saved state over them as
      // getExtraServiceMap does, but without merging options.
      final Map<Integer, LinkService> validPilotExtraServicesCurrent = new LinkedHashMap<>();
      for (LinkService serviceDefaults : pilotServicesDefaults.values()) {
         final LinkService ls = new LinkService();
         BeanUtils.copyProperties(serviceDefaults, ls, "immutable");
         validPilotExtraServicesCurrent.put(ls.getService(), ls);
      }

      LOG.debug("Getting pilot services: {} items", validPilotExtraServicesCurrent.size());
      // A failure while reading saved services is ignored, so callers then get the unmodified
      // defaults rather than null.
      try {
         Collection<ForwardedService> activeExtra = getSavedForwardedServices();
         for (ForwardedService fs : activeExtra) {
            final LinkService targetService = validPilotExtraServicesCurrent.get(fs.getServiceID());
            if (targetService != null) {
               targetService.setActive(fs.isActive());
               LOG.trace("{} is active:{}", targetService.getService(), targetService.isActive());
               targetService.setRequestedPort(fs.getRequestedPortOnServer());
               targetService.setRequestedHostname(fs.getRequestedHostname());
               if (fs.getHostname() != null && fs.getPort() > 0) {
                  targetService.setForwardedAddress(fs.getHostname() + ":" + fs.getPort());
               }
            }
         }
      } catch (Exception e) {
      }

      return validPilotExtraServicesCurrent;
   }

   /**
    * Add new extra service to LinkTunnel
    * @param linkService Service to add
    * @throws Exception Throws in case of error
    */
   public void addExtraService(final LinkService linkService) throws Exception {
      // Acts on the tunnel directly and writes nothing to the preferences, so this change is not
      // part of the saved service list.
      final TunnelService tunService = getTunnelService();
      if (tunService == null) {
         throw new IllegalStateException("Tunnel service is null");
      }
      tunService.addExtraService(
            linkService.getForwardedSocket(),
            linkService.getService(),
            linkService.getRequestedPort(),
            linkService.getRequestedHostname());
   }

   /**
    * Removing existing service from LinkTunnel
    * @param linkService Service to remove
    * @throws Exception Throws in case of error
    */
   public void removeExtraService(final LinkService linkService) throws Exception {
      // Mirrors addExtraService, passing the same four values from the LinkService to the tunnel.
      final TunnelService tunService = getTunnelService();
      if (tunService == null) {
         throw new IllegalStateException("Tunnel service is null");
      }

      tunService.removeExtraService(
            linkService.getForwardedSocket(),
            linkService.getService(),
            linkService.getRequestedPort(),
            linkService.getRequestedHostname());
   }

   /**
    * get previously saved forwarded services from common preferences
    * @return Collection of ForwardedService objects
    * @throws Exception Throw in case of error
    */
   public Collection<ForwardedService> getSavedForwardedServices() throws Exception {
      // Reads from the common preferences singleton, the same store savesExtraServices writes to,
      // so what setExtraServiceMap saves is what both map getters lay over their defaults next
      // time.
      final CommonPreferencesService cps = CommonPreferences.getInstance();
      return cps.getForwardedServices();
   }

   /**
    * Returns the template map itself, so changes made through it alter what getExtraServiceMap
    * copies later.
    */
   public Map<Integer, LinkService> getExtraServicesDefaults() {
      return extraServicesDefaults;
   }

   /**
    * Store preferences about extra services to settings store
    * @param extraServices extra services to store
    * @throws Exception Throw in case of error
    */
   public void savesExtraServices(final Collection<ForwardedService> extraServices) throws Exception {
      // Writes through the same preferences singleton that getSavedForwardedServices reads from.
      final CommonPreferencesService cps = CommonPreferences.getInstance();
      cps.setForwaredServices(extraServices);
   }

   /**
    * Takes the host name from the certificate enroller's keystore metadata. It falls back to
    * localhost when the tracker is absent, when the name is null or blank, or when reading it
    * throws. If the tracker holds no enroller, the call on it throws and also ends in the
    * fallback.
    */
   public String getFqdn() {
      if (certificateEnrollerServiceTracker != null) {
         CertificateEnroller certEnroller = (CertificateEnroller) certificateEnrollerServiceTracker.getService();
         try {
            KeystoreMetaData kmd = certEnroller.getKeystoreMetaData();
            if (!StringUtils.isNotBlank(kmd.getFqdn())) {
               return DEFAULT_FQDN;
            } else {
               return kmd.getFqdn();
            }
         } catch (Exception e) {
            return DEFAULT_FQDN;
         }  
      } else {
         return DEFAULT_FQDN;
      }
   }

}
