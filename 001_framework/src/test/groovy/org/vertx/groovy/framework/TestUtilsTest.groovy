/*
 * Tests TestUtils: a closure registered under a name runs only once startTest is called with that
 * name, unregisterAll keeps a later start from running it, and generateRandomBuffer returns a
 * buffer of the requested length, even zero.
 */
package org.vertx.groovy.framework

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.Test
import org.vertx.groovy.core.Vertx
import org.vertx.groovy.core.buffer.Buffer

class TestUtilsTest {

  @Test
  void registeredClosureRunsOnlyWhenItsTestIsStarted() {
    def vertx = Vertx.newVertx()
    def tu = new TestUtils(vertx)
    def ran = new ArrayBlockingQueue<String>(10)
    tu.register('testOne') { ran.add('testOne') }
    tu.register('testTwo') { ran.add('testTwo') }
    tu.startTest('testOne')
    assert ran.poll(10, TimeUnit.SECONDS) == 'testOne'
    // A short empty wait shows that starting testOne did not also run testTwo's closure.
    assert ran.poll(200, TimeUnit.MILLISECONDS) == null
    tu.unregisterAll()
    tu.startTest('testTwo')
    assert ran.poll(200, TimeUnit.MILLISECONDS) == null
    vertx.toJavaVertx().stop()
  }

  @Test
  void generateRandomBufferGivesAGroovyBufferOfTheLengthAsked() {
    Buffer buffer = TestUtils.generateRandomBuffer(100)
    assert buffer.length() == 100
    assert TestUtils.generateRandomBuffer(0).length() == 0
  }
}
