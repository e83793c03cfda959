/*
 * Swaps System.out for an autoflushing buffer around a blocking coroutine run, and restores the
 * previous stream in finally even when the block throws.
 */
package com.jetbrains.rdserver.unattendedHost

import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Runs [block] and answers what it printed to standard output, where the host stand-ins show their dialogs. */
internal fun captureOutput(block: suspend () -> Unit): String {
  val buffer = ByteArrayOutputStream()
  val console = System.out
  System.setOut(PrintStream(buffer, true))
  try {
    runBlocking { block() }
  }
  finally {
    System.setOut(console)
  }
  return buffer.toString()
}
