// Plain stand-in for the host IDE's API: the listener of another build system's module import.
package com.jetbrains.cidr.cpp.external.system.service

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface ExternalModuleImportListener {
  fun onModulesImported(project: Project)

  companion object {
    val TOPIC = Topic(ExternalModuleImportListener::class.java)
  }
}
