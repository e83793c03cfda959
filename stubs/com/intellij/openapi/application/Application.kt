// Stand-in for the host IDE's application (com.intellij.openapi.application): only what this plug-in and the example launcher call.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.components.ComponentManagerEx
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.swing.Swing
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** A starter that the host runs by its command id (registered as an appStarter in plugin.xml). */
interface ApplicationStarter {
  companion object {
    const val NOT_IN_EDT = 0
    const val ANY_MODALITY = 1
    const val NON_MODAL = 2
  }

  val requiredModality: Int get() = NON_MODAL

  val isHeadless: Boolean get() = true

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "${args.firstOrNull()} takes no command line from another launch")
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

class Application : ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** Completed when the application exits; the example launcher ends then. */
  val exited: CompletableJob = Job()

  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })

  /**
   * Ignores force and exitConfirmed, and never relaunches: it only prints and completes exited,
   * whereas the IDE may ask to confirm the exit and, on restart, starts itself again.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    println("Application exits" + if (restart) " to restart" else "")
    exited.complete()
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

/** The host's folders, each from a system property so that a run or a test can point it at a folder of its own. */
object PathManager {
  @JvmStatic
  fun getConfigDir(): Path =
    Path.of(System.getProperty("idea.config.path") ?: "${System.getProperty("user.home")}/.unattendedHost/config")

  @JvmStatic
  fun getHomePath(): String = Path.of(System.getProperty("idea.home.path") ?: "").toAbsolutePath().normalize().toString()
}

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object : CoroutineContext.Key<ModalityState> {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this

/** The Swing event thread, on which the host runs its UI. */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing
