// Plain stand-in for the host IDE's API: a listener of file event batches.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
  fun after(events: List<VFileEvent>)
}
