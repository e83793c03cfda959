// Stand-in for the host IDE's message dialogs: prints on the console what the dialog would show.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) = println("[$title] $message")
}
