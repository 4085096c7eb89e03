package com.intellij.clion.openfolder

/**
 * Options of the c_cpp_properties.json integration, read from JVM system properties.
 */
object CCppPropertiesOptions {
  /**
   * On unless the system property clion.openfolder.ccppproperties is false. It is read on each
   * start of CCppPropertiesService.
   */
  val integrationEnabled: Boolean
    get() = System.getProperty("clion.openfolder.ccppproperties", "true").toBoolean()
}
