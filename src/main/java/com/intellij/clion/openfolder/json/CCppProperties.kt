package com.intellij.clion.openfolder.json

import com.intellij.clion.openfolder.workspace.CCppPropertiesConfiguration

/**
 * The parsed c_cpp_properties.json. Every field has a default, which Gson keeps where the file
 * leaves the field out. env values are strings or arrays of strings.
 */
class CCppProperties(
  val version: Int = 0,
  val configurations: List<CCppPropertiesConfiguration> = emptyList(),
  val env: Map<String, Any?> = emptyMap(),
)
