/*
 * Run directly or through a second launch, this starter hands the second argument and itself to
 * ShowRequestedDialog, which calls back into invokeAction to run actions. A direct start discards
 * the returned CliResult.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the dialog that the second argument names. */
internal class ShowDialogStarter : ModernApplicationStarter() {

    override suspend fun start(args: List<String>) {
        ShowRequestedDialog(args.getOrNull(1), this)()
    }

    override fun canProcessExternalCommandLine() = true

    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
        ShowRequestedDialog(args.getOrNull(1), this)()

    /**
     * Switches to the EDT before looking up and running the action by its id.
     */
    suspend fun invokeAction(actionId: String) = withContext(Dispatchers.EDT) {
        ActionManager.getInstance().tryToExecute(actionId)
    }
}
