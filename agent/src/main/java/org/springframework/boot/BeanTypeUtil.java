/*
 * Static helpers that collect beans of a named type from a bean factory and drop built-in defaults
 * when a custom replacement is present. getMapOfTypes loads the class by name and maps each
 * matching bean name to its bean instance. removeDefaultsIfCustomPresent prunes such a map by
 * exact runtime class name. removeIllegal logs the endpoint collection, then, for each built-in
 * actuator endpoint type, removes endpoints of exactly that type when a subclass endpoint also
 * exists. Every removal changes the caller's collection or map in place.
 */
package org.springframework.boot;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.actuate.endpoint.AutoConfigurationReportEndpoint;
import org.springframework.boot.actuate.endpoint.BeansEndpoint;
import org.springframework.boot.actuate.endpoint.ConfigurationPropertiesReportEndpoint;
import org.springframework.boot.actuate.endpoint.DumpEndpoint;
import org.springframework.boot.actuate.endpoint.EnvironmentEndpoint;
import org.springframework.boot.actuate.endpoint.InfoEndpoint;
import org.springframework.boot.actuate.endpoint.MetricsEndpoint;
import org.springframework.boot.actuate.endpoint.RequestMappingEndpoint;
import org.springframework.boot.actuate.endpoint.ShutdownEndpoint;
import org.springframework.boot.actuate.endpoint.TraceEndpoint;
import org.springframework.boot.actuate.endpoint.mvc.MvcEndpoint;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class BeanTypeUtil {
	
	private static final Logger log = LoggerFactory.getLogger("Spring-Boot");

	/**
	 * Returns null both for a null factory and for a class name that cannot be loaded, but an
	 * empty map when the type resolves and no bean matches; with these flags Spring includes
	 * non-singleton beans without eagerly initialising factory beans.
	 */
	public static Map<String,Object> getMapOfTypes(ConfigurableListableBeanFactory factory, String type){
		if (factory == null) {
			return null;
		}
		Class<?> klass = null;
		try {
			klass = Class.forName(type);
		} catch (ClassNotFoundException e) {
			log.error(e);
			return null;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		for (String name : factory.getBeanNamesForType(klass, true, false)) {
			map.put(name, factory.getBean(name));
		}
		return map;
	}

	
	/**
	 * Nothing is removed unless the map holds at least two entries, so a lone default survives;
	 * values must be non-null. Example: with {a: Default, b: Custom}, only b remains.
	 */
	public static void removeDefaultsIfCustomPresent(Map<?,Object> map, String defaultType){
		if(map.size()>1){
			Iterator<Object> it = map.values().iterator();
			while(it.hasNext()){
				Object value = it.next();
				Class<?> c = value.getClass();
				if(defaultType.equals(c.getName())){
					it.remove();
				}
			}
		}
	}
	
	/**
	 * 1. If a class in the collection is assignable to the type, then true.
	 * 2. If annotation is searched within collection of classes.
	 */
	public static boolean containsType(Collection<Class<?>> collection, Class<?> type) {
		if (collection.isEmpty()) {
			return false;
		}
		for (Class<?> klass : collection) {
			if (type.isAssignableFrom(klass)) {
				return true;
			}
		}
		// Annotation matching runs only after no class in the collection was assignable to the
		// type.
		if (type.isAnnotation()) {
			Class<? extends Annotation> annotation = type.asSubclass(Annotation.class);
			for (Class<?> klass : collection) {
				if (klass.isAnnotationPresent(annotation)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Built-in endpoint types that removeIllegal checks in this order.
	 */
	private static final Class<?>[] defaultEndpoints = new Class[]{
		BeansEndpoint.class,
		EnvironmentEndpoint.class,
		InfoEndpoint.class,
		MetricsEndpoint.class,
		TraceEndpoint.class,
		DumpEndpoint.class,
		AutoConfigurationReportEndpoint.class,
		ShutdownEndpoint.class,
		ConfigurationPropertiesReportEndpoint.class,
		RequestMappingEndpoint.class
	};
	
	public static void removeIllegal(Collection<MvcEndpoint> collection) {
		// Logged before any removal, so the trace shows the full input.
		logEndpoints(collection);
		for(int i=0; i<defaultEndpoints.length; i++){
			removeIllegalDefaultVersion(collection, defaultEndpoints[i]);
		}
	}
	
	public static void logEndpoints(Collection<MvcEndpoint> collection) {
		StringBuilder endpoints = new StringBuilder("looking for custom endpoints: \n");
		for (MvcEndpoint endpoint : collection) {
			endpoints.append(MiscUtil.identityToString(endpoint)).append(" -> ").append(endpoint.getEndpointType()).append("\n");
		}
		log.trace(endpoints.toString());
	}
	
	private static void removeIllegalDefaultVersion(Collection<MvcEndpoint> collection, Class<?> endpointType){
		boolean custom = false;
		for (MvcEndpoint endpoint : collection) {
			Class<?> type = endpoint.getEndpointType();
			// Only a strict subtype counts as custom, and endpoints with a null type are skipped.
			// Example: with InfoEndpoint and MyInfo extends InfoEndpoint, custom becomes true.
			if (type != null && endpointType.isAssignableFrom(type) && !endpointType.equals(type)) {
				custom = true;
				break;
			}
		}
		if(custom){
			Iterator<MvcEndpoint> it = collection.iterator();
			while(it.hasNext()){
				MvcEndpoint endpoint = it.next();
				Class<?> type = endpoint.getEndpointType();
				// The exact-class match removes the InfoEndpoint entry and keeps MyInfo and any
				// other subclasses.
				if(endpointType.equals(type)){
					it.remove();
				}
			}
		}
	}
	
	
}
