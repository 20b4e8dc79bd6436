/*
 * Maps the authentication reply to and from XML through JAXB. The authResponse root carries the
 * user, the version to update to, a domain set, link and connection counts, enrolment settings, a
 * hostname template and a custom-domains flag, written in the propOrder sequence. Binding goes
 * through the public getter/setter pairs, each annotated on its setter, so element names follow
 * property names rather than private fields. The enrolment parameter map cannot be bound directly,
 * so Adapter turns it into an AuthParamList of KeyValue attribute pairs when writing and back into
 * a HashMap when reading.
 */
package com.e1c.link.messages.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "authResponse")
@XmlType(propOrder = { "user", "updateToVersion", "domains", "linksAvailable",
		"connectionsLimit", "enrolmentProtocol", "enrolmentUrl",
		"enrolmentAuthUrl", "enrolmentAuthParams", "hostnameTemplate", "customDomainsAllowed"}, factoryClass = ObjectFactory.class, factoryMethod = "createAuthResponse")
public class AuthResponse {
	// A single map entry written as an element whose key and value are XML attributes. The
	// no-argument constructor lets JAXB create the object before it fills the fields by
	// reflection, since field access is selected.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement
	public static class KeyValue {
		@XmlAttribute(name="key", required=true)
		private String key;
		@XmlAttribute(name="value", required=true)
	    private String value;
		
	    public KeyValue() {
	        this.key = null;
	        this.value = null;
	    }

	    public KeyValue(String key, String value) {
	        this.key = key;
	        this.value = value;
	    }
	    
		public void setKey(String key) {
			this.key = key;
		}
		public String getKey() {
			return key;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement
	public static class AuthParamList {

	    /**
	     * Each entry becomes a repeated authParam child. The list is created once in the
	     * constructor and filled through getList, so callers add to it rather than replace it.
	     */
	    @XmlElement(name = "authParam", required=true)
	    private final List<KeyValue> authParams;
	    
	    public AuthParamList() {
	    	this.authParams = new ArrayList<AuthResponse.KeyValue>();
	    }

	    public List<KeyValue> getList() {
	        return this.authParams;
	    }
	}

	public static class Adapter extends XmlAdapter<AuthParamList, Map<String, String>> {

	    /**
	     * Copies the entries into a new HashMap. A repeated key keeps the value of its last
	     * authParam, so entries a=1 then a=2 yield {a=2}.
	     */
	    @Override
	    public Map<String, String> unmarshal(AuthParamList authParamList) throws Exception {
	        Map<String, String> map = new HashMap<String, String>();
	        for (KeyValue keyValue : authParamList.getList()) {
	            map.put(keyValue.getKey(), keyValue.getValue());
	        }
	        return map;
	    }

	    /**
	     * Builds one KeyValue per key in the map's iteration order, which a HashMap leaves
	     * unspecified. For {a=1} the output is an enrolmentAuthParams element holding one
	     * authParam with key a and value 1.
	     */
	    @Override
	    public AuthParamList marshal(Map<String, String> v) throws Exception {
	        Set<String> keys = v.keySet();
	        AuthParamList results = new AuthParamList();
	        for (String key : keys) {
	            results.getList().add(new KeyValue(key, v.get(key)));
	        }
	        return results;
	    }

	}

	// As a HashSet, repeated domain elements collapse into one, and their XML order is not kept.
	private Set<String> domains = new HashSet<String>();
    private String user;
	private int linksAvailable;
	private int connectionsLimit;
	// Backs the updateToVersion property; the field name itself never appears in the XML.
	private String lastVersion;
	private String enrolmentProtocol;
	private String enrolmentUrl;
	private String enrolmentAuthUrl;
	private Map<String, String> enrolmentAuthParams = new HashMap<String, String>();
	private String hostnameTemplate;
	private boolean customDomainsAllowed;
	
	public AuthResponse() {
		super();
	}

	public Set<String> getDomains() {
		return domains;
	}

	// Binds the set as a domains wrapper that holds one domain element per entry.
	@XmlElementWrapper(name="domains")
	@XmlElement(name="domain")
	public void setDomains(Set<String> domains) {
		this.domains = domains;
	}

	public String getUser() {
		return user;
	}

	@XmlElement
	public void setUser(String user) {
		this.user = user;
	}

	public int getLinksAvailable() {
		return linksAvailable;
	}

	@XmlElement
	public void setLinksAvailable(int linksAvailable) {
		this.linksAvailable = linksAvailable;
	}

	public int getConnectionsLimit() {
		return connectionsLimit;
	}

	@XmlElement
	public void setConnectionsLimit(int connectionsLimit) {
		this.connectionsLimit = connectionsLimit;
	}

	public String getUpdateToVersion() {
		return lastVersion;
	}

	@XmlElement
	public void setUpdateToVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public String getEnrolmentProtocol() {
		return enrolmentProtocol;
	}

	@XmlElement
	public void setEnrolmentProtocol(String enrolmentProtocol) {
		this.enrolmentProtocol = enrolmentProtocol;
	}

	public String getEnrolmentUrl() {
		return enrolmentUrl;
	}

	@XmlElement
	public void setEnrolmentUrl(String enrolmentUrl) {
		this.enrolmentUrl = enrolmentUrl;
	}

	public String getEnrolmentAuthUrl() {
		return enrolmentAuthUrl;
	}

	@XmlElement
	public void setEnrolmentAuthUrl(String enrolmentAuthUrl) {
		this.enrolmentAuthUrl = enrolmentAuthUrl;
	}

	public Map<String, String> getEnrolmentAuthParams() {
		return enrolmentAuthParams;
	}

	// The adapter turns the map into an AuthParamList, so it appears as an enrolmentAuthParams
	// element.
	@XmlJavaTypeAdapter(Adapter.class)
	@XmlElement(name="enrolmentAuthParams")
	public void setEnrolmentAuthParams(Map<String, String> enrolmentAuthParams) {
		this.enrolmentAuthParams = enrolmentAuthParams;
	}

	public String getHostnameTemplate() {
		return hostnameTemplate;
	}
	
	@XmlElement
	public void setHostnameTemplate(String hostnameTemplate) {
		this.hostnameTemplate = hostnameTemplate;
	}

	public boolean isCustomDomainsAllowed() {
		return customDomainsAllowed;
	}

	@XmlElement
	public void setCustomDomainsAllowed(boolean customDomainsAllowed) {
		this.customDomainsAllowed = customDomainsAllowed;
	}
}
