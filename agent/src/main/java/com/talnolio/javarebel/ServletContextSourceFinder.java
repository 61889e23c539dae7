/*
 * Finds sources for a servlet context: it wraps the context in a ServletRequestContext, passes it
 * with the config to SourceLocator.locate, wraps the result in a SourceResult and logs it before
 * returning.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextSourceFinder implements ServletContextFinder {

    ServletContextSourceFinder(ResourceFinder scope, ServletConfig config) {
        finder = scope;
        this.config = config;
    }

    public SourceResult findSource(RebelServletContext context) {
        ServletRequestContext sources = new ServletRequestContext(context);
        SourceResult resolvedSources = new SourceResult(SourceLocator.locate(config, sources));
        RebelLog.log((new StringBuffer()).append("Found source for the servlet context: ").append(resolvedSources).toString());
        return resolvedSources;
    }

    private final ResourceFinder finder;
    private final ServletConfig config;
}
