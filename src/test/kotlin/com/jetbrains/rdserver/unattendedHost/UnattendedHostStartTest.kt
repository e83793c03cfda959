/*
 * Starts the unattendedHost starter in-process through premain and start and checks the results.
 * It covers the socket the host listens on and the join link it prints, the arguments kept for a
 * restart, the new UI choice stored in the config folder, and the system properties the host sets
 * to tweak an unattended IDE. Each start gets its own config folder and a reset new UI state.
 * Every property the tests touch is cleared after each test, since system properties outlive a
 * test. It also covers toBooleanWithNumerics and the failure of an unknown reflective call.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

class UnattendedHostStartTest {
  private val uiOverride = "newUi.override.unattended"
  /**
   * These are the three properties the host sets when tweaks apply, in the order applied() reports
   * them.
   */
  private val tweaks = listOf("idea.trust.all.projects", "ide.show.tips.on.startup.default.value", "ide.no.platform.update")
  /**
   * Everything cleared after each test: the tweaks, plus the switches that steer them and the
   * config path.
   */
  private val settings = tweaks + listOf(uiOverride, UnattendedModeManagerImpl.TRUST_ALL_PROJECTS_PROPERTY,
                                         UnattendedHostRemoteControlHandler.CONTROL_FLAG_PROPERTY, "idea.config.path")

  @TempDir
  lateinit var temp: Path

  @AfterEach
  fun clearSettings() = settings.forEach { System.clearProperty(it) }

  /** Starts the host as the IDE does, with a config folder of its own. */
  private fun startHost(vararg args: String, configDir: Path = Files.createTempDirectory(temp, "config")): String {
    System.setProperty("idea.config.path", configDir.toString())
    // Resets what a previous start left in static fields, so each start decides the UI afresh.
    NewUiValue.overridden = null
    UnattendedStarterUtil.needsToStoreNewUiInStart = false
    val arguments = listOf("unattendedHost", *args)
    val starter = findStarter("unattendedHost") as ModernApplicationStarter
    return captureOutput {
      // premain runs before start, in the order the IDE calls them.
      starter.premain(arguments)
      starter.start(arguments)
    }
  }

  @Test
  fun `host listens where asked, prints the join link, keeps its options for a restart and opens the project`() {
    // Opening and closing a socket on port 0 finds a free port to hand to the host.
    val port = ServerSocket(0).use { it.localPort }
    val project = Files.createDirectory(temp.resolve("project"))

    val output = startHost("-l", "127.0.0.1", "-p", "$port", project.toString())

    // Connecting proves the host is listening, and it throws if nothing accepts.
    Socket("127.0.0.1", port).close()
    assertTrue(output.contains("Join link: tcp://127.0.0.1:$port"), output)
    // The project path is left out of the restart arguments, while -l and -p are kept.
    assertEquals(listOf("unattendedHost", "-l", "127.0.0.1", "-p", "$port"), Restarter.getMainAppArgs())
    assertTrue(output.contains("Opening project $project"), output)
  }

  @Test
  fun `without a port the host listens on the free port that the link names`() {
    val output = startHost("--listen", "127.0.0.1")

    // The port comes from the printed link, since the system chose it.
    val port = Regex("tcp://127\\.0\\.0\\.1:(\\d+)").find(output)!!.groupValues[1].toInt()
    Socket("127.0.0.1", port).close()
    // --listen is kept in its short form, -l.
    assertEquals(listOf("unattendedHost", "-l", "127.0.0.1"), Restarter.getMainAppArgs())
  }

  @Test
  fun `ui choice`() {
    fun choose(override: String?, stored: String?): Pair<Boolean, String?> {
      val configDir = Files.createTempDirectory(temp, "config")
      val file = configDir.resolve(NewUiValue.FILE_NAME)
      stored?.let { Files.writeString(file, it) }
      if (override != null) System.setProperty(uiOverride, override) else System.clearProperty(uiOverride)
      startHost(configDir = configDir)
      // Reports whether the new UI is on and what the config file holds, or null when no file was
      // written.
      return ExperimentalUI.isNewUI() to if (Files.exists(file)) Files.readString(file) else null
    }

    assertEquals(true to "true", choose(override = null, stored = null), "a fresh config turns the new UI on and stores it")
    assertEquals(false to null, choose(override = "0", stored = null), "an override of 0 keeps it off")
    assertEquals(false to "false", choose(override = null, stored = "false"), "a stored choice is left alone")
  }

  @Test
  fun `tweaks for an unattended ide`() {
    fun applied(): List<String?> {
      tweaks.forEach { System.clearProperty(it) }
      startHost()
      return tweaks.map { System.getProperty(it) }
    }

    // Without any switch, all three tweaks are set.
    assertEquals(listOf("true", "false", "true"), applied())
    System.setProperty(UnattendedModeManagerImpl.TRUST_ALL_PROJECTS_PROPERTY, "false")
    assertEquals(listOf(null, "false", "true"), applied(), "no trust when trust is turned off")
    // Any value that parses to true, here 1, leaves every tweak unset.
    System.setProperty(UnattendedHostRemoteControlHandler.CONTROL_FLAG_PROPERTY, "1")
    assertEquals(listOf(null, null, null), applied(), "none when the launcher has configured the IDE")
  }

  @Test
  fun `booleans with numerics`() {
    assertEquals(true, UnattendedModeManagerImpl.toBooleanWithNumerics("TRUE"))
    assertEquals(false, UnattendedModeManagerImpl.toBooleanWithNumerics("False"))
    assertEquals(false, UnattendedModeManagerImpl.toBooleanWithNumerics("0"))
    assertEquals(true, UnattendedModeManagerImpl.toBooleanWithNumerics("-3"))
    assertNull(UnattendedModeManagerImpl.toBooleanWithNumerics("yes"))
    assertNull(UnattendedModeManagerImpl.toBooleanWithNumerics(""))
    assertNull(UnattendedModeManagerImpl.toBooleanWithNumerics(null))
  }

  @Test
  fun `an unknown reflective call fails`() {
    // Neither number matches a known pair.
    assertThrows(NoSuchMethodException::class.java) { ReflectiveCalls.resolveMethod(1L, 2L) }
  }
}
