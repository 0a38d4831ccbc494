/*
 * Registers metric and alert objects with one shared Worker. Objects that implement Metric or
 * Alert go in directly; objects whose class carries MetricBean or AlertBean are expanded by
 * reflection. For annotated classes, the class-level values go into a properties map keyed by the
 * constants below, and method-level annotations may override them. Each Valuation or Message
 * method is then wrapped in a ReflectionMetric or ReflectionAlert bound to the object and its
 * optional Before method. Removal, publishers and the configuration profile are forwarded to the
 * same worker.
 */
package org.garrera.metrics;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.garrera.metrics.annotations.AlertBean;
import org.garrera.metrics.annotations.Before;
import org.garrera.metrics.annotations.Message;
import org.garrera.metrics.annotations.MetricBean;
import org.garrera.metrics.annotations.MetricDomain;
import org.garrera.metrics.annotations.MetricFrequency;
import org.garrera.metrics.annotations.MetricName;
import org.garrera.metrics.annotations.TagNames;
import org.garrera.metrics.annotations.Valuation;
import org.garrera.metrics.core.Alert;
import org.garrera.metrics.core.Domain;
import org.garrera.metrics.core.Frequency;
import org.garrera.metrics.core.Metric;
import org.garrera.metrics.core.MetricsConfigurationException;
import org.garrera.metrics.core.Publisher;
import org.garrera.metrics.core.ReflectionAlert;
import org.garrera.metrics.core.ReflectionMetric;
import org.garrera.metrics.core.Type;
import org.garrera.metrics.scheduler.ConfigProfile;
import org.garrera.metrics.scheduler.Worker;

/**
 * Not instantiable; all state sits in the static worker, so every caller shares the same
 * registrations.
 */
public class MetricsRegistry {
    // Keys in metric properties intrinsic map
    public final static String VALUE_NAME = "valueName";
    public final static String TYPE = "type";
    public final static String METRIC_NAME = "metricName";
    public final static String IS_ALARM = "isAlarm";
    public final static String TAGS = "tags";
    public final static String FREQUENCY = "frequency";
    public final static String ALERT_NAME = "alertName";
    public final static String DOMAIN = "domain";
    
    private static Worker worker = new Worker();

    private MetricsRegistry() { /* defeat instantiation */
    }

    public static Object add(Object obj, Map<String, String> tagValues) throws MetricsConfigurationException {
        if (obj == null) {
            throw new IllegalArgumentException("[alert|metric] must not be null");
        }
        Class<?> clazz = obj.getClass();
        Annotation beanAnnotation = clazz.getAnnotation(MetricBean.class);
        // Implementing Metric together with MetricBean is rejected; otherwise the object would be
        // registered only as a direct metric and its annotations ignored.
        if (obj instanceof Metric) {
            if (beanAnnotation != null) {
                throw new MetricsConfigurationException("A metric class must not implement " + Metric.class.getSimpleName() + " interface and have " +
                        MetricBean.class.getSimpleName() + " annotations at the same time.");
            }
            // Direct metrics always pass false as the third flag; only annotated registrations set
            // it.
            worker.add((Metric<?>) obj, tagValues, false);
            return obj;
        }        
        else {
            // No MetricBean, so beanAnnotation is reused for the AlertBean lookup; the
            // Alert-instance check runs before the annotated-alert check.
            if (beanAnnotation == null) {
                beanAnnotation = clazz.getAnnotation(AlertBean.class);
                if (obj instanceof Alert) {
                    if(beanAnnotation != null) {
                        throw new MetricsConfigurationException("An alert class must not implement " + Alert.class.getSimpleName() + " interface and have " + 
                                AlertBean.class.getSimpleName() + " annotations at the same time.");
                    }
                    addAlert((Alert)obj, tagValues, false);
                    return obj;
                }
                if (beanAnnotation != null) {                
                    addAnnotatedAlertObject(obj, tagValues, clazz, (AlertBean)beanAnnotation);
                    return obj;
                }
                
                else {
                    // An object that is neither a Metric, an Alert nor annotated fails here
                    // instead of being silently ignored.
                    throw new MetricsConfigurationException("Can register only instance of " + Metric.class.getName() +
                        ", or annotated object of [" + MetricBean.class.getName() + "|" + AlertBean.class.getName() + "]");
                }
            }
            // Reached only when MetricBean is present; a class carrying both bean annotations,
            // directly or inherited, is rejected.
            if(clazz.getAnnotation(AlertBean.class) != null) {
                throw new MetricsConfigurationException(
                        "Having " + MetricBean.class + " and " + AlertBean.class + " annotations in the same class is not supported");
            }
            // An object that implements Alert but carries MetricBean also lands here and is
            // registered as an annotated metric.
            addAnnotatedMetricObject(obj, tagValues, clazz, (MetricBean) beanAnnotation);
            return obj;
        }
    }

