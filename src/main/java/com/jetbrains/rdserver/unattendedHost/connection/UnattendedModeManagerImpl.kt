/*
 * Holds the host's unattended state in one shared instance. initUnattendedMode opens the listening
 * socket and wires a new port forwarding tab state to the platform's per-client port events.
 * remoteDevDirectLink turns that socket's address back into a tcp link. The companion parses the
 * boolean system properties that the host reads.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket

class UnattendedModeManagerImpl {
  companion object {
    /** Set to false (or 0) to keep the host from trusting all projects. */
    const val TRUST_ALL_PROJECTS_PROPERTY = "unattendedHost.trustAllProjects"

    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private val instance = UnattendedModeManagerImpl()

    fun getInstance(): UnattendedModeManagerImpl = instance

    /** "true" and "false" in any case, and whole numbers, 0 being false; anything else gives null. */
    fun toBooleanWithNumerics(value: String?): Boolean? =
      value?.toIntOrNull()?.let { it != 0 } ?: value?.lowercase()?.toBooleanStrictOrNull()

    /**
     * The property defaults to true: a missing or unparsable value trusts all projects, and only a
     * false value such as false or 0 turns trust off.
     */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getProperty(TRUST_ALL_PROJECTS_PROPERTY)) ?: true
  }

  @Volatile
  private var unattendedMode = false

  @Volatile
  private var serverSocket: ServerSocket? = null

  /** The state behind the port forwarding tab, once unattended mode is initialised. */
  @Volatile
  var portForwardingTabState: PortForwardingTabState? = null
    private set

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  /** Listens on [host] (loopback when null) and [port] for as long as the host runs. */
  fun initUnattendedMode(host: InetAddress?, port: Port) {
    // Closing the previous socket frees its port before the new bind. Each call still adds one
    // more listener, and listeners from earlier calls stay registered and keep updating their own
    // states.
    serverSocket?.close()
    // The backlog is 50, and a port number of 0 lets the system choose, which localPort reports
    // later.
    serverSocket = ServerSocket(port.number, 50, host ?: InetAddress.getLoopbackAddress())
    val state = PortForwardingTabState()
    PerClientPortListener.listeners.add(PortForwardingTabStateUpdater(Lifetime.Eternal, state))
    // Assigned only here, so the property stays null until the first call and afterwards names the
    // state made by the latest call.
    portForwardingTabState = state
  }

  fun remoteDevDirectLink(): String? {
    // Null until initUnattendedMode has run.
    val socket = serverSocket ?: return null
    val address = socket.inetAddress
    val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
    return "tcp://$host:${socket.localPort}"
  }
}
