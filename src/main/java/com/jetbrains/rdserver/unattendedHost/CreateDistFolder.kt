/*
 * Creates the given folder and any missing parents and returns its path; a folder that already
 * exists is no error.
 */
package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

internal class CreateDistFolder(private val userProvidedDist: Path) {
      internal suspend operator fun invoke() : Path  {
            return Files.createDirectories(userProvidedDist)
    }
}