    private static void addAnnotatedAlertObject(Object obj, Map<String, String> tagValues, Class<?> clazz, AlertBean alertBean) 
            throws MetricsConfigurationException {

        Map<String,Object> alertProperties = new HashMap<String,Object>();
        alertProperties.put(DOMAIN, alertBean.domain());
        alertProperties.put(ALERT_NAME, alertBean.name());
        alertProperties.put(FREQUENCY, alertBean.frequency());
        alertProperties.put(TAGS, alertBean.tags());
        alertProperties.put(IS_ALARM, alertBean.alarm());

        //find @Before method
        Method[] methods = clazz.getDeclaredMethods();
        // @Before is located in a separate first pass so it can be handed to every alert, whatever
        // order the methods come back in.
        Method before = null;
        for (Method m : methods) {
            Annotation beforeAnnotation = m.getAnnotation(Before.class);
            if (beforeAnnotation != null) {
                if (before != null) {
                    throw new MetricsConfigurationException("Found more than one method with " + "@" + Before.class.getSimpleName() +  " annotation.");
                }
                checkEmptyParameters(m, Before.class);
                before = m;
            }                
        }

        // Only the first alert registered gets the flag set: 0 == alertIdx++ compares before
        // incrementing. getDeclaredMethods returns methods in no particular order, so "first" is
        // not fixed by source order.
        int alertIdx = 0;       
        for (Method m : methods) {
            Annotation messageAnnotation = m.getAnnotation(Message.class);
            if (messageAnnotation != null) {
                checkEmptyParameters(m, Message.class);
                Alert alert = new ReflectionAlert(alertProperties, m, before, obj);
                addAlert(alert, tagValues, 0 == alertIdx++);
            }
        }
    }

    private static void checkEmptyParameters(Method method, Class<? extends Annotation> annotationClass) throws MetricsConfigurationException {
        if(method.getParameterTypes().length > 0) {
            throw new MetricsConfigurationException("Method with with " + annotationClass.getName() + " annotation should not take parameters.");
        }        
    }

