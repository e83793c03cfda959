/*
 * Picks what to show from a requested dialog name. Three names run platform actions through the
 * starter, one opens the plugin manager in a settings dialog for the default project, and one
 * opens the full settings dialog. Any other name, or none, shows an error dialog and returns exit
 * code 1. The names, action ids and message keys it compares and passes are kept packed in the
 * companion object. They are unpacked into readable strings the first time decodeString asks for
 * them and cached afterwards. Every call passes the same seed, so its two int arguments alone
 * choose the slot and the key.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

@Suppress("DialogTitleCapitalization")
internal class ShowRequestedDialog(
  private val requestedDialog: String?,
  private val starter: ShowDialogStarter,
) {
  companion object {
    /**
     * The seed is mixed into both the slot and the key of every decodeString call, and only its
     * low 32 bits are used.
     */
    private val seed2 = 119397679151032L

    // Per-position xor values used when unpacking the string table
    private val UNPACK_XOR = intArrayOf(71, 30, 1, 64, 48, 104, 103)

    // Substitution indexed by the low byte of the first encrypted char
    private val SUBSTITUTION = intArrayOf(
      212, 100, 145, 90, 213, 192, 17, 171, 123, 48,
      119, 135, 44, 149, 183, 76, 69, 236, 231, 129,
      21, 251, 126, 136, 147, 182, 227, 94, 196, 220,
      142, 141, 59, 50, 25, 230, 57, 14, 201, 4,
      1, 58, 127, 95, 38, 110, 101, 181, 86, 22,
      185, 195, 81, 71, 93, 203, 7, 70, 152, 111,
      132, 246, 216, 85, 16, 116, 188, 34, 47, 162,
      223, 15, 6, 174, 113, 252, 244, 191, 103, 189,
      87, 242, 250, 112, 72, 11, 164, 198, 68, 109,
      92, 186, 239, 184, 150, 208, 139, 238, 199, 8,
      9, 177, 165, 167, 207, 146, 156, 96, 225, 55,
      253, 67, 169, 214, 125, 115, 193, 83, 133, 160,
      26, 240, 62, 226, 120, 89, 187, 163, 241, 180,
      176, 32, 206, 157, 247, 23, 74, 114, 205, 173,
      80, 5, 148, 51, 13, 204, 39, 229, 211, 61,
      35, 138, 154, 108, 73, 49, 194, 234, 197, 78,
      0, 20, 102, 224, 56, 219, 63, 215, 217, 159,
      118, 170, 254, 41, 202, 104, 232, 88, 158, 19,
      18, 168, 237, 29, 172, 235, 166, 30, 121, 75,
      53, 255, 144, 31, 153, 97, 42, 54, 155, 151,
      84, 60, 40, 3, 233, 45, 64, 143, 27, 134,
      245, 200, 209, 46, 249, 222, 248, 33, 122, 106,
      130, 28, 52, 175, 24, 79, 37, 98, 128, 12,
      66, 36, 140, 221, 243, 228, 190, 131, 137, 179,
      210, 161, 218, 65, 99, 43, 117, 10, 105, 82,
      77, 2, 178, 91, 124, 107,
    )

    /**
     * Built once when the companion loads: each packed segment is cut into chunks, char i of a
     * chunk is xored with the segment key xor UNPACK_XOR[i % 7], and the chunks fill the array in
     * order, one slot each, so the eighth char reuses the first table value.
     */
    private val encryptedStrings: Array<String?> = run {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      // Each segment: packed data, length of its first chunk, xor key
      for ((data, firstChunkLength, key) in listOf(Triple("\u00de\u0022\u008f\u00ae\u00a6\u00f5B\u00f0\u0007\u0007k\u00d6\u00bc\u00ac\u00c6\u0017\u00040&\u0019_\u0005M\u0082\u009f7\u00e7\u0008O\u001e,\u0085\u007f\u0090\u0022X", 8, 22), Triple("_\u0006\u0001_\u0001_\u0001_\u0005\u0003&\u0094\u0007o\u0008@\u0017\u00achH\u0086\u00dd\u00b6\u000e%:\u008a\u00ced\u0016\u008ec\u00b0d\u0093\u00e1\u009cl\u000e\u00f7\u008f\u0085A\u0099\u00d5\u00e5\u0015\u00d0\u00e0O~FY\u0006\u00a2\u00ed\u00e4\u00e8p\u00ec\u000b\u00dd\u000f\u00c7Ql\u009e[\u001b9\u00c2\u00f1", 2, 24))) {
        var chunkLength = firstChunkLength
        // pos starts at -1 so that the increment at the top of the loop lands on 0 for the first
        // chunk and later steps over the length char that closes the previous chunk.
        var pos = -1
        while (true) {
          pos++
          val chars = data.substring(pos, pos + chunkLength).toCharArray()
          var i = 0
          // The do-while touches chars[0] before any check, so a chunk length of 0 would fail, and
          // every chunk holds at least one char.
          do {
            chars[i] = (chars[i].code xor (key xor UNPACK_XOR[i % 7])).toChar()
            i++
          } while (i < chars.size)
          // intern makes equal unpacked strings share one instance.
          strings[count++] = String(chars).intern()
          pos += chunkLength
          // A segment ends exactly when a chunk reaches its end, so no length char follows the
          // last chunk.
          if (pos >= data.length) break
          // the char after a chunk holds the length of the next one
          chunkLength = data[pos].code
        }
      }
      strings
    }

    /**
     * This caches finished strings by slot and is filled lazily by decodeString, so later calls
     * for a filled slot return the cached instance.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    /**
     * Produces a slot's final string in three steps. The slot comes from slotBits and the seed,
     * and a table lookup on the first char gives a shift. Two running keys then undo the chars one
     * by one: one for even positions and one for odd, each a byte of keyBits xor the seed, less
     * the shift.
     */
    private fun decodeString(seed: Long, slotBits: Int, keyBits: Int): String {
      val seedBits = seed.toInt()
      // Only the low 16 bits name the slot, and the result must land in 0..16 for both arrays.
      val slot = (slotBits xor seedBits xor 0xffff83ba.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // The !! requires the companion's table to have filled this slot.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The shift depends on the low byte of the first char as it stands before decoding, since
      // the loop changes chars[0] only afterwards.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = keyBits xor seedBits
      // Wrapping keeps each key in 0..255; for example, a low byte of 0x10 with a shift of 0x30
      // gives -32, which becomes 224.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      // The odd key starts from bits 8..15 of mixed instead of the low byte.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key rotates right by 3 within a byte and takes in the char just decoded, so every
          // char depends on all earlier chars of the same parity, and the and 0xff keeps the key a
          // byte.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is stored in its slot, so each slot goes through this loop once per cache fill.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  suspend operator fun invoke(): CliResult {
    // Builds the error from a bundle pattern that takes the requested name, or a fallback string
    // when none was given. It shows the error in a modal error dialog titled through CommonBundle
    // and returns the same text with exit code 1.
    fun showError(): CliResult {
      val message = CodeWithMeUnattendedHostBundle.message(decodeString(seed2, -1883294706, -1883304419), requestedDialog ?: decodeString(seed2, -1883294705, -1883285624))
      Messages.showErrorDialog(message, CommonBundle.message(decodeString(seed2, -1883294708, 1883285278)))
      return CliResult(1, message)
    }

    // Each branch compares requestedDialog with an unpacked name by equality, so a null request
    // matches none and ends in showError.
    return when (requestedDialog) {
      decodeString(seed2, -1883294720, 1883281742) -> {
        starter.invokeAction(decodeString(seed2, -1883294709, 1883276980))
        CliResult.OK
      }
      decodeString(seed2, -1883294719, -1883303808) -> {
        starter.invokeAction(decodeString(seed2, -1883294712, 1883287905))
        CliResult.OK
      }
      decodeString(seed2, -1883294714, 1883290447) -> {
        starter.invokeAction(decodeString(seed2, -1883294711, -1883298349))
        CliResult.OK
      }
      decodeString(seed2, -1883294717, -1883306894) -> {
        // getServiceAsync suspends until the ProjectManager service is available, and the dialog
        // opens for the default project, not for any opened one.
        val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).getDefaultProject()
        val configurable = PluginManagerConfigurable()
        // The finally frees the configurable's UI resources even when the dialog throws.
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        }
        finally {
          configurable.disposeUIResources()
        }
        CliResult.OK
      }
      decodeString(seed2, -1883294718, -1883294313) -> {
        val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).getDefaultProject()
        // Spreads the default project's configurable groups into one settings dialog.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
        CliResult.OK
      }
      else -> showError()
    }
  }
}
