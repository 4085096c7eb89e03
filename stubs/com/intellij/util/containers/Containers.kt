// Plain stand-in for the host IDE's API: collections.
package com.intellij.util.containers

import java.nio.file.Path

class CanonicalPathSet : HashSet<Path>() {
  operator fun plusAssign(path: Path) {
    add(path.toAbsolutePath().normalize())
  }
}

object FileCollectionFactory {
  fun createCanonicalPathSet() = CanonicalPathSet()
}

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() } += value
  }

  fun values(): List<V> = map.values.flatten()
}
