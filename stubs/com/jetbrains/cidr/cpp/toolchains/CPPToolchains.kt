// Plain stand-in for the host IDE's API: toolchains; the default one uses cc and c++ from PATH.
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.util.messages.Topic
import com.intellij.util.system.OS
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.MappedHost
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.isExecutable

class CPPToolchains {
  /**
   * Holds one fixed toolchain named Default, with cc and c++ taken from PATH, instead of the
   * toolchains configured in IntelliJ's settings.
   */
  val toolchains: MutableList<Toolchain> = CopyOnWriteArrayList(listOf(Toolchain("Default", findOnPath("cc"), findOnPath("c++"))))
  val defaultToolchain: Toolchain? get() = toolchains.firstOrNull()

  class Toolchain(
    val name: String,
    val cCompiler: String?,
    val cppCompiler: String?,
    val hostMachine: HostMachine = HostMachine(OS.CURRENT),
    val toolSetKind: CPPToolSet.Kind = CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET,
  )

  companion object {
    private val instance = CPPToolchains()

    fun getInstance() = instance

    private fun findOnPath(name: String) =
      System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, name) }.firstOrNull { it.isExecutable() }?.toString()
  }
}

class CPPToolSet {
  enum class Kind { SYSTEM_UNIX_TOOLSET }
}

class CPPEnvironment(val toolchain: CPPToolchains.Toolchain) {
  val hostMachine: HostMachine get() = toolchain.hostMachine

  fun toEnvPath(path: String): String = (hostMachine as? MappedHost)?.pathMapper?.convertToRemote(path) ?: path
}

interface CPPToolchainsListener {
  fun toolchainCMakeEnvironmentChanged(toolchains: Set<CPPToolchains.Toolchain>)

  companion object {
    val TOPIC = Topic(CPPToolchainsListener::class.java)
  }
}
