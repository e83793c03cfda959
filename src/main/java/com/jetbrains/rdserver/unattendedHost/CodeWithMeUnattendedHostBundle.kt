/*
 * Looks up a pattern by key in the messages.CodeWithMeUnattendedHostBundle resource bundle and
 * fills its placeholders with MessageFormat.
 */
package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

internal object CodeWithMeUnattendedHostBundle {
    private val bundle = ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle")

    /**
     * A key the bundle lacks makes getString throw MissingResourceException.
     */
    fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
