// Plain stand-in for the host IDE's API: the toolchain that a configuration names.
package com.jetbrains.cidr.cpp.toolchains.project

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

object OCResolveConfigurationToolchainProvider {
  class AssociatedToolchain(val toolchainName: String)

  fun getAssociatedToolchain(configuration: OCResolveConfiguration) = configuration.toolchainName?.let(::AssociatedToolchain)
}
