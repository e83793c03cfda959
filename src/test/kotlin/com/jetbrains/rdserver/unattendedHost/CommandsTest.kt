/*
 * Drives the unattendedHost starter's processExternalCommandLine with showDialog and linkToDist
 * lines, captures what the stubs print, and checks both the CliResult and the output. Each test
 * gets a fresh temporary current directory, and the IDE home property set by the link test is
 * cleared after every test.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.findStarter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Commands of a second launch, handed to the running host as the example launcher hands it a line. */
class CommandsTest {
  @TempDir
  lateinit var currentDirectory: Path

  @AfterEach
  fun clearHome() {
    System.clearProperty("idea.home.path")
  }

  private fun command(vararg words: String): Pair<CliResult, String> {
    lateinit var result: CliResult
    val output = captureOutput {
      // findStarter reads the plug-in descriptors, and the !! fails when no unattendedHost starter
      // is registered. The line always begins with unattendedHost, since the first word is the
      // starter id and the command word comes second.
      result = findStarter("unattendedHost")!!.processExternalCommandLine(listOf("unattendedHost", *words), currentDirectory.toString())
    }
    return result to output
  }

  @Test
  fun `known dialog names open their dialogs`() {
    val shown = mapOf(
      "settings" to "Showing the Settings dialog",
      "plugins" to "Showing the Plugins dialog",
      "info" to "Running action About",
      "hints" to "Running action ShowTips",
      "whatsnew" to "Running action WhatsNewAction",
    )
    for ((name, dialog) in shown) {
      val (result, output) = command("showDialog", name)
      assertEquals(CliResult.OK, result, name)
      assertTrue(output.contains(dialog), output)
    }
  }

  @Test
  fun `an unknown or missing dialog name shows the error`() {
    val (unknown, output) = command("showDialog", "nope")
    // The requested name appears in both the returned message and the printed error.
    assertEquals(CliResult(1, "Unknown dialog: nope"), unknown)
    assertTrue(output.contains("[Error] Unknown dialog: nope"), output)
    assertEquals(CliResult(1, "Unknown dialog: (none)"), command("showDialog").first)
  }

  @Test
  fun `link command creates the folder and links the ide home into it`() {
    val home = Files.createDirectory(currentDirectory.resolve("ide-home"))
    System.setProperty("idea.home.path", home.toString())

    val (result, _) = command("linkToDist", "dist/new")

    assertEquals(0, result.exitCode, result.message)
    // The link sits inside the new folder under the home's last path element, here ide-home.
    val link = currentDirectory.resolve("dist/new/ide-home")
    assertTrue(Files.isSymbolicLink(link))
    assertEquals(home.toRealPath(), link.toRealPath())
    assertEquals(1, command("linkToDist").first.exitCode)
  }
}
