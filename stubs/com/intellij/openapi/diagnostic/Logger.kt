// Stand-in for the host IDE's logger: writes each entry to standard error, as the IDE writes its log.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }

  fun info(message: String) = System.err.println("INFO - $category - $message")
}
