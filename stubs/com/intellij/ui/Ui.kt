// Stand-in for the host IDE's UI settings (com.intellij.ui): the choice of the new UI and the icons.
package com.intellij.ui

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.overridden ?: NewUiValue.stored()
}

object NewUiValue {
  /** The file in the config folder where the host keeps the UI choice. */
  const val FILE_NAME = "newUi.value"

  /** The choice that holds for this run only. */
  @Volatile
  var overridden: Boolean? = null

  private fun file(): Path = PathManager.getConfigDir().resolve(FILE_NAME)

  internal fun stored(): Boolean = Files.exists(file()) && Files.readString(file()).trim().toBoolean()

  @JvmStatic
  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    overridden = value
  }

  /** Writes the choice of this run to the config folder, for later runs. */
  @JvmStatic
  fun storeOverriddenNewUiValue() {
    val value = overridden ?: return
    Files.createDirectories(file().parent)
    Files.writeString(file(), value.toString())
  }
}

object IconManager {
  /** The host loads its icons here; this stand-in draws none. */
  @JvmStatic
  fun activate(loader: Any?) {}
}
