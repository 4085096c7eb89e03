// Plain stand-in for the host IDE's API: the workspace model, a series of snapshots.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.toBuilder

class WorkspaceModel {
  @Volatile
  var currentSnapshot = ImmutableEntityStorage(emptyList())
    private set

  /**
   * No change events reach listeners here, unlike IntelliJ's update, and the description is
   * ignored.
   */
  suspend fun update(description: String, updater: (MutableEntityStorage) -> Unit) = synchronized(this) {
    val builder = currentSnapshot.toBuilder()
    updater(builder)
    currentSnapshot = builder.toSnapshot()
  }

  companion object {
    fun getInstance(project: Project): WorkspaceModel = project.service()
  }
}
