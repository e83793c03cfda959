// Stand-in for the host IDE's settings dialogs: prints on the console which dialog the IDE would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ShowSettingsUtil private constructor() {
  companion object {
    private val instance = ShowSettingsUtil()

    @JvmStatic
    fun getInstance(): ShowSettingsUtil = instance
  }

  /**
   * Always true here; the IDE returns false when the dialog is cancelled.
   */
  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    println("Showing the ${configurable.displayName} dialog for ${project.name}")
    return true
  }

  fun showSettingsDialog(project: Project, vararg groups: Configurable) {
    println("Showing the Settings dialog for ${project.name}: " + groups.joinToString { it.displayName })
  }
}
