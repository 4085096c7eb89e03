// Plain stand-in for the host IDE's API: compiler kinds, and a compiler info session that reports a compiler file that does not exist.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

enum class OCCompilerKind {
  GCC, CLANG;

  fun getSwitchBuilder(builder: CidrSwitchBuilder) = builder
}

class CompilerInfoCache {
  fun createSession(indicator: ProgressIndicator) = Session(indicator)

  class Session(private val indicator: ProgressIndicator) {
    private val scheduled = ArrayList<Pair<String, OCResolveConfiguration>>()

    // The environment and working directory are ignored here, though IntelliJ's session runs the
    // compiler with them.
    fun schedule(id: String, configuration: OCResolveConfiguration, environment: CPPEnvironment, workingDir: String) {
      scheduled += id to configuration
    }

    // Only reports compiler files that do not exist; no compiler is run.
    fun waitForAll(messages: MultiMap<String, Message>) {
      for ((id, configuration) in scheduled) {
        indicator.checkCanceled()
        val settings = configuration.enabledLanguageKinds.map { configuration.getCompilerSettings(it) } +
                       configuration.sources.map { configuration.getCompilerSettings(configuration.getDeclaredLanguageKind(it)!!, it) }
        for (compiler in settings.mapNotNull { it.compilerExecutable }.distinct().filterNot { it.exists() }) {
          messages.putValue(id, Message(Message.Type.ERROR, "Compiler not found: $compiler"))
        }
      }
    }

    fun dispose() = scheduled.clear()
  }

  class Message(val type: Type, val text: String) {
    enum class Type { ERROR, WARNING }
  }
}
