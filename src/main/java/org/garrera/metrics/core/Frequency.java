package org.garrera.metrics.core;

/** Enumeration of the different frequency for executing the measurement. 
 * Use this enum to control how often the metric is called.
 * 
 *
 */
public enum Frequency {
	/**
	 * Periods are in milliseconds. For example, ONE_MINUTE is 60,000.
	 */
	TEN_SECONDS(10000L), THIRTY_SECONDS(30000L), ONE_MINUTE(60000L), FIVE_MINUTES(300000L), TEN_MINUTES(600000L), THIRTY_MINUTES(1800000L);

	private long period;

	Frequency(long period) {
		this.period = period;
	}

	public long getValue() {
		return period;
	}

	/**
	 * Looks up a frequency by its period in milliseconds, not seconds. It returns null when no
	 * period matches.
	 */
	public static Frequency valueOf(int freq) {
		for (Frequency frequency : Frequency.values()) {
			if (frequency.getValue() == freq) {
				return frequency;
			}
		}
		return null;
	}
}
