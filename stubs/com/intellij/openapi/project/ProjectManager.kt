// Stand-in for the host IDE's project manager: only the default project, which the settings dialogs edit.
package com.intellij.openapi.project

class Project(val name: String)

class ProjectManager {
  private val defaultProject = Project("Default project")

  fun getDefaultProject(): Project = defaultProject
}
