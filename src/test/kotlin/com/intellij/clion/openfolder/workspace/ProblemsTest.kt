/*
 * Checks how problems reach the user and what the service keeps when an update fails or warns.
 * Each case waits for a printed line that holds the severity, the folder name and a word of the
 * message, then inspects the service.
 */
package com.intellij.clion.openfolder.workspace

import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProblemsTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a malformed file after a good one is shown and the good configuration stays`() {
    val file = writeFolder(dir, """{"configurations": [{"name": "Linux"}]}""")
    val (project, service) = open(dir)
    // Truncated JSON must be reported as an error, while the earlier Linux configuration stays
    // both as a resolve configuration and in the entity.
    file.writeText("""{"configurations": [""")
    project.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES_BG).after(listOf(VFileContentChangeEvent(file.toString())))
    awaitPrinted("ERROR in ${dir.name}", "malformed")
    assertEquals("Linux", service.getConfigurations().single().name)
    assertEquals("Linux", service.properties?.configuration?.name)
  }

  @Test
  fun `a default toolchain on a remote host keeps the entity's configuration and makes no resolve configuration`() {
    writeFolder(dir, """{"configurations": [{"name": "Linux"}]}""")
    // The remote toolchain is added first in the list, and the test expects it to be used as the
    // default.
    val remote = CPPToolchains.Toolchain("Remote", "/usr/bin/cc", "/usr/bin/c++", HostMachine(OS.Linux, remoteFS = true))
    CPPToolchains.getInstance().toolchains.add(0, remote)
    try {
      val service = open(dir).second
      awaitPrinted("ERROR in ${dir.name}", "remote host is not supported")
      // The error leaves no resolve configuration, yet the stored entity still holds Linux.
      assertTrue(service.getConfigurations().isEmpty())
      assertEquals("Linux", service.properties?.configuration?.name)
    }
    finally {
      // The removal runs in finally because the toolchain list is shared by every test.
      CPPToolchains.getInstance().toolchains.remove(remote)
    }
  }

  @Test
  fun `macFrameworkPath on Linux is a warning, and the configuration is made without it`() {
    writeFolder(dir, """{"configurations": [{"name": "Linux", "macFrameworkPath": ["/Library/Frameworks"]}]}""")
    val service = open(dir).second
    awaitPrinted("WARNING in ${dir.name}", "macFrameworkPath")
    // No -F switch may appear, so the framework path is dropped rather than passed to the
    // compiler.
    assertTrue(service.switches(CLanguageKind.C)!!.none { it.startsWith("-F") })
  }
}
