// Plain stand-in for the host IDE's API: the virtual file system, over the local one.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.file.Path
import kotlin.io.path.exists

interface BulkFileListener {
  fun after(events: List<VFileEvent>)
}

class VirtualFile(val path: String) {
  fun toNioPath(): Path = Path.of(path)
}

object VirtualFileManager {
  val VFS_CHANGES_BG = Topic(BulkFileListener::class.java)

  fun getInstance() = this

  fun findFileByNioPath(path: Path): VirtualFile? = if (path.exists()) VirtualFile(path.toString()) else null
}
