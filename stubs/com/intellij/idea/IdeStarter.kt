// Stand-in for the host IDE's own starter: it opens the projects named, which here means saying so on the console.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationStarter
import java.nio.file.Path

class IdeStarter : ApplicationStarter {
  override fun main(args: List<String>) {
    args.forEach { println("Opening project " + Path.of(it).toAbsolutePath().normalize()) }
  }
}
