// Plain stand-in for the host IDE's API: the initialized workspaces of other build systems, a list the host fills.
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

abstract class CidrWorkspace {
  class Initialized : CopyOnWriteArrayList<CidrWorkspace>()

  companion object {
    fun getInitializedWorkspaces(project: Project): MutableList<CidrWorkspace> = project.service<Initialized>()
  }
}

interface CidrWorkspaceInstantaneousStateChangeListener {
  fun workspaceInstantaneousStateChanged()

  companion object {
    val TOPIC = Topic(CidrWorkspaceInstantaneousStateChangeListener::class.java)
  }
}
