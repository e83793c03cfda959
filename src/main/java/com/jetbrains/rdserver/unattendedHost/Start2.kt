package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager

internal class Start2 {
    internal suspend fun invoke() {
        ApplicationManager.getApplication().exit(false, true, false)
    }
}
