/*
 * Reads one system property through toBooleanWithNumerics; needsTweaks stays true unless the value
 * parses to true, so a missing, 0 or unparsable value still asks for tweaks.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

internal object UnattendedHostRemoteControlHandler {
  /** Set by whatever launches the host when it has configured the IDE itself. */
  const val CONTROL_FLAG_PROPERTY = "unattendedHost.configuredByLauncher"

  fun isControlFlagSet(): Boolean = UnattendedModeManagerImpl.toBooleanWithNumerics(System.getProperty(CONTROL_FLAG_PROPERTY)) == true

  fun needsTweaks(): Boolean = !isControlFlagSet()
}
