/*
 * Decides whether a type name may be reloaded by checking it against a set of excluded exact type
 * names and a list of excluded package prefixes. Instances are made only through build, which
 * merges built-in lists with a comma-separated configuration property and logs the result.
 */
package org.springframework.beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BeanReloadingFilter {
	private final Set<String> filteredTypes;
	private final String[] filteredPackages;

	private BeanReloadingFilter( Set filteredTypes, String[] filteredPackages ) {
		this.filteredTypes = filteredTypes;
		this.filteredPackages = filteredPackages;
	}

	/**
	 * A null type counts as reloadable; otherwise a type is excluded when it matches an exact name
	 * or starts with any filtered prefix.
	 */
	public boolean isReloadable( String type ) {
		return type == null || !( filteredTypes.contains( type ) || isFilteredPackage( type ) );
	}

	private boolean isFilteredPackage( String type ) {
		for ( int i = 0; i < filteredPackages.length; i++ ) {
			// Plain prefix match, so a filtered "com.foo" also excludes "com.foobar.X".
			if ( type.startsWith( filteredPackages[ i ] ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the comma-separated property value to the built-in types. Entries are trimmed.
	 * Packages pass through a set, so duplicates collapse.
	 */
	public static BeanReloadingFilter build( String type, String property, String[] inFilteredTypes, String[] inFilteredPackages ) {
		Set filteredTypes = new HashSet( Arrays.asList( inFilteredTypes ) );
		Set filteredPackages = new HashSet( Arrays.asList( inFilteredPackages ) );
		String propVal = ConfigurationFactory.getInstance().getProperty( property );
		if ( propVal != null ) {
			filteredTypes.addAll( Arrays.asList( propVal.trim().split( "\\s*,\\s*" ) ) );
		}
		LoggerFactory.getLogger( "Spring" ).info( type + " types=" + filteredTypes + ", packages=" + filteredPackages );

		// The property only extends types, never packages; the array order follows the set's
		// iteration order, which is harmless since any single match excludes.
		String[] filteredPackagesStr = (String[]) filteredPackages.toArray( new String[ filteredPackages.size() ] );
		return new BeanReloadingFilter( filteredTypes, filteredPackagesStr );
	}
}
