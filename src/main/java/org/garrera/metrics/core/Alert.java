package org.garrera.metrics.core;

/**
 * The interface to present an alert. A alert is composed of a message, which will be used for further follow-up. 
 *
 */
public interface Alert extends Identifiable{

	/**
	 * The message associated with the alert. 
	 * This may be a static string
	 * or an message generated at some point and stored for later use
	 * 
	 * @return
	 * @throws MetricsCollectionException 
	 */
	public String getMessage() throws MetricsCollectionException;
	
	/**
	 * This will simply define if the alert is an alarm or an alert by itself
	 * 
	 * @return
	 */
	public boolean isAlarm();

}
