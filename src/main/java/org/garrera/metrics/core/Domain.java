package org.garrera.metrics.core;

/** Different domains to classify metrics/alerts
 *
 */
public enum Domain {
	/**
	 * DEFAULT is rejected by the AbstractAlert and AbstractMetric constructors, so a real domain
	 * must be chosen.
	 */
	KERNEL, SERVICES, APPLICATIONS, MESSAGING, DEFAULT;
	
}
