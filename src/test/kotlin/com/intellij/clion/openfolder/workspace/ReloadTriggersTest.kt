/*
 * Checks the events that start an update or undo one: granting trust, starting again with the
 * integration switched off, and a change of toolchains.
 */
package com.intellij.clion.openfolder.workspace

import com.intellij.ide.trustedProjects.TrustedProjects
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsListener
import com.jetbrains.cidr.lang.CLanguageKind
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReloadTriggersTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `an untrusted folder resolves nothing until trust is granted`() {
    writeFolder(dir, """{"configurations": [{"name": "Linux"}]}""")
    val (project, service) = open(dir, trusted = false)
    // An untrusted folder still counts as first updated, but it must hold no configurations.
    assertTrue(service.isFirstlyUpdated())
    assertTrue(service.getConfigurations().isEmpty())

    // Granting trust publishes on the application bus, and that alone must make the service
    // resolve.
    TrustedProjects.setProjectTrusted(project, true)
    awaitUntil { service.getConfigurations().isNotEmpty() }
  }

  @Test
  fun `a start with the integration off removes what an earlier start left`() {
    writeFolder(dir, """{"configurations": [{"name": "Linux"}]}""")
    val (project, service) = open(dir)
    assertEquals(1, service.getConfigurations().size)

    System.setProperty("clion.openfolder.ccppproperties", "false")
    try {
      // Running the startup activity again rereads the property. The property is cleared in
      // finally so other tests keep the integration on.
      runBlocking { CCppPropertiesStartupActivity().execute(project) }
      // Both the resolve configuration and the stored entity must be gone.
      awaitUntil { service.getConfigurations().isEmpty() && service.properties == null }
    }
    finally {
      System.clearProperty("clion.openfolder.ccppproperties")
    }
  }

  @Test
  fun `a new default toolchain rebuilds the standalone configuration`() {
    writeFolder(dir, """{"configurations": [{"name": "Linux"}]}""")
    val (project, service) = open(dir)
    // An empty clang++ file becomes the C++ compiler of a new toolchain that has no C compiler.
    val compiler = dir.resolve("clang++").createFile().toFile()
    val toolchain = CPPToolchains.Toolchain("Other", null, compiler.path)
    CPPToolchains.getInstance().toolchains.add(0, toolchain)
    try {
      // Only this listener call tells the service of the change, and the standalone configuration
      // must then take the new compiler.
      project.messageBus.syncPublisher(CPPToolchainsListener.TOPIC).toolchainCMakeEnvironmentChanged(setOf(toolchain))
      awaitUntil { service.getConfigurations().single().getCompilerSettings(CLanguageKind.CPP).compilerExecutable == compiler }
    }
    finally {
      CPPToolchains.getInstance().toolchains.remove(toolchain)
    }
  }
}
