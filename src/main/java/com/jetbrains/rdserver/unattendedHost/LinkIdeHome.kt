/*
 * Places a symbolic link at linkPath that points to ideHome; anything already at linkPath makes
 * the call throw.
 */
package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

internal class LinkIdeHome(private val linkPath: Path, private val ideHome: Path) {
     internal suspend operator fun invoke() : Path {
            return Files.createSymbolicLink(linkPath, ideHome)
        }
    }
