/*
 * Checks which file events make the service reload. The test publishes VFS events itself on the
 * project bus, then polls the service's switches until the change shows.
 */
package com.intellij.clion.openfolder.workspace

import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.jetbrains.cidr.lang.CLanguageKind
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileWatcherTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `edits of the file and new folders under a recursive include path reload, other files do not`() {
    val file = writeFolder(dir, """{"configurations": [{"name": "Linux", "includePath": ["include/**"], "defines": ["A"]}]}""")
    val (project, service) = open(dir)
    val events = project.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES_BG)

    // Changing define A to C in the file must show up as -DC in the C switches.
    file.writeText("""{"configurations": [{"name": "Linux", "includePath": ["include/**"], "defines": ["C"]}]}""")
    events.after(listOf(VFileContentChangeEvent(file.toString())))
    awaitUntil { "-DC" in service.switches(CLanguageKind.C).orEmpty() }

    // A new folder under the recursive include root must add an -I switch for that folder.
    dir.resolve("include/z").createDirectories()
    events.after(listOf(VFileCreateEvent("$dir/include/z")))
    awaitUntil { "-I$dir/include/z" in service.switches(CLanguageKind.C).orEmpty() }

    // Editing an unrelated source file must not rebuild anything: after a fixed wait, the very
    // same configuration object must remain.
    val configuration = service.getConfigurations().single()
    events.after(listOf(VFileContentChangeEvent("$dir/a.c")))
    Thread.sleep(500)
    assertSame(configuration, service.getConfigurations().single())
  }
}
