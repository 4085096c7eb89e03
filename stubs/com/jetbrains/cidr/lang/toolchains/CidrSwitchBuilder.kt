// Plain stand-in for the host IDE's API: a switch builder that writes gcc-style switches.
package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath

class CidrCompilerSwitches(val list: List<String>)

/**
 * Switches are always written in gcc style here, whereas IntelliJ's builder writes them for the
 * compiler kind, such as /D for MSVC.
 */
class CidrSwitchBuilder {
  private val switches = ArrayList<String>()

  fun withForceInclude(file: String) = apply { switches += listOf("-include", file) }

  fun withMacro(name: String, value: String?) = apply { switches += if (value == null) "-D$name" else "-D$name=$value" }

  fun withFrameworkSearchPath(path: String) = apply { switches += "-F$path" }

  fun withLanguageStandard(standard: OCLanguageStandard) = apply { switches += "-std=${standard.id}" }

  fun withSwitches(switches: List<String>) = apply { this.switches += switches }

  fun withSwitches(switches: CidrCompilerSwitches) = withSwitches(switches.list)

  fun withHeaderSearchPath(path: HeadersSearchPath) = apply { switches += "-I${path.path}" }

  fun build() = CidrCompilerSwitches(switches.toList())
}
