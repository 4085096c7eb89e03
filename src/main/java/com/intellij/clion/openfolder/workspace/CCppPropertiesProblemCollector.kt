package com.intellij.clion.openfolder.workspace

import com.intellij.clion.openfolder.CLionOpenFolderBundle
import com.intellij.clion.openfolder.diagnostics.ProblemSet
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

/**
 * The notification group registered in plugin.xml.
 */
internal const val NOTIFICATION_GROUP: String = "CCppProperties"

/**
 * Shows a non-empty problem set as one notification, an error when any problem is one.
 */
internal fun CCppPropertiesService.problemCollector(): suspend (ProblemSet) -> Unit = { problemSet ->
  if (problemSet.problems.isNotEmpty()) {
    Notification(
      NOTIFICATION_GROUP,
      CLionOpenFolderBundle.message("openfolder.notification.title"),
      problemSet.problems.joinToString("\n") { it.message },
      if (problemSet.hasErrors) NotificationType.ERROR else NotificationType.WARNING,
    ).notify(project)
  }
}
