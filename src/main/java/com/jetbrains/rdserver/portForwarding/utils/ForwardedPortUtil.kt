/*
 * Holds a single stateless check on a forwarded port's system flag and configured protocol, so a
 * UDP port counts even when it is not a system port.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortProtocol

object ForwardedPortUtil {
  /** True for a port that the platform forwards for itself, or that is not TCP: the tab shows neither. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean =
    port.isSystemPort || port.configuration.protocol != PortProtocol.TCP
}
