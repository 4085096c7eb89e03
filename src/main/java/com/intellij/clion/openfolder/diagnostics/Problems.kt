/*
 * Models the problems found while applying c_cpp_properties.json and gathers them for one update.
 * Callers add problems to a ProblemSetBuilder. They then either stop with throwIfHasErrors, which
 * throws a DiagnosticsError carrying every problem so far, warnings included, or take a ProblemSet
 * snapshot with build. The three message-only problems are shared singletons, and each reads its
 * text from the bundle when its companion is first used.
 */
package com.intellij.clion.openfolder.diagnostics

import com.intellij.clion.openfolder.CLionOpenFolderBundle
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache

/**
 * A problem found while applying c_cpp_properties.json: an error, or else a warning.
 */
open class Problem(val message: String, val isError: Boolean)

class ProblemSet(val problems: List<Problem>) {
  val hasErrors: Boolean
    get() = problems.any { it.isError }
}

/**
 * The message joins all problem messages with "; ". For example, an error "a" and a warning "b"
 * give "a; b".
 */
class DiagnosticsError(problems: List<Problem>) : Exception(problems.joinToString("; ") { it.message })

/**
 * Collects the problems of one update.
 */
class ProblemSetBuilder {
  private val problems = ArrayList<Problem>()

  fun addProblem(problem: Problem) {
    problems += problem
  }

  // Only errors throw. A builder holding warnings alone passes, so build can still report them.
  fun throwIfHasErrors() {
    if (problems.any { it.isError }) throw DiagnosticsError(problems.toList())
  }

  // toList copies the list, so problems added later do not change a set that was already built.
  fun build(): ProblemSet = ProblemSet(problems.toList())
}

/**
 * The ERROR and WARNING messages of a compiler info session; an error when any message is one.
 */
class CompilerInfoProblem(messages: MultiMap<String, CompilerInfoCache.Message>, cancelled: Boolean) : Problem(
  CLionOpenFolderBundle.message(
    if (cancelled) "openfolder.problem.compiler.info.cancelled" else "openfolder.problem.compiler.info",
    messages.values().joinToString("; ") { it.text },
  ),
  messages.values().any { it.type == CompilerInfoCache.Message.Type.ERROR },
)

class LimitedRemoteToolchainFunctionalityProblem private constructor() : Problem(CLionOpenFolderBundle.message("openfolder.problem.remote.limited"), false) {
  companion object { val INSTANCE = LimitedRemoteToolchainFunctionalityProblem() }
}

class MacFrameworkUsageWithIncorrectToolchain private constructor() : Problem(CLionOpenFolderBundle.message("openfolder.problem.mac.framework"), false) {
  companion object { val INSTANCE = MacFrameworkUsageWithIncorrectToolchain() }
}

/**
 * The only one of the three singletons that counts as an error.
 */
class UnsupportedRemoteDefaultToolchainProblem private constructor() : Problem(CLionOpenFolderBundle.message("openfolder.problem.remote.default"), true) {
  companion object { val INSTANCE = UnsupportedRemoteDefaultToolchainProblem() }
}
