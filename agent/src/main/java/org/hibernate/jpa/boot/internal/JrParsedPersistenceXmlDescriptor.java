package org.hibernate.jpa.boot.internal;

import java.net.URL;

/**
 * A parsed persistence unit that also knows its root URL before rebel.xml remapped it.
 */
public interface JrParsedPersistenceXmlDescriptor {
	void jrSetOriginalPersistenceUnitRootUrl(URL url);
}
