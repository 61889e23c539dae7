// Stand-in for WebSphere's launcher com.ibm.wsspi.bootstrap.WSPreLauncher: only its presence on the class path,
// by which WebspherePlugin.checkDependencies recognizes a WebSphere server.
package com.ibm.wsspi.bootstrap;

public class WSPreLauncher {
}
