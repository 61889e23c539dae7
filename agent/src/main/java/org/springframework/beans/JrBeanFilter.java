/*
 * Holds a set of type names, seeded from a default list and extended by a comma-separated
 * configuration property, and answers whether a class or name is in it.
 */
package org.springframework.beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrBeanFilter
{
    public static final Logger logger = LoggerFactory.getLogger("Spring");
    public final Set filteredTypes;
  

    private void parseVal(String val)
    {
        if (val == null)
        {
            return;
        }

        // Entries are trimmed, so "a, b" stores "a" and "b".
        if (val.indexOf(',') != -1)
        {
            String[] spl = val.trim().split("\\s*,\\s*");
            filteredTypes.addAll(Arrays.asList(spl));
        }
        else
        {
            // A value with no comma is stored as given, without trimming.
            filteredTypes.add(val);
        }
    }

    protected JrBeanFilter(String desc, String propName, String[] defaultFilter)
    {
        // The property only adds to the defaults, so an unset property leaves just these.
        filteredTypes = new HashSet(Arrays.asList(defaultFilter));
        String val = ConfigurationFactory.getInstance().getProperty(propName);
        parseVal(val);
        
        logger.debug(desc + ": {}", filteredTypes);
    }

    public boolean isFiltered(String bean)
    {
        return filteredTypes.contains(bean);
    }

    public boolean isFiltered(Class bean)
    {
        // Compares the binary name, so a nested class must be listed as Outer$Inner.
        return isFiltered(bean.getName());
    }  
}
