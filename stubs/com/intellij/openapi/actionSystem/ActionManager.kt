// Stand-in for the host IDE's action manager: reports on the console the action that it runs.
package com.intellij.openapi.actionSystem

class ActionManager private constructor() {
  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }

  fun tryToExecute(actionId: String) = println("Running action $actionId")
}
