// Plain stand-in for the host IDE's API: notifications, printed as a line.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { WARNING, ERROR }

class Notification(private val groupId: String, private val title: String, private val content: String, private val type: NotificationType) {
  fun notify(project: Project?) = println("[$groupId] $type in ${project?.name}: $title: $content")
}
