/*
 * Reads the API's settings from system properties, builds a Dropwizard registry of JVM memory and
 * thread gauges, and starts RestApiService with a Prometheus factory that exports only gauges
 * whose full name matches the filter regex. main blocks until the service is running. It then
 * registers a shutdown hook that stops the service and waits for it to terminate.
 */
package org.zennoren.cloud.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.HostAndPort;

import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Pattern;

import org.zennoren.cloud.forwarder.prometheus.FilteredPrometheusDropwizardMetricsFactory;
import org.zennoren.cloud.forwarder.rest.RestApiService;

/**
 * Starts the REST API with its settings read from system properties and stops it when the JVM
 * shuts down.
 */
public class Main {

    public static void main(String[] args) {
        // Null when the property is unset, and the service then gets a null HostAndPort.
        final String bindAddress = System.getProperty("forwarder_api_tcp_bind_address");
        // matches() needs the whole name to match, so the default .* exports every gauge.
        final Pattern metricsFilter = Pattern.compile(System.getProperty("forwarder_api_metrics_filter", ".*"));

        final MetricRegistry metricRegistry = new MetricRegistry();
        // Registering a set prefixes each gauge name with its key, for example
        // jvm.memory.heap.used, and the filter sees these full names.
        metricRegistry.register("jvm.memory", new MemoryUsageGaugeSet());
        metricRegistry.register("jvm.threads", new ThreadStatesGaugeSet());

        final RestApiService restApiService = new RestApiService(
                bindAddress == null ? null : HostAndPort.fromString(bindAddress),
                Paths.get(System.getProperty("forwarder_api_socket_path", "data/forwarder-api.sock")),
                PosixFilePermissions.fromString(System.getProperty("forwarder_api_socket_permissions", "rw-rw----")),
                new ObjectMapper(),
                new FilteredPrometheusDropwizardMetricsFactory(metricRegistry,
                        (name, metric) -> metricsFilter.matcher(name).matches()));
        // Blocks here, so a failed start surfaces as an IllegalStateException before the hook is
        // added.
        restApiService.startAsync().awaitRunning();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> restApiService.stopAsync().awaitTerminated()));
    }
}
