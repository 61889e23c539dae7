package org.zeroturnaround.javarebel.spring.handlermethod;

import java.util.Map;

/**
 * A handler method mapping whose mappings can be read and built again for one handler class.
 */
public interface JrAbstractHandlerMethodMapping {

  void jrRescanMappingInfos(Object clazz);

  Map jrGetHandlerMappings();

  boolean jrIsController(Class clazz);
}
