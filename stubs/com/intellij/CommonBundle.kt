// Stand-in for the host IDE's common messages: the few that this plug-in asks for.
package com.intellij

object CommonBundle {
  /**
   * Only title.error is defined here, while the platform bundle holds many more keys.
   */
  private val messages = mapOf("title.error" to "Error")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = messages[key] ?: key
}
