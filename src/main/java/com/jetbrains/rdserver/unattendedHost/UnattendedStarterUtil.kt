/*
 * Prepares and launches the unattended host mode of a remote development backend. premain runs
 * early: it picks a new-UI override, records through needsToStoreNewUiInStart whether that
 * override must be saved, and switches the mode manager into unattended mode. start runs later. It
 * applies the initial configuration tweaks and saves the override on the EDT when flagged. It then
 * parses the -l and -p options, records the restart arguments and initializes unattended mode
 * inside a telemetry span. Most text values come from decrypt, which reads a table that
 * decodeSegments builds once when the object initializes.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

import io.opentelemetry.api.trace.StatusCode

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal object UnattendedStarterUtil {
  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Set only by premain, when the chosen override differs from the current UI state, and read by
   * start, so premain must run before start for the override to be saved.
   */
  internal var needsToStoreNewUiInStart = false

  // Per-position masks applied to the packed string segments
  private val SEGMENT_MASKS = intArrayOf(105, 102, 97, 125, 91, 52, 36)

  // Maps the first character of an encoded string to the offset of its stream keys
  private val KEY_PERMUTATION = intArrayOf(
    91, 236, 60, 95, 96, 112, 189, 41, 83, 162,
    58, 252, 111, 0, 237, 97, 224, 56, 174, 118,
    146, 249, 193, 241, 133, 90, 37, 88, 29, 62,
    123, 176, 119, 36, 15, 190, 80, 234, 66, 50,
    152, 135, 102, 89, 212, 138, 178, 145, 216, 40,
    194, 170, 248, 147, 134, 151, 128, 185, 21, 22,
    214, 103, 38, 78, 215, 195, 48, 2, 121, 100,
    104, 217, 164, 46, 140, 158, 218, 108, 233, 93,
    165, 45, 231, 110, 99, 70, 122, 3, 205, 184,
    139, 177, 114, 191, 143, 101, 53, 92, 113, 183,
    86, 47, 42, 153, 44, 136, 14, 250, 198, 26,
    17, 79, 141, 31, 77, 137, 30, 206, 43, 25,
    172, 35, 243, 76, 227, 222, 223, 181, 115, 161,
    209, 244, 126, 12, 52, 116, 225, 82, 175, 247,
    65, 132, 75, 71, 155, 239, 124, 196, 85, 11,
    199, 200, 19, 98, 226, 166, 130, 163, 81, 204,
    67, 160, 159, 188, 94, 7, 1, 32, 157, 127,
    210, 203, 235, 64, 55, 16, 6, 228, 238, 61,
    202, 87, 219, 201, 4, 187, 168, 9, 229, 254,
    251, 179, 131, 20, 72, 246, 125, 10, 171, 148,
    5, 154, 39, 28, 150, 73, 253, 8, 54, 117,
    129, 18, 105, 192, 208, 107, 120, 24, 68, 211,
    232, 34, 27, 156, 180, 207, 63, 173, 49, 213,
    169, 245, 167, 221, 149, 240, 242, 182, 23, 186,
    142, 13, 109, 57, 59, 51, 197, 230, 255, 84,
    33, 144, 69, 220, 74, 106
  )

  /**
   * Declared after SEGMENT_MASKS and KEY_PERMUTATION because property initializers run in order,
   * and decodeSegments reads SEGMENT_MASKS while this property initializes.
   */
  private val encodedStrings: Array<String?> = decodeSegments()
  /**
   * Cache for decrypt results, indexed the same way as encodedStrings and holding the same 32
   * slots.
   */
  private val decodedStrings = arrayOfNulls<String>(32)

  internal fun premain() {
    val key = 97922297996120L
    UnattendedHostRemoteControlHandler.isControlFlagSet()

    // The override text comes from a reflectively resolved static call with one decrypted
    // argument; toBooleanWithNumerics turns it into a Boolean or null, and null leads to the
    // marker-file check below.
    val overrideArgs = ReflectiveCalls.packArgs(decrypt(-1338617910 - -9880, 1338617910 + 13040, key.toInt()))
    val overrideValue = callStatic(ReflectiveCalls.resolveMethod(-6791617339796770311L, key), overrideArgs) as String?
    var newUiOverrideFlag: Boolean? = UnattendedModeManagerImpl.toBooleanWithNumerics(overrideValue)

    if (newUiOverrideFlag == null) {
      // When no explicit override is given, the new UI is forced on only if this file in the
      // config directory is missing; if the file exists the flag stays null and nothing is
      // overridden.
      val markerFile = PathManager.getConfigDir().resolve(decrypt(-1338617910 - -9879, 1338617910 - 11976, key.toInt()))
      if (!Files.exists(markerFile)) {
        logger.info(decrypt(-1338617910 - -9885, -1338617910 - -6869, key.toInt()))
        newUiOverrideFlag = true
      }
    } else {
      logger.info(decrypt(-1338617910 - -9881, 1338617910 - 3018, key.toInt()) + newUiOverrideFlag +
                  decrypt(-1338617910 - -9878, -1338617910 - 5285, key.toInt()))
    }
    // The override is applied only when it differs from the current state, so start stores nothing
    // when the UI already matches.
    if (newUiOverrideFlag != null && newUiOverrideFlag != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(newUiOverrideFlag)
      needsToStoreNewUiInStart = true
    }
    // Unattended mode is switched on whatever the override outcome was.
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  private fun setupInitialConfiguration() {
    val key = 80303063820288L

    // The early return below skips all three reflective calls when no tweaks are needed.
    val needTweaks = UnattendedHostRemoteControlHandler.needsTweaks()
    logger.info(decrypt(-60292200 - -14756, 60292200 - 31045, key.toInt()))
    if (!needTweaks) {
      return
    }

    // All three calls go through the same resolved method and differ only in their pair of
    // decrypted arguments; the first pair is passed only when all projects are to be trusted.
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArgs = ReflectiveCalls.packArgs(
        decrypt(-60292200 - -14757, 60292200 - 27287, key.toInt()),
        decrypt(-60292200 - -14746, 60292200 - 28050, key.toInt())
      )
      callStatic(ReflectiveCalls.resolveMethod(-1352300093846118402L, key), trustArgs)
    }

    val tweakArgs = ReflectiveCalls.packArgs(
      decrypt(-60292200 - -14747, 60292200 - 26998, key.toInt()),
      decrypt(-60292200 - -14744, -60292200 - -30612, key.toInt())
    )
    callStatic(ReflectiveCalls.resolveMethod(-1352300093846118402L, key), tweakArgs)

    val extraTweakArgs = ReflectiveCalls.packArgs(
      decrypt(-60292200 - -14745, -60292200 - -13480, key.toInt()),
      decrypt(-60292200 - -14750, -60292200 - -7713, key.toInt())
    )
    callStatic(ReflectiveCalls.resolveMethod(-1352300093846118402L, key), extraTweakArgs)
  }

  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val cliParser = DefaultParser()
    val cliOptions: Options = buildCommonRemoteModeCliOptions()
    // Passing true as stopAtNonOption stops parsing at the first unrecognized token and keeps it
    // and everything after it as leftovers, so lineArgs.args is the input minus the -l and -p
    // options and their values.
    val lineArgs = cliParser.parse(cliOptions, args.toTypedArray(), true)
    return lineArgs.args
  }

  internal suspend fun start(defaultPort: Port, args: List<String>, overrideOptionSet: Options? = null) {
    val key = 29453717114223L
    UnattendedHostRemoteControlHandler.isControlFlagSet()

    // In a headless environment the icon manager is activated before any configuration work runs.
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }
    setupInitialConfiguration()
    CustomInstallPathHelper.checkPath()

    // The store runs on the EDT with any modality, so an open modal dialog does not delay it.
    if (needsToStoreNewUiInStart) withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      NewUiValue.storeOverriddenNewUiValue()
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // Only the default option set parses leniently; with a caller-supplied set stopAtNonOption is
    // false, so an unknown option makes parse throw.
    val cmd = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

    // A -p value that is not a number throws NumberFormatException from toInt; without -p the
    // caller's defaultPort is used.
    val port = cmd.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: defaultPort
    // Without -l the host stays null; with it, getByName may resolve a host name and throws if it
    // cannot.
    val host = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // The restart arguments start with one fixed entry and then repeat each given -l or -p as a
    // flag and value pair, so a restart reuses the same address and port.
    val backendCmdlineArgs = mutableListOf(decrypt(1168620120 - 25107, -1168620120 - -20627, key.toInt()))
    cmd.getOptionValue('l')?.let {
      backendCmdlineArgs.addAll(listOf(decrypt(1168620120 - 25108, -1168620120 - -27121, key.toInt()), it))
    }
    cmd.getOptionValue('p')?.let {
      backendCmdlineArgs.addAll(listOf(decrypt(1168620120 - 25105, -1168620120 - -26321, key.toInt()), it))
    }
    Restarter.setMainAppArgs(backendCmdlineArgs)

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decrypt(1168620120 - 25106, 1168620120 - 33667, key.toInt()))
      .startSpan()
    try {
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(host, port)

        // The !! throws when no direct link is available; that exception reaches the Throwable
        // branch and marks the span as failed.
        val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        println(decrypt(1168620120 - 25109, -1168620120 + 37109, key.toInt()) + directLink)
        logger.info(decrypt(1168620120 - 25110, -1168620120 - -32576, key.toInt()) + directLink)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without an error status, so a cancelled start does not appear as
      // a failure in the trace.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      // The span is ended on every path, including success, cancellation and failure.
      span.end()
    }
  }

  /**
   * Both options take exactly one argument, and their short names l and p are the ones start reads
   * with getOptionValue.
   */
  internal fun buildCommonRemoteModeCliOptions() = Options().apply {
    val key = 138669984676574L
    addOption(
      Option.builder("l").longOpt(decrypt(1624481580 - 61231, 1624481580 - 64222, key.toInt()))
        .desc(decrypt(1624481580 - 61230, -1624350510 - 61874, key.toInt())).hasArg()
        .argName(decrypt(1624481580 - 61229, -1624350510 - 61313, key.toInt())).build()
    )
    addOption(
      Option.builder("p")
        .longOpt(decrypt(1624481580 - 61236, 1624481580 - 43001, key.toInt()))
        .desc(decrypt(1624481580 - 61235, 1624481580 - 60844, key.toInt())).hasArg()
        .argName(decrypt(1624481580 - 61234, -1624481580 + 60376, key.toInt())).build()
    )
  }

  // Invokes a static method and rethrows what the target itself threw
  private fun callStatic(method: Method, args: Array<out Any?>): Any? {
    try {
      // A null receiver means only static methods can be invoked here.
      return method.invoke(null, *args)
    }
    catch (e: InvocationTargetException) {
      // Unwrapping the reflection wrapper lets callers see the exception the target method itself
      // threw.
      throw e.targetException
    }
  }

  // Splits each packed segment into length-prefixed chunks and unmasks them with the segment's key
  private fun decodeSegments(): Array<String?> {
    // The table has 32 slots, so all segments together must yield at most 32 chunks or the write
    // below goes out of bounds.
    val table = arrayOfNulls<String>(32)
    var count = 0
    // Each triple holds the packed data, the length of its first chunk and the key of that
    // segment.
    for ((data, firstLength, segmentKey) in listOf(Triple("!\u00e7[6\u000bk\u00e2\u00f8\u00be~:\u000ac\u00c8\u00a2\u00a0z\u00f8\u0008Z6\u00d7n\u0097\u0017#Ma\u00ddyg3H\u008f-u\u005ch2\u00f4\u00ec/z,\u009aC\u00ba\u0009\u00ef\u0019?\u0090\u0002\u0011[f\u0014s\u00de\u007f\u00ac\u001a\u0081\u009fS\u00f1\u00c7PG\u0086\u00cd\u0092a\u0089\u0088;Q.\u0012\u0085\u00b6\u00a2?2X\u0099/\u0089\u000b^N\u00b4\u0003\u00f6\u00cdD;Y\u00f4\u00f9\u0001n4bS\u005cy\u00b1\u0018\u00ff\u00ef0\u009b4\u0000\u00b1\u00a1\u00d8\u00a3xQ\u00d4\u00d5\u00e5\u00dffS\u00d6\u009a\u00aa\u001a|s\u00cd1x\u00d2\u0012\u0007\u008ah\u0084b\u00a0{Y\u00cd\u00c1;A\u00d7\u00ed-\u00b7D9\u00a2\u00c4\u00e6\u00dcKo\u00f9\u00c6\u00b9\u008c-\u009e\u009c\u00db\u00d1SF\u0011\u00c3v\u00bdD\u00f9B\u008d\u0012\u0000\u00db\u00f1\u00c4\u00dd\u00ea\u00be\u000b\u00dd\u00a5\u00fc\u00bd\u0017k\u0001\u0080\u0094_\u0083j\u00d9\u00ae\u0007p#)\u00db5L\u0018w\u0017V\u00fc@@\u007fM\u00de.\u0091\u00c1W3\u0011\u00ef\u00e5i\u008ej\u0017\u00d6\u000eo\u00b8\u0004m\u0014\u0089\u008d&p\u00fa\u0084\u00cf\u00ba\u0006\u008d\u00da\u0018\u001d\u00d7\u00b9\u00b1\u00cfLy\u008e\u00a9\u00de5\u00fb\u00973\u00d3\u00c5\u00f0J8\u00e9\u00dd\u00b7B\u00a9\u00b8\u0017\u00cb\u00dfV\u0005\u00bf\u001e\u009a\u00abG\u0016x\u000a\u0085\u00d1\u0087\u00c2\u00d5\u00a28\u00e0\u00c4\u00a7q\u0084\u00c9\u0087'=\u00cb\u00c4M\u00b8\u00044-\u00a2\u00aa\u0001n\u0001n\u0001n\u000e\u001c\u00c1\u0092\u00b9\u00fb\u00d4C?\u00ab\u00c0\u00a2\u000f\u001a\u00bf\u0002\u00e7\u00dd\u0002\u00f7\u00ae\u00144?\u0097f[/W@)/\u00f2\u00f2\u0010\u00009\u008c\u0013\u00bbz2\u0001n\u0001n\u000bV\u00d5\u000b\u0000\u0095\u00b3W\u00f1\u00c0\u000ch\u0022U=k\u001d\u0099\u0010\u00d6\u0085\u00f0\u0098!\u00c1\u00faN\u001bS\u008d\u0080k\u00d6\u0012\u00eb\u00d8B\u00e0\u001e\u00ec\u0082\u0015\u001e\u001fcT\u00ca\u0001n\u0006\u00d7+\u00c3\u0003\u0090\u00882\u00c1\u0000\u009e\u00cc\u00ce\u00aa\u00cb`\u0015\u00ec.\u00e3\u00f4F\u00a6\u00b5\u00eb\u0009!\u0017.a\u0088\u00c5\u00c9\u00da\u00a5\u00ec\u00f1\u00be\u00ba\u00f0\u008b\u009e\u00d22\u0092\u00a6\u00c9\u00a3\u00c6|\u0087\u00ee!\u00c6I\u0085WX\u0007i\u00e7\u00af0\u00e85\u000f", 25, 7), Triple("@0_V1\u0083\u00c0\u0003H\u001c\u000b\u0090C\u0009~\u0015\u009fV?\u00db\u00dej\u00df\u00a62\u0081\u0095\u0093&\u008dM\u009b\u00bbl\u0001h\u00ca\u0091\u00de\u0083\u00ee\u00ceK\u0098\u008a?^{Dy\u00d3n u\u0004\u00dc\u0080\u00cc@", 4, 49))) {
      var position = 0
      var chunkLength = firstLength
      while (true) {
        // Only the first chunk length comes from the triple; each later chunk is preceded by one
        // character whose code is its length, so with firstLength 4, characters 0 to 3 form the
        // first entry and character 4 gives the next length.
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The mask cycles every 7 characters, so index 7 reuses SEGMENT_MASKS[0] and index 8
          // reuses SEGMENT_MASKS[1], each combined with the segment key.
          chars[index] = (chars[index].code xor (segmentKey xor SEGMENT_MASKS[index % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        position += chunkLength
        // The data must end exactly after a chunk; otherwise the next iteration reads a length
        // prefix past the end or a chunk that overruns.
        if (position >= data.length) break
        chunkLength = data[position].code
        position++
      }
    }
    return table
  }

  // Decodes and caches the string table entry selected by id and key
  private fun decrypt(id: Int, seed: Int, key: Int): String {
    // Only the low 16 bits are kept, and the result must fall below 32 to address a slot.
    val index = (id xor key xor 0xffffd53a.toInt()) and 0xffff
    // A cached entry is returned regardless of seed, so later calls with the same index get the
    // first decoded text.
    decodedStrings[index]?.let { return it }
    // The !! throws if the slot was never filled by decodeSegments.
    val chars = encodedStrings[index]!!.toCharArray()
    // The low byte of the first character selects the offset subtracted from both starting keys.
    val offset = KEY_PERMUTATION[chars[0].code and 0xff]
    val mixed = seed xor key
    // Subtracting the offset can go negative and is wrapped back into 0 to 255; for example a low
    // byte of 10 with offset 91 gives -81, which becomes 175.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    // The odd-position key starts from the second byte of seed xor key and is wrapped the same
    // way.
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate rolling keys. After each character is decoded, its key
    // is rotated right by 3 within 8 bits and xored with the decoded code, so decoding must run
    // front to back. For example key 1 rotates to 32.
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    // The interned result is cached so each index is decoded only once.
    val result = String(chars).intern()
    decodedStrings[index] = result
    return result
  }
}
