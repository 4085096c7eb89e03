/*
 * Helpers shared by the workspace tests: they lay out a sample folder, open it, and poll for
 * results within 10 seconds. Calling any function here, writeFolder included, initializes printed,
 * so output from open onward is captured. Tests can then wait for text that has been printed.
 */
package com.intellij.clion.openfolder.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.openProject
import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Escaped so the tests write ${workspaceFolder} literally into the JSON, for the resolver to
 * replace.
 */
const val WS = "\${workspaceFolder}"

/**
 * Lays out a.c, src/b.cpp, include/x/y.h and .vscode/c_cpp_properties.json holding properties.
 */
fun writeFolder(dir: Path, properties: String): Path {
  dir.resolve("src").createDirectories().resolve("b.cpp").writeText("int f() { return 0; }\n")
  dir.resolve("include/x").createDirectories().resolve("y.h").writeText("")
  dir.resolve("a.c").writeText("int main() { return 0; }\n")
  return dir.resolve(".vscode").createDirectories().resolve("c_cpp_properties.json").apply { writeText(properties) }
}

/**
 * Opens dir as the host does and waits for the service's first update.
 */
fun open(dir: Path, trusted: Boolean = true): Pair<Project, CCppPropertiesService> {
  val project = openProject(dir, trusted)
  val service = project.service<CCppPropertiesService>()
  // The 10 second bound makes a service that never updates fail the test instead of hanging it.
  runBlocking { withTimeout(10.seconds) { service.awaitFirstUpdate() } }
  return project to service
}

fun awaitUntil(condition: () -> Boolean) {
  // 10_000_000_000 ns is 10 s. The deadline is checked before each 20 ms sleep.
  val deadline = System.nanoTime() + 10_000_000_000
  while (!condition()) {
    check(System.nanoTime() < deadline) { "condition not met in 10 s" }
    Thread.sleep(20)
  }
}

/**
 * Null unless there is exactly one configuration, so callers using orEmpty or !! rely on there
 * being one.
 */
fun CCppPropertiesService.switches(language: OCLanguageKind): List<String>? =
  getConfigurations().singleOrNull()?.getCompilerSettings(language)?.compilerSwitches?.list

/**
 * Everything printed to System.out since this file's first use, where the stand-in prints
 * notifications.
 */
val printed: StringBuffer = StringBuffer().also { text ->
  val original = System.out
  // Each byte goes to the original stream and is appended to text as a char. The true argument
  // turns on autoflush.
  System.setOut(PrintStream(object : OutputStream() {
    override fun write(b: Int) {
      original.write(b)
      text.append(b.toChar())
    }
  }, true))
}

/**
 * Waits for a single line that holds every part, such as the severity and a word of the message.
 */
fun awaitPrinted(vararg parts: String) = awaitUntil { printed.lines().any { line -> parts.all { it in line } } }
