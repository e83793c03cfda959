/*
 * Writes the IDE home to the log, resolves every symbolic link in it, and also logs the real path
 * when that path differs from the home.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path

internal object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  /** Logs the IDE home, and the install path behind it when the home is reached through a link. */
  fun checkPath() {
    val home = Path.of(PathManager.getHomePath())
    logger.info("IDE home: $home")
    // toRealPath throws an IOException when the home path does not exist.
    val installPath = home.toRealPath()
    if (installPath != home) {
      logger.info("IDE home links to the install path $installPath")
    }
  }
}
