// Stand-in for a phone or emulator: the project drives no real device. Its screen is the text of a
// file, one element a line, so whoever writes the file changes what the device shows.
package app.flow

import java.io.File

class StandInDevice(override val serial: String, override val platform: String, private val screenFile: File) : Device {
    /** The file's text; null, as for a device that does not answer, while there is no file. */
    override fun screen(): String? = screenFile.takeIf { it.isFile }?.readText()
}
