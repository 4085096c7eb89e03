/*
 * Runs when a project opens and calls start on its CCppPropertiesService, fetched with
 * serviceAsync so this suspending activity need not block.
 */
package com.intellij.clion.openfolder.workspace

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Starts CCppPropertiesService once the project is open.
 */
class CCppPropertiesStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    project.serviceAsync<CCppPropertiesService>().start()
  }
}
