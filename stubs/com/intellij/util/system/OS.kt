// Plain stand-in for the host IDE's API: operating systems.
package com.intellij.util.system

enum class OS {
  Windows, macOS, Linux;

  companion object {
    val CURRENT: OS = System.getProperty("os.name").let {
      when {
        it.startsWith("Windows") -> Windows
        it.startsWith("Mac") -> macOS
        else -> Linux
      }
    }
  }
}
