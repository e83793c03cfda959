/*
 * These are plain value holders: FixedPort adds nothing to Port but its type, and
 * PortDefaults.DEFAULT is one shared Port(0).
 */
package com.jetbrains.rdserver.ports

/** A port that the host listens on; port 0 lets the system pick a free one. */
open class Port(val number: Int)

/** Exactly port [number]. */
class FixedPort(number: Int) : Port(number)

object PortDefaults {
    /** A free port that the system picks when the host binds it. */
    val DEFAULT: Port = Port(0)
}
