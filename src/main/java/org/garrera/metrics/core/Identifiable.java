package org.garrera.metrics.core;

/**
 * The interface to present a metric or alert
 *
 */
public interface Identifiable {

	public Domain getDomain();

	public String getName(); //alert name and metric name

	/**
	 * Non-alarm alerts return null here.
	 */
	public Frequency getFrequency();
	
	/**
	 * May return null when no tags were given.
	 */
	public String[] getTags();
}
