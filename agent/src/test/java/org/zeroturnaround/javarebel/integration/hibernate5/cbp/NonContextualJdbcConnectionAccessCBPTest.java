/*
 * Defines Hibernate's NonContextualJdbcConnectionAccess in a private loader after running the
 * processor over it. The instance is built with a provider that hands out one proxy connection.
 * The test then casts the object to JrServiceUpdater and passes a second provider through
 * __update. The next obtainConnection must return the second provider's connection. Connections
 * are bare proxies compared by reference, so no database is involved.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.hibernate.BaseSessionEventListener;
import org.hibernate.JrServiceUpdater;
import org.hibernate.SessionEventListener;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.jdbc.connections.spi.JdbcConnectionAccess;
import org.junit.Test;

/**
 * Hibernate's non-contextual JDBC access, patched as HibernatePlugin registers it, takes its
 * connections from the provider of a rebuilt registry once it is handed over.
 */
public class NonContextualJdbcConnectionAccessCBPTest {

  private static final String TARGET = "org.hibernate.internal.NonContextualJdbcConnectionAccess";

  static class PatchingLoader extends ClassLoader {
    PatchingLoader() {
      super(NonContextualJdbcConnectionAccessCBPTest.class.getClassLoader());
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        // Only the target is patched and defined here. Hibernate's interfaces come from the
        // parent, so the test's casts to JdbcConnectionAccess and JrServiceUpdater match.
        if (c == null && TARGET.equals(name)) {
          try {
            InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole class file until read returns -1 before handing it to the processor.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            byte[] b = new NonContextualJdbcConnectionAccessCBP().process(this, name, out.toByteArray());
            c = defineClass(name, b, 0, b.length);
          } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        return c != null ? c : super.loadClass(name, resolve);
      }
    }
  }

  static Connection connection() {
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            // hashCode gives the identity hash and every other method null. assertSame compares
            // references and calls none of them.
            return "hashCode".equals(method.getName()) ? Integer.valueOf(System.identityHashCode(proxy)) : null;
          }
        });
  }

  static ConnectionProvider provider(final Connection connection) {
    // Always returns the given connection and does nothing on close. Unwrapping is refused.
    return new ConnectionProvider() {
      public Connection getConnection() {
        return connection;
      }

      public void closeConnection(Connection conn) {
      }

      public boolean supportsAggressiveRelease() {
        return false;
      }

      public boolean isUnwrappableAs(Class unwrapType) {
        return false;
      }

      public <T> T unwrap(Class<T> unwrapType) {
        return null;
      }
    };
  }

  @Test
  public void connectionsComeFromTheProviderHandedOver() throws Exception {
    Connection first = connection();
    Connection second = connection();
    Class<?> accessClass = new PatchingLoader().loadClass(TARGET);
    // Built with a listener that does nothing and the first provider, through the two-argument
    // constructor.
    JdbcConnectionAccess access = (JdbcConnectionAccess) accessClass
        .getConstructor(SessionEventListener.class, ConnectionProvider.class)
        .newInstance(new BaseSessionEventListener(), provider(first));

    // Before the update, the connection comes from the provider given at construction.
    assertSame(first, access.obtainConnection());
    ((JrServiceUpdater) access).__update(provider(second));
    // After __update, the same access object answers with the second provider's connection.
    assertSame(second, access.obtainConnection());
  }
}
