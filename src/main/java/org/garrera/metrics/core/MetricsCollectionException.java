package org.garrera.metrics.core;

/**
Wrapped Exception from the Metric/Alert collection 

 *
 */
public class MetricsCollectionException extends Exception {

	private static final long serialVersionUID = -4106244386002696049L;

	/**
	 * LoggerPublisher reports the message of this wrapped exception.
	 */
	public MetricsCollectionException(Exception e) {
		super(e);
	}
	
}
