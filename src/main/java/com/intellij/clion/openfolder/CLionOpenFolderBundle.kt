/*
 * Looks up plug-in texts by key in the messages.CLionOpenFolderBundle resource bundle, loaded
 * once, and fills their placeholders with MessageFormat from the given parameters.
 */
package com.intellij.clion.openfolder

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CLionOpenFolderBundle"

/**
 * Texts of the plug-in, formatted with MessageFormat.
 */
object CLionOpenFolderBundle {
  private val bundle = ResourceBundle.getBundle(BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    MessageFormat.format(bundle.getString(key), *params)
}