    private static void addAnnotatedMetricObject(Object obj, Map<String, String> tagValues, Class<?> clazz, MetricBean metricBean) 
            throws MetricsConfigurationException {
        
        Map<String,Object> metricProperties = new HashMap<String,Object>();
        metricProperties.put(DOMAIN, metricBean.domain());
        metricProperties.put(METRIC_NAME, metricBean.name());
        // Kept out of the map; it is the fallback for any @Valuation whose own type is UNASSIGNED.
        Type parentType = metricBean.type();
        metricProperties.put(FREQUENCY, metricBean.frequency());
        metricProperties.put(TAGS, metricBean.tags());              
        
        //overrides, valuation
        Method[] methods = clazz.getDeclaredMethods();
        boolean frequencyOverride = false;
        boolean tagsOverride = false;
        boolean domainOverride = false;
        boolean metricNameOverride = false;
        Method before = null;
        for (Method m : methods) {
            Annotation annotation = m.getAnnotation(MetricFrequency.class);
            if(annotation != null) {
                if(frequencyOverride) {
                    throw new MetricsConfigurationException("Found more than one method with " + "@" + MetricFrequency.class.getSimpleName() + " annotation.");
                }
                // The return-type check throws inside this try. That exception, like any failure
                // of invoke, reaches the caller as the cause of the generic "Could not add an
                // annotated metric." error.
                try {
                    if(!Frequency.class.equals(m.getReturnType())) {
                        throw new MetricsConfigurationException("Wrong return type for a method with " + "@" + MetricFrequency.class.getSimpleName() + " annotation.");
                    }
                    metricProperties.put(FREQUENCY, m.invoke(obj));
                    frequencyOverride = true;
                } catch(Exception e) {
                    throw new MetricsConfigurationException("Could not add an annotated metric.", e);
                }
            }
            annotation = m.getAnnotation(TagNames.class);
            if(annotation != null) {
                if(tagsOverride) {
                    throw new MetricsConfigurationException("Found more than one method with " + "@" + TagNames.class.getSimpleName() + " annotation.");
                }
                try {
                    Class<?> returnClass = m.getReturnType();
                    // Accepts exactly String[]; Object[] or a collection of strings fails the
                    // check.
                    if(!returnClass.isArray() || !String.class.equals(returnClass.getComponentType())) {
                        throw new MetricsConfigurationException("Wrong return type for a method with " + "@" + TagNames.class.getSimpleName() + " annotation.");
                    }
                    metricProperties.put(TAGS, m.invoke(obj));
                    tagsOverride = true;
                } catch(Exception e) {
                    throw new MetricsConfigurationException("Could not add an annotated metric.", e);
                }               
            }
            annotation = m.getAnnotation(MetricDomain.class);
            if(annotation != null) {
                if(domainOverride) {
                    throw new MetricsConfigurationException("Found more than one method with " + "@" + MetricDomain.class.getSimpleName() + " annotation.");
                }
                try {
                    if(!Domain.class.equals(m.getReturnType())) {
                        throw new MetricsConfigurationException("Wrong return type for a method with " + "@" + MetricDomain.class.getSimpleName() + " annotation.");
                    }
                    metricProperties.put(DOMAIN, m.invoke(obj));
                    domainOverride = true;
                } catch(Exception e) {
                    throw new MetricsConfigurationException("Could not add an annotated metric.", e);
                }
            }
            annotation = m.getAnnotation(MetricName.class);
            if(annotation != null) {
                if(metricNameOverride) {
                    throw new MetricsConfigurationException("Found more than one method with " + "@" + MetricName.class.getSimpleName() + " annotation.");
                }
                try {
                    if(!String.class.equals(m.getReturnType())) {
                        throw new MetricsConfigurationException("Wrong return type for a method with " + "@" + MetricName.class.getSimpleName() + " annotation.");
                    }
                    // The return type is checked, but a null result is still stored and then
                    // rejected by validateMetricsProperties.
                    metricProperties.put(METRIC_NAME, m.invoke(obj));
                    metricNameOverride = true;
                } catch(Exception e) {
                    throw new MetricsConfigurationException("Could not add an annotated metric.", e);
                }
            }
            // @Before is only recorded here, not invoked; each ReflectionMetric receives it.
            annotation = m.getAnnotation(Before.class);
            if(annotation != null) {
                if(before != null) {
                    throw new MetricsConfigurationException("Found more than one method with " + "@" + Before.class.getSimpleName() + " annotation.");
                }
                checkEmptyParameters(m, Before.class);
                before = m;
            }
        }
        
        // Runs after all overrides and before any metric is built, so a bad domain or name fails
        // with nothing added to the worker.
        validateMetricsProperties(metricProperties);
        int valuationIdx = 0;
        for (Method m : methods) {
            Valuation valuation = m.getAnnotation(Valuation.class);
            if (valuation != null) {
                checkEmptyParameters(m, Valuation.class);
                Class<?> returnType = m.getReturnType();
                // Primitive returns must be short, int, float, long or double; byte, char, boolean
                // and void (void.class also counts as primitive) are rejected.
                if(returnType.isPrimitive()) {
                    if(!(short.class.equals(returnType)
                        || int.class.equals(returnType)
                        || float.class.equals(returnType)
                        || long.class.equals(returnType)
                        || double.class.equals(returnType))) 
                    {
                        throw new MetricsConfigurationException("Annotated method " + m.getName() + " has to return a number.");
                    }
                } else {
                    if(!Number.class.isAssignableFrom(returnType)) {
                        throw new MetricsConfigurationException("Annotated method " + m.getName() + " has to return a Number.");
                    }                   
                }
                String valueName = valuation.name();
                // Without an explicit name, getLatency yields Latency, while a method named get or
                // latency is rejected.
                if(valueName == null || valueName.equals("")) {
                    valueName = m.getName();
                    if(valueName.startsWith("get") && valueName.length() > 3) {
                        valueName = valueName.substring(3, valueName.length());
                    } else {
                        throw new MetricsConfigurationException("Could not add an annotated metric: undefined value name for method [" + valueName + "].");
                    }
                }

                Type metricType = valuation.type();
                // UNASSIGNED is Valuation's default, so the value takes the MetricBean type, which
                // is GAUGE unless the class says otherwise.
                if(metricType == Type.UNASSIGNED) {
                    metricType = parentType;
                    
                }
                // Each value gets its own copy, so the TYPE and VALUE_NAME of one value never leak
                // into the next.
                Map<String,Object> valueProperties = new HashMap<String,Object>(metricProperties);
                valueProperties.put(TYPE, metricType);
                valueProperties.put(VALUE_NAME, valueName);
                Metric<?> metric = new ReflectionMetric<>(valueProperties, m, before, obj);
                // The flag is true only for the first @Valuation method found, as with alerts.
                worker.add(metric, tagValues, 0 == valuationIdx++);
            }
        }       
    }

