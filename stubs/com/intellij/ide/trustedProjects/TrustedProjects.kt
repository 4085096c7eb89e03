// Plain stand-in for the host IDE's API: project trust, a flag that publishes on the application bus when granted.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

interface TrustedProjectsListener {
  fun onProjectTrusted(project: Project)

  companion object {
    val TOPIC = Topic(TrustedProjectsListener::class.java)
  }
}

object TrustedProjects {
  internal val trusted: MutableSet<Project> = ConcurrentHashMap.newKeySet()

  fun isProjectTrusted(project: Project): Boolean = project in trusted

  fun setProjectTrusted(project: Project, isTrusted: Boolean) {
    if (!isTrusted) trusted -= project
    else if (trusted.add(project)) ApplicationManager.getApplication().messageBus.syncPublisher(TrustedProjectsListener.TOPIC).onProjectTrusted(project)
  }
}
