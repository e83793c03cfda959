/*
 * Exits the running application without forcing it, as already confirmed and without a restart.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager

internal class ExitApplication {
    internal suspend fun invoke() {
        ApplicationManager.getApplication().exit(false, true, false)
    }
}
