// Stand-in for the host IDE's command line handling (com.intellij.ide): finds the starters that plugin.xml registers
// and hands them the command line of a second launch.
package com.intellij.ide

import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

/** Creates the starter that a META-INF/plugin.xml on the class path registers under [id], or null when none does. */
fun findStarter(id: String): ApplicationStarter? {
  val descriptors = ApplicationStarter::class.java.classLoader.getResources("META-INF/plugin.xml")
  for (url in descriptors) {
    val starters = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      .getElementsByTagName("appStarter")
    for (i in 0 until starters.length) {
      val starter = starters.item(i) as Element
      if (starter.getAttribute("id") == id) {
        return Class.forName(starter.getAttribute("implementation")).getDeclaredConstructor().newInstance() as ApplicationStarter
      }
    }
  }
  return null
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  /** Runs the starter that the first word names, or else opens the paths named. */
  @JvmStatic
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let { findStarter(it) }
    val result = if (starter != null) {
      // Any starter that the first word names runs here without a call to
      // canProcessExternalCommandLine, which the platform checks first.
      starter.processExternalCommandLine(args, currentDirectory)
    }
    else {
      val paths = args.map { Path.of(currentDirectory ?: "").resolve(it).toString() }
      withContext(Dispatchers.EDT) { IdeStarter().main(paths) }
      CliResult.OK
    }
    return CommandLineProcessorResult(CompletableDeferred(result))
  }
}
