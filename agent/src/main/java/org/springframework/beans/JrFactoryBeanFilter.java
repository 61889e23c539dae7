/*
 * Answers whether a FactoryBean type is reloadable by its class name. It delegates to one
 * BeanReloadingFilter built at class initialization from a description, the
 * rebel.spring.ignore_factorybeans property name, a fixed list of class names and an empty second
 * list.
 */
package org.springframework.beans;

public class JrFactoryBeanFilter {

	private static final String REBEL_SPRING_FILTERED_FACTORY_TYPES = "rebel.spring.ignore_factorybeans";

	private static final BeanReloadingFilter FILTER = createFactoryBeanFilter();

	public static boolean isReloadable(String klass) {
		return FILTER.isReloadable(klass);
	}

	/**
	 * Compares by getName only, so classes with the same name from different class loaders get the
	 * same answer.
	 */
	public static boolean isReloadable(Class klass) {
		return FILTER.isReloadable(klass.getName());
	}

	private static BeanReloadingFilter createFactoryBeanFilter() {
		return BeanReloadingFilter.build("Filtered FactoryBean types",
				REBEL_SPRING_FILTERED_FACTORY_TYPES,
				new String[]{
						"org.springframework.cache.ehcache.EhCacheManagerFactoryBean",
						"org.springframework.batch.core.configuration.xml.JobParserJobFactoryBean",
						"org.springframework.batch.core.configuration.xml.SimpleFlowFactoryBean",
						"org.springframework.batch.core.configuration.xml.StepParserStepFactoryBean",
						"org.springframework.orm.hibernate3.LocalSessionFactoryBean",
						"org.springframework.orm.hibernate4.LocalSessionFactoryBean",
						"org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean",
						"org.eclipse.gemini.blueprint.service.exporter.support.OsgiServiceFactoryBean"
				},
				new String[]{
				}
		);
	}

}
