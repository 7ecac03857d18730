/*
 * Adapts the Java test utilities to Groovy, converting between the Groovy Vertx and Buffer
 * wrappers and their Java counterparts.
 */
package org.vertx.groovy.framework

import org.vertx.groovy.core.Vertx
import org.vertx.groovy.core.buffer.Buffer
import org.vertx.java.core.Handler

class TestUtils extends org.vertx.java.testframework.TestUtils {

  TestUtils(Vertx vertx) {
    // The Java parent needs the underlying Java Vertx, not the Groovy wrapper.
    super(vertx.toJavaVertx())
  }

  // Coerces the given handler (e.g. a closure) to a Handler before registering it
  def register(testName, handler) {
    super.register(testName, handler as Handler)
  }

  static Buffer generateRandomBuffer(int length) {
    return new Buffer(org.vertx.java.testframework.TestUtils.generateRandomBuffer(length, false, 0 as byte))
  }
}
