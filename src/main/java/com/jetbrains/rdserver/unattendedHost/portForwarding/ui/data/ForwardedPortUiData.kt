/*
 * Wraps one forwarded port in reactive properties that are seeded from the port when created and
 * later set by events. The factory picks the reverse, exposed or direct subclass from the port's
 * configuration, checking reverse before exposed so a port matching both counts as reverse. The
 * subclasses add nothing but their type.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/** The status column of a port: its text and icon. */
class PortStatus {
  val text = Property("")
  val icon = Property<Icon?>(null)
}

/** What the port forwarding tab shows of one forwarded port. */
abstract class ForwardedPortUiData(port: ForwardedPort) {
  val nameProperty = Property(port.name.orEmpty())
  val name: String get() = nameProperty.value
  val descriptionProperty = Property(port.description.orEmpty())
  val statusProperty = PortStatus()
  val tooltipProperty = Property<String?>(null)
  val isReadOnlyProperty = Property(false)
  /**
   * An exposed URL takes precedence over the host port number, and with neither the value is
   * empty; a host port of 1002 alone gives "1002".
   */
  val localPortValueProperty = Property(port.configuration.exposedUrl ?: port.configuration.hostPortNumber?.toString().orEmpty())
  val remotePortValueProperty = Property(port.targetPortNumber.toString())
  val forwardedPortProperty = Property<ForwardedPort?>(port)

  fun updateStateDependentData(state: ServerSocketPortState) {
    // Only the status text follows the socket state, and the status icon is left as it is.
    statusProperty.text.set(state.description)
  }
}

class ForwardedReversePortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

class ForwardedDirectPortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

class ForwardedExposedPortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData =
    when {
      isPerClientReversedForwardedPort(port.configuration) -> ForwardedReversePortUiData(port)
      isExposedPort(port.configuration) -> ForwardedExposedPortUiData(port)
      else -> ForwardedDirectPortUiData(port)
    }
}
