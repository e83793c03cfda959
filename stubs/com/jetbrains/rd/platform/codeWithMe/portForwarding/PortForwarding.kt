// Stand-in for the remote-development platform's port forwarding: the ports that it forwards and the listeners that
// it tells of their events.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class PortForwardingKind { DIRECT, PER_CLIENT_REVERSED, EXPOSED }

enum class PortProtocol { TCP, UDP }

/** How a port is forwarded: [hostPortNumber] is the port at the other end, [exposedUrl] the address of an exposed port. */
data class PortConfiguration(
  val kind: PortForwardingKind,
  val protocol: PortProtocol = PortProtocol.TCP,
  val hostPortNumber: Int? = null,
  val exposedUrl: String? = null,
)

/** A forwarded port; [isSystemPort] marks one that the platform forwards for itself, not for the user. */
class ForwardedPort(
  val name: String?,
  val targetPortNumber: Int,
  val configuration: PortConfiguration,
  val description: String? = null,
  val isSystemPort: Boolean = false,
) {
  override fun toString() = "ForwardedPort($name, $targetPortNumber, $configuration)"
}

fun isPerClientReversedForwardedPort(configuration: PortConfiguration) = configuration.kind == PortForwardingKind.PER_CLIENT_REVERSED

fun isExposedPort(configuration: PortConfiguration) = configuration.kind == PortForwardingKind.EXPOSED

interface PerClientPortListener {
  companion object {
    /** The listeners that the platform tells of each port's events. */
    val listeners: MutableList<PerClientPortListener> = CopyOnWriteArrayList()
  }

  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}
}