    private static void validateMetricsProperties(Map<String, Object> metricProperties) throws MetricsConfigurationException {
        Domain domain = (Domain)metricProperties.get(DOMAIN);
        if(domain == null || domain.equals(Domain.DEFAULT)) {
            throw new MetricsConfigurationException("Metric should have non-default domain.");
        }
        String metricName = (String)metricProperties.get(METRIC_NAME);
        if(metricName == null || metricName.length() == 0) {
            throw new MetricsConfigurationException("Metric should have non-empty name.");
        }
    }

    private static void addAlert(Alert alert, Map<String, String> tagValues, boolean verifyWrappedObjectDuplicate) 
            throws MetricsConfigurationException {
        worker.add(alert, tagValues, verifyWrappedObjectDuplicate); 
    }

    public static Object add(Object obj) throws MetricsConfigurationException{
        return add(obj, null);
    }

    /**
     * Remove an item from the metrics registry.
     *
     * @param obj - Object to remove from the registry.
     */
    public static void remove(Object obj) {
        worker.remove(obj);
    }

    /**
     * Metrics and alerts use separate publishers, both held by the worker.
     */
    public static void setMetricsPublisher(Publisher publisher) throws MetricsConfigurationException {
        worker.setMetricsPublisher(publisher);
    }

    public static void setAlertsPublisher(Publisher publisher) throws MetricsConfigurationException {
        worker.setAlertsPublisher(publisher);
    }

    /**
     * Sets the underlying values based on the specified {@link ConfigProfile}
     *
     * @param configProfile
     * @throws MetricsConfigurationException If the worker rejects the profile.
     */
    public static void setConfigurationProfile(ConfigProfile configProfile) throws MetricsConfigurationException {
        worker.setConfigProfile(configProfile);
    }
}
