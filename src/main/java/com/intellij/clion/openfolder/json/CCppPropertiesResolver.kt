/*
 * Turns the workspace's c_cpp_properties.json into a CCppWorkspaceEntity, and resolves the values
 * its configuration names. resolveProperties parses the file with Gson, picks one configuration
 * and expands its variables. The other public methods each resolve one kind of value against
 * workspaceDirectory: include paths, recursive folders, defines, the compiler, source files and
 * the toolchain environment. Problems go into the caller's ProblemSetBuilder. Errors make it throw
 * DiagnosticsError, so callers of resolveProperties and createEnvironment must expect that
 * exception.
 */
package com.intellij.clion.openfolder.json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.intellij.clion.openfolder.CLionOpenFolderBundle
import com.intellij.clion.openfolder.C_CPP_PROPERTIES_PATH
import com.intellij.clion.openfolder.diagnostics.Problem
import com.intellij.clion.openfolder.diagnostics.ProblemSetBuilder
import com.intellij.clion.openfolder.workspace.CCppPropertiesConfiguration
import com.intellij.clion.openfolder.workspace.CCppPropertiesEntitySource
import com.intellij.clion.openfolder.workspace.CCppWorkspaceEntity
import com.intellij.openapi.project.Project
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * Both fields are null when no file exists.
 */
class CCppPropertiesResolveResult(val entity: CCppWorkspaceEntity?, val parsedProperties: CCppProperties?)

/**
 * Reads c_cpp_properties.json of the project's folder and resolves what its configurations name.
 */
class CCppPropertiesResolver(project: Project) {
  /**
   * Every relative path in the file, and every compiler path, is resolved against this directory.
   */
  val workspaceDirectory: Path = Path.of(project.basePath)

  /**
   * No file gives no entity. A malformed file is an error that stops the update. The configuration
   * named for this OS is chosen, else the first one.
   */
  fun resolveProperties(diagnostics: ProblemSetBuilder): CCppPropertiesResolveResult {
    val file = workspaceDirectory.resolve(C_CPP_PROPERTIES_PATH)
    if (!file.isRegularFile()) return CCppPropertiesResolveResult(null, null)
    val parsed = try {
      // Gson returns null for empty input, which becomes an all-default CCppProperties with no
      // configurations.
      Gson().fromJson(file.readText(), CCppProperties::class.java) ?: CCppProperties()
    }
    catch (e: JsonParseException) {
      // This problem is an error, so throwIfHasErrors throws here and stops the update. The
      // exception also carries any earlier problems in the same builder.
      diagnostics.addProblem(Problem(CLionOpenFolderBundle.message("openfolder.problem.json", e.message.orEmpty()), true))
      diagnostics.throwIfHasErrors()
      return CCppPropertiesResolveResult(null, null)
    }
    // Each OS other than macOS and Windows is looked up as "Linux".
    val osName = when (OS.CURRENT) {
      OS.macOS -> "Mac"
      OS.Windows -> "Win32"
      else -> "Linux"
    }
    // Example on Linux: with configurations Other and Linux, Linux is chosen. With only Other,
    // Other is chosen. With none, configuration stays null.
    val chosen = parsed.configurations.find { it.name == osName } ?: parsed.configurations.firstOrNull()
    // The entity starts with no merged ids and stores only the chosen configuration, with its
    // variables expanded. The returned parsed properties keep every configuration unchanged.
    val entity = CCppWorkspaceEntity(parsed.version, emptyMap(), CCppPropertiesEntitySource) {
      configuration = chosen?.let { substituteVariables(it, parsed.env) }
    }
    return CCppPropertiesResolveResult(entity, parsed)
  }

  /**
   * Replaces ${workspaceFolder}, ${workspaceRoot}, ${env:NAME} and the file's own env strings, twice,
   * so variables inside env strings are expanded too. Others, and env arrays, stay.
   */
  private fun substituteVariables(configuration: CCppPropertiesConfiguration, env: Map<String, Any?>): CCppPropertiesConfiguration {
    // Example: ${env:HOME}/inc becomes the HOME value followed by /inc. An unset environment
    // variable gives an empty string. An unknown name, or one whose env value is an array, is left
    // as written.
    fun String.substituteOnce() = VARIABLE.replace(this) { match ->
      val name = match.groupValues[1]
      when {
        name == "workspaceFolder" || name == "workspaceRoot" -> workspaceDirectory.toString()
        name.startsWith("env:") -> System.getenv(name.removePrefix("env:")).orEmpty()
        else -> env[name] as? String ?: match.value
      }
    }
    // Two passes cover one level of nesting. With env {"inc": "${workspaceFolder}/inc"}, ${inc}
    // first becomes ${workspaceFolder}/inc and then /ws/inc. Deeper nesting stays partly
    // unexpanded.
    fun String.substitute() = substituteOnce().substituteOnce()
    fun List<String>.substitute() = map { it.substitute() }
    // name, cStandard, cppStandard and merge are copied unchanged.
    return configuration.copy(
      includePath = configuration.includePath.substitute(),
      defines = configuration.defines.substitute(),
      forcedInclude = configuration.forcedInclude.substitute(),
      macFrameworkPath = configuration.macFrameworkPath.substitute(),
      compilerPath = configuration.compilerPath?.substitute(),
      compilerArgs = configuration.compilerArgs.substitute(),
    )
  }

