/*
 * Run directly or handed a second launch's command line, this starter resolves the second argument
 * against the current directory and creates that folder. It then places a link inside the folder,
 * named after the IDE home's last path element, that points to the home. start prints the
 * resulting message and then exits the application.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import java.nio.file.Path

/** Creates the distribution folder that the second argument names and links the IDE home into it. */
internal class LinkToDistStarter : ModernApplicationStarter() {

    override suspend fun start(args: List<String>) {
        println(processExternalCommandLine(args, null).message)
        ExitApplication().invoke()
    }

    override fun canProcessExternalCommandLine() = true

    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val folder = args.getOrNull(1) ?: return CliResult(1, "Usage: ${args.firstOrNull()} <distribution folder>")
        // A null current directory resolves against an empty path, so the folder stays relative to
        // the process's working directory.
        val dist = CreateDistFolder(Path.of(currentDirectory ?: "").resolve(folder))()
        val ideHome = Path.of(PathManager.getHomePath())
        val link = LinkIdeHome(dist.resolve(ideHome.fileName.toString()), ideHome)()
        return CliResult(0, "Linked $link to $ideHome")
    }
}
