// Stand-in for the maker's reactive library (com.jetbrains.rd.util): only the eternal lifetime that this plug-in uses.
package com.jetbrains.rd.util.lifetime

class Lifetime private constructor() {
  companion object {
    val Eternal = Lifetime()
  }
}
