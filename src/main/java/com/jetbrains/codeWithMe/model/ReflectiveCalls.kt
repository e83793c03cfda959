/*
 * Turns a pair of longs into a java.lang.System method, either the one-argument getProperty or the
 * two-argument setProperty, by comparing the pair with two fixed pairs.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Resolves the static methods that the unattended host calls by id. */
object ReflectiveCalls {
  private val READ_SETTING = -6791617339796770311L to 97922297996120L
  private val SET_SYSTEM_PROPERTY = -1352300093846118402L to 80303063820288L

  fun packArgs(vararg args: Any?): Array<out Any?> = args

  /**
   * The id and the key must both match one pair, and any other pair throws.
   */
  fun resolveMethod(id: Long, key: Long): Method = when (id to key) {
    READ_SETTING -> System::class.java.getMethod("getProperty", String::class.java)
    SET_SYSTEM_PROPERTY -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("No method is known under id $id")
  }
}
