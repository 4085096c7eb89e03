// Plain stand-in for the host IDE's API: host machines, local, remote or mapped.
package com.jetbrains.cidr.system

import com.intellij.util.system.OS

open class HostMachine(val os: OS, private val remoteFS: Boolean = false) {
  fun hasRemoteFS() = remoteFS
}

class PathMapper(private val localToRemote: Map<String, String>) {
  fun canReplaceLocal(path: String) = localToRemote.keys.any { path.startsWith(it) }

  fun convertToRemote(path: String) = localToRemote.entries.firstOrNull { path.startsWith(it.key) }?.let { it.value + path.removePrefix(it.key) }
}

class MappedHost(os: OS, val pathMapper: PathMapper) : HostMachine(os)
