/*
 * Registers a request counter tagged by host, an averaging latency aggregation, two annotated
 * objects and a one-off startup alert with MetricsRegistry, which then publishes them on its own
 * schedule. The main thread only feeds new values into the counter and the aggregation between
 * sleeps, so each scheduled tick reads that round's batch. At the end it removes the four periodic
 * entries; the alert is not removed because it was published during add.
 */
import java.util.HashMap;
import java.util.Map;

import org.garrera.metrics.MetricsRegistry;
import org.garrera.metrics.annotations.AlertBean;
import org.garrera.metrics.annotations.Before;
import org.garrera.metrics.annotations.Message;
import org.garrera.metrics.annotations.MetricBean;
import org.garrera.metrics.annotations.Valuation;
import org.garrera.metrics.core.BasicAggregationMetric;
import org.garrera.metrics.core.BasicAggregator;
import org.garrera.metrics.core.BasicAlert;
import org.garrera.metrics.core.BasicCounter;
import org.garrera.metrics.core.Domain;
import org.garrera.metrics.core.Frequency;

/**
 * Registers a counter, an aggregation, an annotated metric object, a one-off alert and an
 * annotated alarm, lets the default LoggerPublisher log two ticks of the timer, then removes them.
 */
public class MetricsExample {

    /** An annotated metric object: its free memory, read after a refresh. */
    @MetricBean(domain = Domain.APPLICATIONS, name = "jvm", frequency = Frequency.TEN_SECONDS)
    public static class JvmStats {
        private long freeMemory;

        @Before
        public void refresh() {
            freeMemory = Runtime.getRuntime().freeMemory();
        }

        @Valuation
        public long getFreeMemory() {
            return freeMemory;
        }
    }

    /** An annotated alarm, published on every tick. */
    @AlertBean(domain = Domain.SERVICES, name = "disk", frequency = Frequency.TEN_SECONDS, alarm = true)
    public static class DiskAlarm {
        @Message
        public String status() {
            // Division binds tighter than concatenation, so bytes become whole mebibytes before
            // joining the text; integer division truncates, e.g. 1,572,864,000 bytes gives 1500.
            return "free space " + new java.io.File("/").getUsableSpace() / (1024 * 1024) + " MB";
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> counterProperties = new HashMap<String, Object>();
        counterProperties.put(MetricsRegistry.DOMAIN, Domain.SERVICES);
        counterProperties.put(MetricsRegistry.METRIC_NAME, "http");
        counterProperties.put(MetricsRegistry.VALUE_NAME, "requests");
        counterProperties.put(MetricsRegistry.FREQUENCY, Frequency.TEN_SECONDS);
        // Only the tag name is declared here; the value for this instance comes with the
        // registration below, and the registry refuses tag values that don't match these names.
        counterProperties.put(MetricsRegistry.TAGS, new String[] { "host" });
        BasicCounter requests = new BasicCounter(counterProperties);
        Map<String, String> tagValues = new HashMap<String, String>();
        tagValues.put("host", "web-1");
        MetricsRegistry.add(requests, tagValues);

        Map<String, Object> latencyProperties = new HashMap<String, Object>();
        latencyProperties.put(MetricsRegistry.DOMAIN, Domain.SERVICES);
        latencyProperties.put(MetricsRegistry.METRIC_NAME, "http");
        latencyProperties.put(MetricsRegistry.VALUE_NAME, "latencyMs");
        latencyProperties.put(MetricsRegistry.FREQUENCY, Frequency.TEN_SECONDS);
        // Publishes the mean of the values added since the last read: the first round adds 10, 20,
        // 30, 40, 50, giving 30.0, and the second adds 20 to 100, giving 60.0.
        latencyProperties.put(BasicAggregationMetric.STAT_FUNCTION, BasicAggregator.Function.AVERAGE);
        BasicAggregationMetric latency = new BasicAggregationMetric(latencyProperties);
        MetricsRegistry.add(latency);

        // add hands back the object it was given, so the cast keeps a typed reference for removal.
        JvmStats jvm = (JvmStats) MetricsRegistry.add(new JvmStats());
        DiskAlarm disk = (DiskAlarm) MetricsRegistry.add(new DiskAlarm());

        Map<String, Object> alertProperties = new HashMap<String, Object>();
        alertProperties.put(MetricsRegistry.DOMAIN, Domain.APPLICATIONS);
        alertProperties.put(MetricsRegistry.ALERT_NAME, "startup");
        // Without a frequency this alert is published once during add and is not kept for a later
        // remove.
        MetricsRegistry.add(new BasicAlert(alertProperties, "example started"));

        // The timer ran at once on the first registration; wait for two more ticks, 10 s apart.
        for (int tick = 1; tick <= 2; tick++) {
            for (int i = 1; i <= 5; i++) {
                requests.increment();
                // The tick factor doubles the second round's latencies, so the two averages
                // differ.
                latency.addValue(10.0 * i * tick);
            }
            // 10500 ms is the ten-second period plus 500 ms, so each batch is read by a tick
            // before the next batch begins.
            Thread.sleep(10500);
        }

        // Removed entries are no longer published; the same objects could be added again
        // afterwards.
        MetricsRegistry.remove(requests);
        MetricsRegistry.remove(latency);
        MetricsRegistry.remove(jvm);
        MetricsRegistry.remove(disk);
    }
}
