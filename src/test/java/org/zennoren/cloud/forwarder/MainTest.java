/*
 * Runs main with a free TCP port and a threads-only metrics filter, then checks the Prometheus
 * page over TCP.
 */
package org.zennoren.cloud.forwarder;

import static org.junit.Assert.assertTrue;
import static org.zennoren.cloud.forwarder.rest.RestApiServiceTest.freePort;
import static org.zennoren.cloud.forwarder.rest.RestApiServiceTest.get;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

public class MainTest {

    /**
     * System properties are JVM-wide, so they are cleared to keep later tests from inheriting
     * them.
     */
    @After
    public void clearProperties() {
        System.clearProperty("forwarder_api_tcp_bind_address");
        System.clearProperty("forwarder_api_metrics_filter");
    }

    @Test
    public void startsServiceExportingFilteredJvmMetrics() throws Exception {
        final int port = freePort();
        System.setProperty("forwarder_api_tcp_bind_address", "127.0.0.1:" + port);
        System.setProperty("forwarder_api_metrics_filter", "jvm\\.threads\\..*");
        Main.main(new String[0]);

        final String metrics = get(new InetSocketAddress("127.0.0.1", port), "/api/metrics/prometheus");
        // The leading newline requires a sample line, since HELP and TYPE lines start with #. For
        // example, jvm.threads.count is exported as jvm_threads_count.
        assertTrue(metrics, metrics.contains("\njvm_threads_") && !metrics.contains("jvm_memory_"));
    }
}