  // Relative to the workspace directory. A path ending in "/**" is recursive and keeps the "**".
  fun convertIncludePath(rawPath: String): HeadersSearchPath {
    val path = workspaceDirectory.resolve(rawPath).normalize().toString()
    return HeadersSearchPath(path, if (path.endsWith("/**")) HeadersSearchPath.RECURSIVE else 0)
  }

  // The base folder and every folder under it. A missing base folder is a warning.
  fun resolveRecursivePaths(path: HeadersSearchPath, diagnostics: ProblemSetBuilder, rawPath: String): List<HeadersSearchPath> {
    val base = Path.of(path.path.removeSuffix("/**"))
    if (!base.isDirectory()) {
      diagnostics.addProblem(Problem(CLionOpenFolderBundle.message("openfolder.problem.recursive.path", rawPath, base), false))
      return emptyList()
    }
    // Files.walk includes base itself, and sorting makes the order stable: /ws/include, then
    // /ws/include/x. use closes the stream.
    return Files.walk(base).use { paths -> paths.filter { it.isDirectory() }.sorted().map { HeadersSearchPath(it.toString()) }.toList() }
  }

  /**
   * Splits only at the first "=". "B=2" gives B to "2", "A" gives A to null, and "C=x=y" gives C
   * to "x=y".
   */
  fun resolveDefines(defines: List<String>): List<Pair<String, String?>> = defines.map { define ->
    define.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
  }

  // compilerPath, else the toolchain's compiler for the language, else null.
  fun resolveCompiler(
    configuration: CCppPropertiesConfiguration,
    env: CPPEnvironment,
    language: OCLanguageKind,
    diagnostics: ProblemSetBuilder,
  ): Pair<Path, OCCompilerKind>? {
    // The file's compilerPath wins over the toolchain. C takes the toolchain's C compiler, and
    // every other language takes its C++ compiler.
    val compiler = configuration.compilerPath
                   ?: (if (language == CLanguageKind.C) env.toolchain.cCompiler else env.toolchain.cppCompiler)
                   ?: return null
    val path = workspaceDirectory.resolve(compiler)
    // The kind comes from the file name alone. Any name containing "clang", such as clang++, is
    // CLANG, and every other name is GCC.
    return path to if ("clang" in path.name) OCCompilerKind.CLANG else OCCompilerKind.GCC
  }

  /**
   * Walks the whole workspace. It keeps .c files as C and .cpp, .cc and .cxx files as C++, and the
   * match is case-sensitive. Sorting keeps the order stable.
   */
  fun resolveProjectSources(): List<Pair<String, OCLanguageKind>> = Files.walk(workspaceDirectory).use { paths ->
    paths.filter { it.isRegularFile() }.sorted().toList().mapNotNull { file ->
      when (file.extension) {
        "c" -> CLanguageKind.C
        "cpp", "cc", "cxx" -> CLanguageKind.CPP
        else -> null
      }?.let { file.toString() to it }
    }
  }

  // A toolchain that is not found is an error that stops the update.
  fun createEnvironment(diagnostics: ProblemSetBuilder, toolchainName: String? = null): CPPEnvironment {
    val toolchains = CPPToolchains.getInstance()
    // A null name picks the default toolchain. Any other name must equal a toolchain's name
    // exactly.
    val toolchain = if (toolchainName == null) toolchains.defaultToolchain else toolchains.toolchains.find { it.name == toolchainName }
    if (toolchain == null) {
      // The message names the toolchain that was asked for, or "default". throwIfHasErrors then
      // throws, so checkNotNull below only sees a found toolchain.
      diagnostics.addProblem(Problem(CLionOpenFolderBundle.message("openfolder.problem.toolchain", toolchainName ?: "default"), true))
      diagnostics.throwIfHasErrors()
    }
    return CPPEnvironment(checkNotNull(toolchain))
  }

  companion object {
    /**
     * Captures everything between "${" and the first "}". For example, ${env:PATH} captures
     * env:PATH.
     */
    private val VARIABLE = Regex("""\$\{([^}]+)}""")
  }
}
