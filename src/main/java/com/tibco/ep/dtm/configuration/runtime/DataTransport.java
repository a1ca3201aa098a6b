/*
 * Managed holder of transport tuning values, each with a default applied at construction; toString
 * lists them all.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;

@Managed
public class DataTransport {
	/**
	 * Defaults: a keep-alive every 1 second, a 2-second non-response timeout, a 60-second node
	 * active timeout, and a 1000000-byte maximum PDU size.
	 */
	public long keepAliveSendIntervalSeconds = 1;
	public long nonResponseTimeoutSeconds = 2;
	public long nodeActiveTimeoutSeconds = 60;
	public boolean tcpNoDelayEnabled = true;
	public long maximumPDUSizeBytes = 1000000;
	public boolean deferredWritesEnabled = true;

	@Override
	public String toString() {
		return "DataTransport [keepAliveSendIntervalSeconds=" + keepAliveSendIntervalSeconds
				+ ", nonResponseTimeoutSeconds=" + nonResponseTimeoutSeconds + ", nodeActiveTimeoutSeconds="
				+ nodeActiveTimeoutSeconds + ", tcpNoDelayEnabled=" + tcpNoDelayEnabled + ", maximumPDUSizeBytes="
				+ maximumPDUSizeBytes + ", deferredWritesEnabled=" + deferredWritesEnabled + "]";
	}
}
