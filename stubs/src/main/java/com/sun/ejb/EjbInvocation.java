// Stand-in for GlassFish's com.sun.ejb.EjbInvocation: the invoked method, the bean instance and the arguments.
package com.sun.ejb;

import java.lang.reflect.Method;

public class EjbInvocation {
  public Method method;
  public Object ejb;
  public Object[] methodParams;
}
