/*
 * Wraps a Faces-backed RequestAttributes so it can be kept and used after it is created. The HTTP
 * session, its id and its mutex are captured once, in the constructor. Calls for any scope other
 * than request go straight to the captured HttpSession. If that session has been collected, was
 * never there, or throws IllegalStateException because it was invalidated, the call falls through
 * to the wrapped object instead. Request-scope calls and destruction callbacks always go to the
 * wrapped object.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.lang.ref.WeakReference;
import java.util.Collections;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrCacheableFacesRequestAttributes implements RequestAttributes {

  private static final Logger logger = LoggerFactory.getLogger("Spring");

  private final JrFacesRequestAttributes facesRequestAttributes;
  /**
   * Held weakly so this wrapper does not keep the session alive. get() yields null once the
   * session is collected, or from the start when jrGetSession returned null.
   */
  private final WeakReference<HttpSession> httpSessionRef;
  private final String sessionId;
  private final Object sessionMutex;

  public JrCacheableFacesRequestAttributes(JrFacesRequestAttributes requestAttributes) {
    this.facesRequestAttributes = requestAttributes;
    this.httpSessionRef = new WeakReference<HttpSession>(requestAttributes.jrGetSession());
    // The id and mutex are snapshots taken here. getSessionId and getSessionMutex return them
    // unchanged, even if the wrapped object's session changes later.
    this.sessionId = requestAttributes.getSessionId();
    this.sessionMutex = requestAttributes.getSessionMutex();
  }

  public Object getAttribute(String name, int scope) {
    // Every non-request scope, session and global session alike, is served from the one captured
    // HttpSession.
    if (scope != SCOPE_REQUEST) {
      HttpSession session = httpSessionRef.get();
      if (session != null) {
        try {
          return session.getAttribute(name);
        } catch (IllegalStateException ex) {
          // Session invalidated - fall back to getAttribute below
        }
      }
    }
    return facesRequestAttributes.getAttribute(name, scope);
  }

  public void setAttribute(String name, Object value, int scope) {
    if (scope != SCOPE_REQUEST) {
      HttpSession session = httpSessionRef.get();
      if (session != null) {
        try {
          session.setAttribute(name, value);
          return;
        } catch (IllegalStateException ex) {
          // Session invalidated - fall back to setAttribute below
        }
      }
    }
    facesRequestAttributes.setAttribute(name, value, scope);
  }

  public void removeAttribute(String name, int scope) {
    if (scope != SCOPE_REQUEST) {
      HttpSession session = httpSessionRef.get();
      if (session != null) {
        try {
          session.removeAttribute(name);
          return;
        } catch (IllegalStateException ex) {
          // Session invalidated - fall back to removeAttribute below
        }
      }
    }
    facesRequestAttributes.removeAttribute(name, scope);
  }

  public String[] getAttributeNames(int scope) {
    if (scope != SCOPE_REQUEST) {
      HttpSession session = httpSessionRef.get();
      if (session != null) {
        try {
          // Copies the session's name enumeration into an array, so an empty session yields a
          // zero-length array.
          return Collections.list(session.getAttributeNames()).toArray(new String[0]);
          }
        catch (IllegalStateException ex) {
          // Session invalidated - fall back to getAttributeNames below
        }
      }
    }
    return facesRequestAttributes.getAttributeNames(scope);
  }

  public void registerDestructionCallback(String name, Runnable callback, int scope) {
    facesRequestAttributes.registerDestructionCallback(name, callback, scope);
  }

  public Object resolveReference(String key) {
    logger.warn("Trying to resolve references on cacheable Faces Request Attributes. This might not be cache safe.");
    return facesRequestAttributes.resolveReference(key);
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public Object getSessionMutex() {
    return this.sessionMutex;
  }

}
