package org.zennoren.cloud.forwarder.prometheus;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;

import io.prometheus.client.dropwizard.DropwizardExports;

import javax.inject.Inject;

/**
 * Creates Prometheus collectors that export the metrics of a Dropwizard registry which the filter
 * lets through.
 */
public class FilteredPrometheusDropwizardMetricsFactory {

    private final MetricRegistry metricRegistry;
    private final MetricFilter metricFilter;

    @Inject
    public FilteredPrometheusDropwizardMetricsFactory(MetricRegistry metricRegistry, MetricFilter metricFilter) {
        this.metricRegistry = metricRegistry;
        this.metricFilter = metricFilter;
    }

    public DropwizardExports create() {
        return new DropwizardExports(metricRegistry, metricFilter);
    }
}
