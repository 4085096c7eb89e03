/*
 * Checks that a configuration with mergeConfigurations set is combined with the resolve
 * configurations another build system commits under its own key. The test commits CMake-keyed
 * configurations through OCWorkspaceImpl and notifies the service through an import listener or a
 * workspace state change. It expects a merged copy, named other+file configuration, only for
 * configurations that have a toolchain name, with the file's defines placed first.
 */
package com.intellij.clion.openfolder.workspace

import com.jetbrains.cidr.cpp.external.system.service.ExternalModuleImportListener
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.CLanguageKind.CPP
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.project.workspace.CidrWorkspaceInstantaneousStateChangeListener
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MergeConfigurationTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `configurations of another build system with a toolchain get merged copies`() {
    writeFolder(dir, """{"configurations": [{"name": "Linux", "defines": ["M"], "mergeConfigurations": true}]}""")
    val (project, service) = open(dir)
    // The other system uses the default toolchain's C++ compiler, so the merged compiler can be
    // compared against it.
    val compiler = File(CPPToolchains.getInstance().defaultToolchain!!.cppCompiler!!)
    val source = "$dir/src/b.cpp"
    // The other build system commits its configurations under its own key, as the host does.
    fun commitOther(vararg toolchainByName: Pair<String, String?>) = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel("CMake", true).run {
      for ((name, toolchain) in toolchainByName) addConfiguration("cmake-$name", name, name).apply {
        toolchainName = toolchain
        // The language settings get -O0 and the one source gets -g, so the asserts can tell which
        // settings a merged copy reads.
        for ((settings, switch) in listOf(getLanguageCompilerSettings(CPP) to "-O0", addSource(source, CPP) to "-g")) {
          settings.setCompiler(OCCompilerKind.GCC, compiler, dir.toFile())
          settings.compilerSwitches = CidrCompilerSwitches(listOf(switch))
        }
      }
      preCommit()
      commit()
    }

    // Release has no toolchain, so only Debug may get a merged copy.
    commitOther("Debug" to "Default", "Release" to null)
    project.messageBus.syncPublisher(ExternalModuleImportListener.TOPIC).onModulesImported(project)
    awaitUntil { service.getConfigurations().isNotEmpty() }
    val merged = service.getConfigurations().single()
    assertEquals("Debug+Linux", merged.name)
    assertEquals(compiler, merged.getCompilerSettings(CPP).compilerExecutable)
    // Language-level switches must be -DM then -O0, and the per-file switches -DM then -g, with
    // the file's define first in both.
    assertEquals(listOf("-DM", "-O0"), merged.getCompilerSettings(CPP).compilerSwitches?.list)
    assertEquals(listOf("-DM", "-g"), merged.getCompilerSettings(CPP, source).compilerSwitches?.list)
    // The CMake configuration must map back to the very same merged object.
    assertSame(merged, service.findCCppPropertiesVariant(OCWorkspace.getInstance(project).getConfigurations("CMake").first()))

    // Adding Test with a toolchain and firing the state change must add Test+Linux after
    // Debug+Linux.
    commitOther("Debug" to "Default", "Release" to null, "Test" to "Default")
    project.messageBus.syncPublisher(CidrWorkspaceInstantaneousStateChangeListener.TOPIC).workspaceInstantaneousStateChanged()
    awaitUntil { service.getConfigurations().map { it.name } == listOf("Debug+Linux", "Test+Linux") }
  }
}
