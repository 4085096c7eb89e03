package com.intellij.clion.openfolder

import java.nio.file.Path

/**
 * Where c_cpp_properties.json lies, relative to the workspace directory.
 */
internal const val C_CPP_PROPERTIES_PATH: String = ".vscode/c_cpp_properties.json"

/**
 * True only for the file that CCppPropertiesResolver reads for projectDir.
 */
fun isValidCCppPropertiesFile(path: Path, projectDir: Path): Boolean = path == projectDir.resolve(C_CPP_PROPERTIES_PATH)
