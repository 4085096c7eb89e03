// Plain stand-in for the host IDE's API: header search paths.
package com.jetbrains.cidr.lang.workspace.headerRoots

data class HeadersSearchPath(val path: String, val flags: Int = 0) {
  val isRecursive: Boolean get() = flags and RECURSIVE != 0

  companion object {
    const val RECURSIVE = 1
  }
}
