/*
 * Validates a metric's property map once at construction and stores the results for the
 * Identifiable and Metric getters; subclasses add the value handling and may overwrite type.
 */
package org.garrera.metrics.core;

import java.util.Map;

public abstract class AbstractMetric<N extends Number> implements Metric<N>{
	private Domain domain;
	private String metricName;
	private String valueName;
	private Frequency frequency;
	private String[] tags;
	/**
	 * Protected so subclasses can set their own kind after super runs; it stays null when the map
	 * has no type.
	 */
	protected Type type = null;
	
	@SuppressWarnings("unchecked")
	public AbstractMetric(Map<String,Object> metricProperties) {
		Domain domain = (Domain) metricProperties.get("domain");
		// Unlike alerts, domain, metricName, valueName and frequency are all required;
		// Domain.DEFAULT counts as missing.
		if( domain == null || domain.equals(Domain.DEFAULT) )
			throw new IllegalArgumentException("[domain] must be specified for a metric");
		this.domain = domain;
		
		String metricName = (String) metricProperties.get("metricName");
		if( metricName == null || metricName.length() == 0)
			throw new IllegalArgumentException("[metricName] must be specified for a metric");
		this.metricName = metricName;
		
		String valueName = (String) metricProperties.get("valueName");
		if( valueName == null || valueName.length() == 0)
			throw new IllegalArgumentException("[valueName] must be specified for a metric");
		this.valueName = valueName;
		
		Frequency frequency = (Frequency) metricProperties.get("frequency");
		if(frequency == null) {
			throw new IllegalArgumentException("[frequency] must be specified for a metric");
		}
		this.frequency = frequency;
		
		// Tags and type are optional and may be null; a wrongly typed value fails its cast with
		// ClassCastException.
		this.tags = (String[]) metricProperties.get("tags");
		type = (Type) metricProperties.get("type");
	}
	
	@Override
	public Domain getDomain() {
		return domain;
	}

	@Override
	public String getName() {
		return metricName;
	}
	
	@Override
	public String getValueName() {
		return valueName;
	}
	
	@Override
	public Frequency getFrequency() {
		return frequency;
	}

	@Override
	public String[] getTags() {
		return tags;
	}
	
	@Override
	public Type getType() {
		return type;
	}
}
