package org.zeroturnaround.javarebel.integration.spring.web;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Enumeration;

import org.springframework.web.context.request.RequestAttributes;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * A caching wrapper for the Faces Request Attributes. Since these attributes
 * are only valid during the request, we cache the most important variables.
 */
public class JrCacheableFacesRequestAttributes implements RequestAttributes {
  
  private static final Logger logger = LoggerFactory.getLogger("Spring");
  
  private final JrFacesRequestAttributes facesRequestAttributes;
  
  /**
   * Weak reference so this wrapper never keeps the session object reachable by itself. Once it is
   * collected, session-scope calls fall through to the wrapped attributes.
   */
  private final WeakReference<Object> httpSessionRef;
  
  private String sessionId;
  
  private Object sessionMutex;

  
  public JrCacheableFacesRequestAttributes(JrFacesRequestAttributes attributes) {
    this.facesRequestAttributes = attributes;
    this.httpSessionRef = new WeakReference<Object>(attributes.jrGetSession());
    
    try {
      // Read eagerly while the request is still active. On failure the field stays null and
      // getSessionMutex asks again later.
      this.sessionMutex = facesRequestAttributes.getSessionMutex();
    } catch (Exception e) {
      // Swallow as this might fail outside a request, which means we can't cache this value either way
      logger.warn("Requestion mutex failed with: " + e.getMessage(), e);
    }
  }

  @Override
  public Object getAttribute(String name, int scope) {
    // We try to cache all the session-related values
    if (scope != SCOPE_REQUEST) {
      // Any scope other than request goes straight to the captured session through reflection. If
      // the session is gone or invalidated, the wrapped attributes handle the call instead.
      Object httpSession = httpSessionRef.get();
      if (httpSession != null) {
        try {
          // HttpSession.getAttribute
          return ReflectionUtil.invokeByArgs(httpSession, "getAttribute", new Object[] { name });
        } catch (IllegalStateException e) {
          // Session has been invalidated
        }
      }
    }
    return facesRequestAttributes.getAttribute(name, scope);
  }

  @Override
  public void setAttribute(String name, Object value, int scope) {
    // We try to cache all the session-related values
    if (scope != SCOPE_REQUEST) {
      Object httpSession = httpSessionRef.get();
      if (httpSession != null) {
        try {
          // HttpSession.setAttribute
          ReflectionUtil.invokeByArgs(httpSession, "setAttribute", new Object[] { name, value });
          // Return here so the value is not written a second time through the wrapped attributes.
          return;
        } catch (IllegalStateException e) {
          // Session has been invalidated
        }
      }
    }
    
    // Reached for request scope, or when the session is unavailable.
    try {
      facesRequestAttributes.setAttribute(name, value, scope);
    } catch (UnsupportedOperationException e) {
      // Rebinding is not supported here, only log it
      logger.info("Setting attribute {} to {} failed with: {}", new Object[] { name, value, e.getMessage(), e });
    }
  }

  @Override
  public void removeAttribute(String name, int scope) {
    // We try to cache all the session-related values
    if (scope != SCOPE_REQUEST) {
      Object httpSession = httpSessionRef.get();
      if (httpSession != null) {
        try {
          // HttpSession.removeAttribute
          ReflectionUtil.invokeByArgs(httpSession, "removeAttribute", new Object[] { name });
          return;
        } catch (IllegalStateException e) {
          // Session has been invalidated
        }
      }
    }
    facesRequestAttributes.removeAttribute(name, scope);
  }

  @Override
  public String[] getAttributeNames(int scope) {
    // We try to cache all the session-related values
    if (scope != SCOPE_REQUEST) {
      Object httpSession = httpSessionRef.get();
      if (httpSession != null) {
        try {
          // HttpSession.getAttributeNames
          Enumeration<?> attrs = (Enumeration<?>) ReflectionUtil.invokeByArgs(httpSession, "getAttributeNames", new Object[0]);
          // toArray(new String[0]) requires every name in the enumeration to be a String.
          return Collections.list(attrs).toArray(new String[0]);
        } catch (IllegalStateException e) {
          // Session has been invalidated
        }
      }
    }
    return facesRequestAttributes.getAttributeNames(scope);
  }

  @Override
  public void registerDestructionCallback(String name, Runnable callback, int scope) {
    facesRequestAttributes.registerDestructionCallback(name, callback, scope);
  }

  @Override
  public Object resolveReference(String key) {
    // Delegates without caching, so the result depends on the live request.
    logger.warn("Trying to resolve references on cacheable Faces Request Attributes. This might not be cache safe.");
    return facesRequestAttributes.resolveReference(key);
  }

  @Override
  public String getSessionId() {
    // Cached after the first lookup
    if (sessionId == null) {
      // A null session id is not cached, so each call asks again until a non-null id appears.
      sessionId = facesRequestAttributes.getSessionId();
    }
    return sessionId;
  }

  @Override
  public Object getSessionMutex() {
    // This seems to be constant during a "session", although we can't really be sure.
    if (sessionMutex == null) {
      // A null mutex, including one left by the failed constructor lookup, is looked up again on
      // every call.
      sessionMutex = facesRequestAttributes.getSessionMutex();
    }
    return sessionMutex;
  }

}
