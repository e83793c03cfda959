// Stand-in for the host IDE's utilities (com.intellij.util): the application and the restarter.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

object Restarter {
  @Volatile
  private var mainAppArgs: List<String> = emptyList()

  /** Keeps the command line that a restart of the IDE runs again. */
  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args.toList()
  }

  @JvmStatic
  fun getMainAppArgs(): List<String> = mainAppArgs
}
