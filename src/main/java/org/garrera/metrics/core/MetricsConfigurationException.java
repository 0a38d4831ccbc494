/*
 * Checked exception for configuration errors, carrying a message and optionally the underlying
 * cause.
 */
package org.garrera.metrics.core;

/**
 * Wrapped exception for the MConfiguration 
 *
 */
public class MetricsConfigurationException extends Exception {

	private static final long serialVersionUID = 427784571429151978L;

	public MetricsConfigurationException(String message) {
		super(message);
	}
	
	public MetricsConfigurationException(String message, Throwable e) {
		super(message, e);
	}
}
