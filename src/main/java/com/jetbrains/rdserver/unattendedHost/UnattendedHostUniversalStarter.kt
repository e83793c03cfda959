/*
 * Runs the IDE as an unattended host by wrapping another application starter. Each phase first
 * runs the matching UnattendedStarterUtil step, then passes a cleaned argument list to a delegate
 * starter chosen by its first entry. premain and start each pick the delegate anew, and external
 * command lines get the same cleaning before reaching CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.ports.PortDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {

    /**
     * Passed to UnattendedStarterUtil.start; subclasses may override it.
     */
    open val defaultPort: Port = PortDefaults.DEFAULT

    // Drops the command name and strips the remote development options.
    private fun getCleanedArguments(args: List<String>): List<String> = UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

    /**
     * Falls back to IdeStarter when the cleaned list is empty or findStarter finds nothing for its
     * first entry, so a command name followed only by remote options yields IdeStarter.
     */
    private fun getDelegateStarter(args: List<String>): ApplicationStarter = args.getOrNull(0)?.let { findStarter(it) } ?: IdeStarter()

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        val cleanedArguments = getCleanedArguments(args)
        getDelegateStarter(cleanedArguments).premain(cleanedArguments)
    }

    open suspend fun beforeDelegatingInStart(args: List<String>) {}

    override suspend fun start(args: List<String>) {
        // Drops only the command name, so the remote development options are still present here.
        UnattendedStarterUtil.start(defaultPort, args.drop(1))
        val cleanedArguments = getCleanedArguments(args)
        beforeDelegatingInStart(cleanedArguments)
        val delegate = getDelegateStarter(cleanedArguments)
        // Modern starters are suspended on directly; others run main on a context chosen by their
        // requiredModality.
        when (delegate) {
            is ModernApplicationStarter -> delegate.start(cleanedArguments)
            else -> withContext(
                when (delegate.requiredModality) {
                    ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
                    ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
                    else -> Dispatchers.EDT
                }
            ) { delegate.main(cleanedArguments) }
        }
    }

    override val isHeadless: Boolean = false

    override fun canProcessExternalCommandLine() = true

    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val cleanedArguments = getCleanedArguments(args)
        return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
    }

}
