/*
 * The tray user interface's contract. Its bind and unbind methods come in matched pairs for the
 * tunnel service (with its properties), a control panel service reference and the certificate
 * enroller. It can also show an alert about file paths.
 */
package com.e1c.link.agent.api;

import com.e1c.link.agent.model.FilePathChecker;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * The tray user interface and the services it follows.
 */
public interface GUIService
{

	void bindTunnelService(TunnelService tunnelService, Map<String, String> props);

	void unbindTunnelService(TunnelService tunnelService, Map<String, String> props);

	void bindControlPanelService(ServiceReference<ControlPanelService> controlPanelServiceRef);

	void unbindControlPanelService(ServiceReference<ControlPanelService> controlPanelServiceRef);

	void bindCertificateEnroller(CertificateEnroller certificateEnroller);

	void unbindCertificateEnroller(CertificateEnroller certificateEnroller);

	/**
	 * The callback is passed as a target object, a reflected Method and its arguments, not as an
	 * interface.
	 */
	void showFilePathAlert(List<FilePathChecker> fpList, Object callbackObject, Method callbackMethod,
			Object... callbackArguments);
}
