package com.intellij.clion.openfolder.workspace

import com.google.gson.annotations.SerializedName

/**
 * One configuration of c_cpp_properties.json, as parsed and as stored in CCppWorkspaceEntity.
 * merge is the file's mergeConfigurations.
 */
data class CCppPropertiesConfiguration(
  val name: String = "",
  val includePath: List<String> = emptyList(),
  val defines: List<String> = emptyList(),
  val forcedInclude: List<String> = emptyList(),
  val macFrameworkPath: List<String> = emptyList(),
  val compilerPath: String? = null,
  val compilerArgs: List<String> = emptyList(),
  val cStandard: String? = null,
  val cppStandard: String? = null,
  @SerializedName("mergeConfigurations") val merge: Boolean = false,
)
