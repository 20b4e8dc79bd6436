/*
 * Read-only view of a hosted service: hostname, index file, status and lifecycle dates.
 */
package com.e1c.link;

import java.util.Date;

public interface ServiceHost {
	String getHostname();
	String getIndexFile();
	int getStatus();
	Date getLastOnlineDate();
	Date getCreationDate();
	Date getCertificateIssuedDate();
	Date getLastConnectionDate();
}
