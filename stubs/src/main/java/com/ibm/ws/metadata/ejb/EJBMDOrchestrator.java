// Stand-in for WebSphere's com.ibm.ws.metadata.ejb.EJBMDOrchestrator (the EJB metadata builder): only its
// presence, by which EJBContainerImplCBP (WebsphereUtil.hasEJBOrchestrator) patches the container.
package com.ibm.ws.metadata.ejb;

public class EJBMDOrchestrator {
}
