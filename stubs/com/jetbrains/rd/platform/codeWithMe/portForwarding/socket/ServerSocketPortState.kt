// Stand-in for the remote-development platform's states of a forwarded port's server socket.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

enum class ServerSocketPortState(val description: String) {
  NOT_STARTED("Not started"),
  LISTENING("Listening"),
  BIND_FAILED("Port is busy"),
  CLOSED("Closed"),
}
