/*
 * Checks the standalone path on a fresh folder. The test covers choosing the configuration by OS
 * name, expanding ${workspaceFolder}, picking the toolchain compilers, the order of the built
 * switches, and finding sources.
 */
package com.intellij.clion.openfolder.workspace

import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.CLanguageKind
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StandaloneConfigurationTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `opening a folder creates the configuration named for this OS`() {
    // The leading // comment checks that comments are accepted. Other comes first, so Linux must
    // win by its name, not its position.
    writeFolder(dir, """
      // comments pass
      {"configurations": [
        {"name": "Other"},
        {"name": "Linux", "includePath": ["$WS/include/**"], "defines": ["A", "B=2"], "forcedInclude": ["$WS/f.h"],
         "compilerArgs": ["-Wall"], "cStandard": "c11", "cppStandard": "c++17"}
      ]}""")
    val service = open(dir).second

    val configuration = service.getConfigurations().single()
    assertEquals("Linux", configuration.name)
    val toolchain = CPPToolchains.getInstance().defaultToolchain!!
    for ((language, compiler, standard) in listOf(
      Triple(CLanguageKind.C, toolchain.cCompiler, "-std=c11"),
      Triple(CLanguageKind.CPP, toolchain.cppCompiler, "-std=c++17"),
    )) {
      assertEquals(File(compiler!!), configuration.getCompilerSettings(language).compilerExecutable)
      // Expected order: forced include, defines, the standard for the language, compilerArgs, then
      // the recursive include expanded to include and include/x.
      assertEquals(listOf("-include", "$dir/f.h", "-DA", "-DB=2", standard, "-Wall", "-I$dir/include", "-I$dir/include/x"),
                   service.switches(language))
    }
    // Only a.c and src/b.cpp count as sources. y.h and the JSON file do not.
    assertEquals(mapOf("$dir/a.c" to CLanguageKind.C, "$dir/src/b.cpp" to CLanguageKind.CPP),
                 configuration.sources.associateWith { configuration.getDeclaredLanguageKind(it) })
  }
}
