package org.garrera.metrics.scheduler;

import org.garrera.metrics.core.Domain;

/**
 * Default configuration profile which sets a generous limit for published metrics. Supply your own
 * by setting the {@link ConfigProfile} via {@link Worker#setConfigProfile(ConfigProfile)}.
 */
public class DefaultConfigProfile implements ConfigProfile {

	/**
	 * Maximum number of metrics per minute. (Combined metrics weight)
	 */
	public final int getMaxMetricsPerMinute() {
		return 250;
	}

	/**
	 * Max number of metrics per minute for a domain. (Domain specific metrics weight)
	 */
	public final int getMaxMetricsPerMinute(Domain domain) {
		return 50;
	}

	@Override
	public String toString() {
		// Prints the per-domain limit before the total, e.g. "50/250".
		return "Metrics DefaultConfigProfile: " + getMaxMetricsPerMinute(null) + "/" + getMaxMetricsPerMinute();
	}

    @Override
    public final boolean equals(Object obj) {
        // All instances are equal because they hold no state and return the same fixed limits.
        return ((obj != null) && (obj instanceof DefaultConfigProfile));
    }

    @Override
    public int hashCode() {
        // A constant, so equal instances share a hash code.
        return 123;
    }

}
