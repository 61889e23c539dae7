/*
 * Resource contract whose include and exclude lists are read and replaced through paired
 * accessors.
 */
package org.zeroturnaround.javarebel.maven;

import java.util.List;

interface RebelResource {

    public List getIncludes();

    public void setIncludes(List includes);

    public List getExcludes();

    public void setExcludes(List excludes);

}
