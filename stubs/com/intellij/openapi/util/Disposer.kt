// Plain stand-in for the host IDE's API: disposing.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  fun dispose(disposable: Disposable) = disposable.dispose()
}
