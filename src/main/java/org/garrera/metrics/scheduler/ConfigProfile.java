package org.garrera.metrics.scheduler;

import org.garrera.metrics.core.Domain;

/**
 * A configuration profile that indicates limits for published metrics. If the limits are exceeded
 * then a {@link org.garrera.metrics.core.MetricsConfigurationException} will be raised and the
 * corresponding metric will not be scheduled for publishing.
 */
public interface ConfigProfile {

	/**
	 * The maximum number of metrics per minute that can be configured for the entire application.
	 * 
	 * @return The value of max metrics
	 */
	int getMaxMetricsPerMinute();

	/**
	 * The maximum number of metrics per minute that can be configured for each domain.
	 * 
	 * @param domain
	 * @return The value of max metrics per domain
	 */
	int getMaxMetricsPerMinute(Domain domain);

}
