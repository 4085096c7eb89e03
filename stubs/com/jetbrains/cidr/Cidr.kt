// Plain stand-in for the host IDE's API: workspace settings and the file listener that handles each batch in its scope.
package com.jetbrains.cidr

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object CidrWorkspaceSettings {
  fun isOCResolveConfigurationEntityEnabled(): Boolean = java.lang.Boolean.getBoolean("cidr.oc.resolve.configuration.entity")
}

abstract class ReactiveBulkFileListener(private val scope: CoroutineScope, disposable: Disposable) : BulkFileListener {
  abstract suspend fun processEventsInBackground(events: List<VFileEvent>)

  override fun after(events: List<VFileEvent>) {
    scope.launch { processEventsInBackground(events) }
  }
}
