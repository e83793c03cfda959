/*
 * Checks PortForwardingTabState along the path that real events take. Setup calls
 * initUnattendedMode, which registers a fresh state and its updater, and announce fires an event
 * on every registered PerClientPortListener. Listeners left by earlier setups keep updating their
 * own states, which the tests never read. The tests cover which list each kind of port lands in,
 * how each event changes a port's data, which ports are skipped, and how removeForwardedPortAt
 * counts positions across the three lists.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingKind
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortProtocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.PortDefaults
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import javax.swing.ImageIcon

class PortForwardingTabStateTest {
  /**
   * The session is empty, because the events only need some session object to pass along.
   */
  private val session = object : ClientAppSession {}
  private lateinit var state: PortForwardingTabState

  @BeforeEach
  fun initUnattendedMode() {
    UnattendedModeManagerImpl.getInstance().initUnattendedMode(null, PortDefaults.DEFAULT)
    state = UnattendedModeManagerImpl.getInstance().portForwardingTabState!!
  }

  /** Tells the platform's listeners of a port's event. */
  private fun announce(event: PerClientPortListener.() -> Unit) = PerClientPortListener.listeners.forEach(event)

  /**
   * Every test port gets a host port 1000 above its number, so port 2 shows a local value of 1002.
   */
  private fun port(number: Int, kind: PortForwardingKind = PortForwardingKind.DIRECT, protocol: PortProtocol = PortProtocol.TCP) =
    ForwardedPort("port $number", number, PortConfiguration(kind, protocol, hostPortNumber = number + 1000))

  @Test
  fun `announced ports land in their lists`() {
    announce { portAdded(session, port(1, PortForwardingKind.PER_CLIENT_REVERSED)) }
    announce { portAdded(session, port(2)) }
    announce { portAdded(session, port(3, PortForwardingKind.EXPOSED)) }

    // single fails unless exactly one port landed in each list.
    assertTrue(state.reverseForwardPorts.single() is ForwardedReversePortUiData)
    assertTrue(state.directForwardPorts.single() is ForwardedDirectPortUiData)
    assertTrue(state.exposedPorts.single() is ForwardedExposedPortUiData)
    // allForwardedPorts lists reverse, then direct, then exposed ports, which here matches the
    // order of adding.
    assertEquals(listOf("port 1", "port 2", "port 3"), state.allForwardedPorts.map { it.name })
    assertEquals("1002", state.directForwardPorts.single().localPortValueProperty.value)
  }

  @Test
  fun `port events reach the port's data`() {
    val port = port(8080)
    announce { portAdded(session, port) }
    val data = state.directForwardPorts.single()
    val icon = ImageIcon()

    announce {
      nameChanged(session, port, "port 8080", "web")
      descriptionChanged(session, port, null, "dev server")
      tooltipChanged(session, port, null, "serves the app")
      iconChanged(session, port, null, icon)
      // The exposed URL replaces the local port value, which had shown the host port 9080.
      exposedUrlChanged(session, port, "https://web.example")
      stateChanged(session, port, ServerSocketPortState.LISTENING)
    }
    assertEquals("web", data.name)
    assertEquals("dev server", data.descriptionProperty.value)
    assertEquals("serves the app", data.tooltipProperty.value)
    assertSame(icon, data.statusProperty.icon.value)
    assertEquals("https://web.example", data.localPortValueProperty.value)
    assertEquals("Listening", data.statusProperty.text.value)

    // Becoming read-only also replaces the tooltip with the given reason.
    announce { becameReadOnly(session, port, "kept by the platform") }
    assertTrue(data.isReadOnlyProperty.value)
    assertEquals("kept by the platform", data.tooltipProperty.value)

    // Removal empties both the port's own list and the combined view.
    announce { portRemoved(session, port) }
    assertTrue(state.directForwardPorts.isEmpty())
    assertTrue(state.allForwardedPorts.isEmpty())
  }

  @Test
  fun `non-user ports, ports added while saving and ports already listed are ignored`() {
    // The system port and the UDP port are dropped, a port added while isSaving is true is dropped
    // too, and adding port 4 twice keeps one entry.
    announce { portAdded(session, ForwardedPort("system", 1, PortConfiguration(PortForwardingKind.DIRECT), isSystemPort = true)) }
    announce { portAdded(session, port(2, protocol = PortProtocol.UDP)) }
    state.isSaving = true
    announce { portAdded(session, port(3)) }
    state.isSaving = false
    announce { portAdded(session, port(4)) }
    announce { portAdded(session, port(4)) }

    assertEquals(listOf("port 4"), state.allForwardedPorts.map { it.name })
  }

  @Test
  fun `removeForwardedPortAt counts across the reverse, direct and exposed lists`() {
    state.addForwardedPorts(listOf(port(1, PortForwardingKind.EXPOSED), port(2), port(3, PortForwardingKind.PER_CLIENT_REVERSED), port(4))
                              .map { ForwardPortUiDataFactory.createUiDataFromForwardedPort(Lifetime.Eternal, it) })

    // The combined order is port 3, port 2, port 4, port 1, so position 2 is port 4. After that
    // removal it is port 1, and with two ports left, position 2 is out of range and gives null.
    assertEquals("port 4", state.removeForwardedPortAt(2)?.name)
    assertEquals("port 1", state.removeForwardedPortAt(2)?.name)
    assertNull(state.removeForwardedPortAt(2))
    assertEquals(listOf("port 3", "port 2"), state.allForwardedPorts.map { it.name })
  }
}
