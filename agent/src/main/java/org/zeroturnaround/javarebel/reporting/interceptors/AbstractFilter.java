package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.MetricsFilter;

/**
 * Base of the message filters in this package.
 */
public abstract class AbstractFilter extends MetricsFilter {
}
