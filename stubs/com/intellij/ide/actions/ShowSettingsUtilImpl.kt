// Stand-in for the host IDE's settings groups.
package com.intellij.ide.actions

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  private class Group(override val displayName: String) : Configurable

  /**
   * Gives fixed groups with only names, unlike the IDE's groups, which hold its registered
   * settings pages.
   */
  @JvmStatic
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<Configurable> =
    listOfNotNull("IDE settings".takeIf { withIdeSettings }, "${project.name} settings").map(::Group).toTypedArray()
}
