// Stand-in for the host IDE's launcher, the example's start: runs the starter registered for the first argument as
// the IDE does, then hands it each further line of standard input as the command line of a second launch.
package com.intellij.idea

import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select

@OptIn(DelicateCoroutinesApi::class)
fun main(args: Array<String>) = runBlocking {
  val id = args.firstOrNull() ?: error("Usage: <command id> [arguments]")
  val starter = findStarter(id) ?: error("No starter is registered under $id")
  val arguments = args.toList()
  starter.premain(arguments)
  launch { (starter as ModernApplicationStarter).start(arguments) }
  // A daemon thread reads the input, so that an exit does not wait for the next line; the run still ends after the start.
  val commands = GlobalScope.launch(Dispatchers.IO) {
    while (true) {
      val words = (readlnOrNull() ?: break).split(' ', '\t').filter { it.isNotEmpty() }
      if (words.isEmpty()) continue
      val result = starter.processExternalCommandLine(words, System.getProperty("user.dir"))
      println("Exit code ${result.exitCode}" + (result.message?.let { ": $it" } ?: ""))
    }
  }
  select {
    commands.onJoin {}
    application.exited.onJoin {}
  }
}
