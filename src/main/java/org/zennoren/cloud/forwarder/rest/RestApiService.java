/*
 * Runs an embedded Jetty server as a Guava idle service, serving Jersey REST resources under /api,
 * Prometheus metrics at /api/metrics/prometheus and static files from the classpath /web folder.
 * It listens on TCP when a bind address is configured, and otherwise on a Unix domain socket. For
 * the socket, the directory is created before start and the file permissions are set after
 * binding. startUp builds the server, attaches the servlet handler, starts it and cleans up if
 * starting fails. shutDown stops and destroys the server and removes the metrics collector from
 * the default Prometheus registry.
 */
package org.zennoren.cloud.forwarder.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.AbstractIdleService;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.ext.ContextResolver;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.unixsocket.UnixSocketConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.zennoren.cloud.forwarder.prometheus.FilteredPrometheusDropwizardMetricsFactory;
import org.graylog2.shared.rest.exceptionmappers.AnyExceptionClassMapper;
import org.graylog2.shared.rest.exceptionmappers.WebApplicationExceptionMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guava runs startUp and shutDown once each on a service thread; httpServer and
 * prometheusMetricsCollector are filled during startUp and read by shutDown.
 */
public class RestApiService extends AbstractIdleService {

    private static final Logger log = LoggerFactory.getLogger(RestApiService.class);

    /**
     * Null selects Unix domain socket mode; see isUsingDomainSocket.
     */
    private final HostAndPort bindAddress;
    private final Path socketPath;
    /**
     * Applied to the socket file only after the server has bound it.
     */
    private final Set<PosixFilePermission> socketPermissions;
    private final ObjectMapper objectMapper;
    private final FilteredPrometheusDropwizardMetricsFactory prometheusMetricsFactory;
    private Server httpServer = null;
    /**
     * Kept so that the exact instance added to the default registry can be unregistered later.
     */
    private Collector prometheusMetricsCollector;

    @Inject
    public RestApiService(@Named("forwarder_api_tcp_bind_address") @Nullable HostAndPort bindAddress,
                          @Named("forwarder_api_socket_path") Path socketPath,
                          @Named("forwarder_api_socket_permissions") Set<PosixFilePermission> socketPermissions,
                          ObjectMapper objectMapper,
                          FilteredPrometheusDropwizardMetricsFactory prometheusMetricsFactory) {
        this.bindAddress = bindAddress;
        this.socketPath = socketPath;
        this.socketPermissions = socketPermissions;
        this.objectMapper = objectMapper;
        this.prometheusMetricsFactory = prometheusMetricsFactory;
    }

    @Override
    protected void startUp() throws Exception {

        httpServer = createHttpServer();
        // The handler must be set before start(); building it also registers the Prometheus
        // collector.
        httpServer.setHandler(createHandler());

        if (isUsingDomainSocket()) {
            createSocketDir();
        }

        log.debug("Starting HTTP listener at <{}>", getBindingInfo());
        try {
            httpServer.start();
        } catch (Exception e) {
            log.error("Unable to start REST API. Please check your configuration.", e);
            // Guava does not call shutDown when startUp throws, so the partly started server and
            // the collector are released here before rethrowing, which moves the service to
            // FAILED.
            httpServer.stop();
            unregisterPrometheusCollector();
            throw e;
        }

        // The socket file exists only once start() has bound it, so permissions can be applied
        // only after this point.
        if (isUsingDomainSocket()) {
            setSocketPermissions();
        }

        log.info("Started REST API at <{}>", getBindingInfo());
    }

    private Handler createHandler() {
        final ServletHolder jerseyServlet = new ServletHolder(createJerseyContainer());
        final ServletHolder prometheusServlet = new ServletHolder(createPrometheusServlet());
        final ServletHolder defaultServlet = new ServletHolder(DefaultServlet.class);

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(jerseyServlet, "/api/*");
        context.addServlet(prometheusServlet, "/api/metrics/prometheus");
        context.addServlet(defaultServlet, "/");
        // The default servlet resolves static files against this classpath folder, e.g. a request
        // for /index.html reads /web/index.html.
        context.setBaseResource(Resource.newClassPathResource("/web"));

        return context;
    }

    private String getBindingInfo() {
        if (isUsingDomainSocket()) {
            return socketPath.toAbsolutePath().toString();
        } else {
            // Only reached when bindAddress is non-null.
            return bindAddress.toString();
        }
    }

    // Without a TCP bind address the API listens on a Unix domain socket.
    private boolean isUsingDomainSocket() {
        return bindAddress == null;
    }

    private void createSocketDir() throws IOException {
        // For a relative path such as "api.sock", the parent is the working directory, which
        // already exists.
        Files.createDirectories(socketPath.toAbsolutePath().getParent());
    }

    private void setSocketPermissions() {
        String permissionsString = PosixFilePermissions.toString(socketPermissions);

        try {
            log.info("Setting permissions for \"{}\" to \"{}\".", socketPath, permissionsString);
            Files.setPosixFilePermissions(socketPath, socketPermissions);
        } catch (Exception e) {
            // Failure is not fatal: the API keeps running with whatever permissions the socket
            // file got when it was created.
            log.warn("Unable to set permissions for \"{}\" to \"{}\". Keeping default permissions.",
                    socketPath, permissionsString);
        }
    }

    private Server createHttpServer() throws IOException {
        Server server;
        if (isUsingDomainSocket()) {
            server = new Server();
            UnixSocketConnector connector = new UnixSocketConnector(server);
            // Backlog of connections waiting to be accepted on the socket.
            connector.setAcceptQueueSize(64);
            setUnixSocket(connector);
            server.addConnector(connector);
        } else {
            server = new Server(new InetSocketAddress(bindAddress.getHost(), bindAddress.getPort()));
        }

        return server;
    }

    private void setUnixSocket(UnixSocketConnector connector) throws IOException {
        // A socket file left over from an earlier run would make binding fail, so it is removed
        // first.
        Files.deleteIfExists(socketPath);
        connector.setUnixSocket(socketPath.toString());
    }

    private ServletContainer createJerseyContainer() {
        // packages(true, ...) scans the package and its subpackages for resources, and the
        // ContextResolver hands the injected ObjectMapper to Jersey for every type, so JSON
        // follows the application's mapper settings.
        final ResourceConfig resourceConfig = new ResourceConfig()
                .packages(true, "org.zennoren.cloud.forwarder.rest.resources")
                .registerClasses(AnyExceptionClassMapper.class, WebApplicationExceptionMapper.class)
                .register((ContextResolver<ObjectMapper>) type -> objectMapper);

        return new ServletContainer(resourceConfig);
    }

    private MetricsServlet createPrometheusServlet() {
        // register() adds the collector to the default registry, which the no-argument
        // MetricsServlet reads on each scrape; the collector must be unregistered before the same
        // metrics can be registered again.
        prometheusMetricsCollector = prometheusMetricsFactory.create().register();
        return new MetricsServlet();
    }

    private void unregisterPrometheusCollector() {
        // Null when startUp failed before the handler was built.
        if (prometheusMetricsCollector != null) {
            CollectorRegistry.defaultRegistry.unregister(prometheusMetricsCollector);
        }
    }

    @Override
    protected void shutDown() throws Exception {
        if (httpServer != null) {
            if (httpServer.isStarted()) {
                log.info("Shutting down HTTP listener at <{}>", getBindingInfo());
                httpServer.stop();
            }
            // destroy runs even if the server never started, releasing the resources held by the
            // server and its connector.
            httpServer.destroy();
        }
        // Runs whatever state the server is in, so a later start can register the collector again.
        unregisterPrometheusCollector();
    }
}
