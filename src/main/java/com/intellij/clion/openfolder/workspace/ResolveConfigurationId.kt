package com.intellij.clion.openfolder.workspace

/**
 * The id of a resolve configuration made from the c_cpp_properties.json configuration name and,
 * for a merged one, the id of the configuration it was made from.
 */
class ResolveConfigurationId(private val name: String, private val id: String) {
  // The length of name keeps the string unique for each pair.
  fun compose(): String = "${name.length}:$name:$id"
}
