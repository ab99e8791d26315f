package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.IDocumentConverterLongTermInformation;

import java.lang.reflect.Method;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;

/**
 * Publishes every numeric attribute of the information MBean as a Micrometer gauge in the global
 * registry; a gauge reads the MBean each time it is polled.
 */
public class DocumentConverterMetrics {

    public static final String METRICS_PREFIX = "documentconverter.";

    public DocumentConverterMetrics(@NonNull DocumentConverterInformation mBean) {
        m_mBean = mBean;
    }

    /**
     * Registers a gauge named METRICS_PREFIX + attribute name for each numeric getter.
     */
    public void registerMetrics() {
        // getMethods also returns the getters the interface inherits.
        for (final Method curMethod : IDocumentConverterLongTermInformation.class.getMethods()) {
            final Class<?> returnType = curMethod.getReturnType();
            if (curMethod.getName().startsWith("get") && (0 == curMethod.getParameterCount()) &&
                ((long.class == returnType) || (int.class == returnType) || (double.class == returnType))) {
                // Example: getJobCount becomes the gauge "documentconverter.JobCount".
                Gauge.builder(METRICS_PREFIX + curMethod.getName().substring(3), m_mBean, mBean -> {
                    try {
                        return ((Number) curMethod.invoke(mBean)).doubleValue();
                    } catch (Exception e) {
                        // A failing getter reports NaN instead of throwing into the registry's
                        // poll.
                        return Double.NaN;
                    }
                }).register(Metrics.globalRegistry);
            }
        }
    }

    private final DocumentConverterInformation m_mBean;
}
