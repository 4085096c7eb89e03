// Plain stand-in for the host IDE's API: disposables.
package com.intellij.openapi

interface Disposable {
  fun dispose()

  interface Default : Disposable {
    override fun dispose() {}
  }
}
