// Plain stand-in for the host IDE's API: file events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val path: String)

class VFileContentChangeEvent(path: String) : VFileEvent(path)

class VFileCreateEvent(path: String) : VFileEvent(path)

class VFileDeleteEvent(path: String) : VFileEvent(path)

class VFilePropertyChangeEvent(val file: VirtualFile, private val propertyName: String, private val oldValue: String) : VFileEvent(file.path) {
  val isRename: Boolean get() = propertyName == "name"
  val oldPath: String get() = file.toNioPath().resolveSibling(oldValue).toString()
}

class VFileMoveEvent(val oldPath: String, val newPath: String) : VFileEvent(newPath)

/**
 * The path here is the source file's, whereas IntelliJ gives the path of the new copy.
 */
class VFileCopyEvent(file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent(file.path)
