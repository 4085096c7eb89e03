// Plain stand-in for the host IDE's API: language kinds and standards.
package com.jetbrains.cidr.lang

interface OCLanguageKind

enum class CLanguageKind : OCLanguageKind { C, CPP }

class OCLanguageStandard private constructor(val id: String) {
  companion object {
    private val KNOWN = Regex("(c|gnu)(89|99|11|17|23)|(c|gnu)\\+\\+(98|03|11|14|17|20|23)")

    fun findLanguageStandardById(id: String) = if (KNOWN.matches(id)) OCLanguageStandard(id) else null
  }
}
