/*
 * Keeps the tab's shared PortForwardingTabState in step with per-client port forwarding events.
 * Every callback first drops ports that ForwardedPortUtil classifies as non-user TCP ports. It
 * then looks up the matching UI entry and either adds or removes it, or updates one of its
 * properties. New entries are built with the updater's lifetime. None of the callbacks uses the
 * session argument.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * Handles updates from [PerClientPortListener] and makes changes to
 * [PortForwardingTabState] appropriately.
 */
internal class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState
) : PerClientPortListener {

  companion object {
    private val logger: Logger = Logger.getInstance(Companion::class.java)
  }

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    if (state.isSaving) {
      // Ports added while the state is being saved are ignored.
      return
    }

    // A second event for the same target port does not create a second row.
    val forwardPortUiData = findForwardedPortUiDataForPort(port)
    if (forwardPortUiData != null) {
      // Already have such port.
      return
    }

    val portData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(portData)
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardPortUiData = findForwardedPortUiDataForPort(port)
    // Removing an entry the tab does not hold only logs and changes nothing.
    if (forwardPortUiData == null) {
      logger.info("portRemoved: No such port to remove")
      return
    }

    state.removeForwardedPort(forwardPortUiData)
  }

  override fun nameChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldName: String?,
    newName: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardPortUiData = findForwardedPortUiDataForPort(port) ?: return
    // If the entry has no name property, the update is skipped; a null name is shown as an empty
    // string.
    forwardPortUiData.nameProperty?.set(newName.orEmpty())
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardPortUiData = findForwardedPortUiDataForPort(port) ?: return
    forwardPortUiData.descriptionProperty?.set(newDescription.orEmpty())
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // A null new icon leaves the previous icon in place rather than clearing it.
    if (newIcon == null) return

    val forwardPortUiData = findForwardedPortUiDataForPort(port) ?: return
    val scopedProperty = forwardPortUiData.statusProperty?.icon ?: return

    scopedProperty.set(newIcon)
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardPortUiData = findForwardedPortUiDataForPort(port) ?: return
    val scopedProperty = forwardPortUiData.tooltipProperty ?: return
    // Unlike name and description, a null tooltip is passed through as null and not turned into an
    // empty string.
    scopedProperty.set(newTooltip)
  }

  override fun becameReadOnly(
    session: ClientAppSession,
    port: ForwardedPort,
    reason: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val forwardPortUiData = findForwardedPortUiDataForPort(port)
    if (forwardPortUiData == null) {
      logger.info("becameUnprivileged: No such port")
      return
    }
    // The entry is marked read-only and its tooltip is replaced with the given reason.
    forwardPortUiData.isReadOnlyProperty.set(true)
    forwardPortUiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newUrl: String
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }
    val forwardPortUiData = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL is written into the local port value, so for this entry that value holds a
    // URL rather than a port number.
    forwardPortUiData.localPortValueProperty?.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }
    val forwardPortUiData = findForwardedPortUiDataForPort(port) ?: return
    // Everything that depends on the socket state is updated by the UI data itself from the new
    // state.
    forwardPortUiData.updateStateDependentData(newState)
  }

  /**
   * Returns the first entry in the list for this port's kind whose stored forwarded port has the
   * same target port number, or whose remote port text parses to that number, or null if none
   * matches. For example, an entry with remote text "8080" matches target 8080 even when it has no
   * forwarded port value, while the text "abc" can never match through that fallback.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val propertiesList =
      when {
        // Reverse forwarding is checked before exposure, so a configuration that passes both tests
        // is looked up among the reverse forwarded ports.
        isPerClientReversedForwardedPort(port.configuration) -> state.reverseForwardPorts
        isExposedPort(port.configuration) -> state.exposedPorts
        else -> state.directForwardPorts
      }
    val data =
      propertiesList.firstOrNull { forwardPortUiData ->
        val property = forwardPortUiData.forwardedPortProperty?.value
        val comparisonResult = property?.targetPortNumber?.equals(port.targetPortNumber) ?: false
        comparisonResult || forwardPortUiData.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
      }
    // Every lookup is logged, including misses, where the name and value print as null.
    logger.info("find: ${data?.name} ${data?.forwardedPortProperty?.value}")
    return data
  }
}
