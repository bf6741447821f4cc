/*
 * Starts RestApiService over a registry holding two counters, with a filter that exports only
 * names starting with exported. It drives the service with raw HTTP/1.0 requests over TCP or a
 * Unix socket. MainTest reuses the public static get and freePort helpers.
 */
package org.zennoren.cloud.forwarder.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.HostAndPort;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zennoren.cloud.forwarder.prometheus.FilteredPrometheusDropwizardMetricsFactory;

public class RestApiServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test starts with fresh counters.
     */
    private final MetricRegistry registry = new MetricRegistry();

    // Sends an HTTP/1.0 GET over TCP or a Unix socket and returns the whole response.
    public static String get(SocketAddress address, String path) throws IOException {
        // SocketChannel.open accepts both InetSocketAddress and UnixDomainSocketAddress, so one
        // helper serves both transports.
        try (SocketChannel channel = SocketChannel.open(address)) {
            channel.write(ByteBuffer.wrap(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes()));
            // readAllBytes returns only at end of stream, so this relies on the server closing the
            // connection after the HTTP/1.0 response.
            return new String(Channels.newInputStream(channel).readAllBytes());
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, and the socket is closed so the service can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private RestApiService start(HostAndPort bindAddress, Path socketPath) {
        registry.counter("exported.requests").inc(3);
        registry.counter("hidden.requests").inc();
        final RestApiService service = new RestApiService(bindAddress, socketPath,
                PosixFilePermissions.fromString("rw-------"), new ObjectMapper(),
                new FilteredPrometheusDropwizardMetricsFactory(registry, (name, metric) -> name.startsWith("exported")));
        service.startAsync().awaitRunning();
        return service;
    }

    @Test
    public void servesMetricsPageAndJsonErrorsOnTcp() throws Exception {
        final int port = freePort();
        final RestApiService service = start(HostAndPort.fromParts("127.0.0.1", port), null);
        final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);

        final String metrics = get(address, "/api/metrics/prometheus");
        // Counter exported.requests, incremented by 3, appears as exported_requests 3.0, while the
        // filter drops hidden.requests.
        assertTrue(metrics, metrics.contains("\nexported_requests 3.0") && !metrics.contains("hidden"));
        assertTrue(get(address, "/").contains("REST API"));
        final String notFound = get(address, "/api/nothing");
        assertTrue(notFound, notFound.startsWith("HTTP/1.1 404") && notFound.contains("{\"message\":"));
        final String failed = get(address, "/api/fail");
        // FailingResource throws IllegalStateException("broken"), which must come back as a 500
        // with the message in JSON.
        assertTrue(failed, failed.startsWith("HTTP/1.1 500") && failed.endsWith("{\"message\":\"broken\"}"));

        service.stopAsync().awaitTerminated();
        // After stopping, the default Prometheus registry must no longer hold the exported
        // collector.
        assertNull(CollectorRegistry.defaultRegistry.getSampleValue("exported_requests"));
    }

    @Test
    public void failsWhenThePortIsTakenAndCanStartAgain() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The port stays held inside the try, so binding must fail and start must throw.
            assertThrows(IllegalStateException.class, () -> start(HostAndPort.fromParts("127.0.0.1", taken.getLocalPort()), null));
        }
        start(HostAndPort.fromParts("127.0.0.1", freePort()), null).stopAsync().awaitTerminated();
    }

    @Test
    public void replacesLeftoverFileWithSocketOfGivenPermissions() throws Exception {
        // newFile leaves a regular file at the socket path, as if left over from an earlier run.
        final Path socketPath = folder.newFile("api.sock").toPath();
        final RestApiService service = start(null, socketPath);
        try {
            assertFalse(Files.isRegularFile(socketPath));
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(socketPath)));
            assertTrue(get(UnixDomainSocketAddress.of(socketPath), "/api/metrics/prometheus").contains("\nexported_requests 3.0"));
        } finally {
            // Stopping in finally releases the socket even when an assertion fails.
            service.stopAsync().awaitTerminated();
        }
    }
}
