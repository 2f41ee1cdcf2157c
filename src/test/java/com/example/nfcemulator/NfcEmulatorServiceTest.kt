/*
 * Robolectric tests for the host APDU service, which is found the same way the NFC stack finds it:
 * the single service in this package that the manifest registers for the HOST_APDU_SERVICE action.
 * readTag() replays a Type 4 tag read over one service instance: select the NDEF AID, read the
 * capability container, select the NDEF file, read its 2-byte big-endian length, then read the
 * message. The tests check the registered AIDs, what the reader returns before and after a save,
 * and which commands get 6A82 instead of 9000. File selection persists between commands on one
 * instance, so the order of sends matters.
 */
package com.example.nfcemulator

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class NfcEmulatorServiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * single() fails unless exactly one service in this package declares the action.
     */
    private val registered
        get() = app.packageManager.queryIntentServices(
            Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA
        ).single().serviceInfo

    /** The service the NFC stack binds: the one the manifest registers for HOST_APDU_SERVICE. */
    private fun reader(): HostApduService {
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(registered.name) as Class<HostApduService>
        // Only create() runs, so processCommandApdu is called directly without binding.
        return Robolectric.buildService(serviceClass).create().get()
    }

    /**
     * Reads each pair of hex digits as one byte, so "9000" becomes two bytes.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun HostApduService.send(apdu: String) = processCommandApdu(hex(apdu), null)

    private val ok = hex("9000")
    private val notFound = hex("6A82")

    @Test
    fun registeredForBothAids() {
        val info = registered
        assertEquals(NfcEmulatorService::class.java.name, info.name)
        assertEquals("android.permission.BIND_NFC_SERVICE", info.permission)
        val xml = info.loadXmlMetaData(app.packageManager, HostApduService.SERVICE_META_DATA)
        val aids = mutableListOf<String>()
        // Collects every aid-filter name in document order; the comparison below depends on that
        // order.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "aid-filter") {
                aids += xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
            }
        }
        assertEquals(listOf("D2760000850101", "F0010203040506"), aids)
    }

    /** A Type 4 tag reader's whole read: returns the NDEF message without its NLEN. */
    private fun HostApduService.readTag(): ByteArray {
        assertArrayEquals(ok, send("00A4040007D276000085010100"))
        assertArrayEquals(ok, send("00A4000C02E103"))
        // The whole expected CC, 15 data bytes plus the status, is compared, so any change to the
        // service's capability container must be made here too.
        assertArrayEquals(hex("000F2000FF00FF0406E1047FFF00FF9000"), send("00B000000F"))
        assertArrayEquals(ok, send("00A4000C02E104"))
        val nlen = send("00B0000002")
        assertEquals(4, nlen.size)
        // The two NLEN bytes are joined big-endian: 0x00, 0x10 gives 16.
        val length = ((nlen[0].toInt() and 0xFF) shl 8) or (nlen[1].toInt() and 0xFF)
        // Le is formatted as two hex digits, so this read only fits messages of at most 255 bytes,
        // as both messages here are.
        val message = send("00B00002" + "%02X".format(length))
        // After exactly length data bytes, only the 9000 status may follow.
        assertArrayEquals(ok, message.copyOfRange(length, message.size))
        return message.copyOf(length)
    }

    @Test
    fun readerReadsSavedDataAsNdef() {
        val service = reader()
        // Nothing saved: a URI record, prefix code 04 for "https://".
        assertArrayEquals(hex("D1010C5504") + "example.com".toByteArray(), service.readTag())

        // A new save is served at the next NDEF AID select: a text record, UTF-8, language "en".
        app.getSharedPreferences("nfc_prefs", Context.MODE_PRIVATE).edit().putString("nfc_data", "Hello world").apply()
        // This passes only because the service rereads the saved data at the NDEF AID select that
        // readTag() sends first.
        assertArrayEquals(hex("D1010E5402656E") + "Hello world".toByteArray(), service.readTag())
    }

    @Test
    fun errorAnswers() {
        val service = reader()
        assertArrayEquals(notFound, service.processCommandApdu(null, null))
        assertArrayEquals(notFound, service.send("00"))
        assertArrayEquals(notFound, service.send("00CA000000"))
        assertArrayEquals(notFound, service.send("00B0000002")) // no file selected
        assertArrayEquals(notFound, service.send("00A4040007A000000003101000"))
        // A select with P1 of 08 is refused even for the NDEF file's id.
        assertArrayEquals(notFound, service.send("00A4080002E104"))
        assertArrayEquals(notFound, service.send("00A4000C02E105"))
        assertArrayEquals(ok, service.send("00A4000C02E104"))
        // A read fails here even though the file select succeeded, because the NDEF AID has not
        // been selected on this instance.
        assertArrayEquals(notFound, service.send("00B0000002")) // before the NDEF AID select

        // The proprietary AID answers but selects no file.
        assertArrayEquals(ok, service.send("00A4000C02E103"))
        // Selecting the proprietary AID succeeds but clears the file selected before it, so the
        // next read fails.
        assertArrayEquals(ok, service.send("00A4040007F001020304050600"))
        assertArrayEquals(notFound, service.send("00B000000F"))

        assertArrayEquals(ok, service.send("00A4000C02E103"))
        // Offset 0x0F is one past the CC's 15 bytes.
        assertArrayEquals(notFound, service.send("00B0000F01")) // at the end of the CC

        assertArrayEquals(ok, service.send("00A4040007D276000085010100"))
        assertArrayEquals(ok, service.send("00A4000C02E104"))
        // Offset 0x0100 is 256, beyond the 18-byte file: a 16-byte message plus 2 bytes of NLEN.
        assertArrayEquals(notFound, service.send("00B0010001")) // past the end of the NDEF file
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        // Deactivation drops the file selection, so reading again needs a new select.
        assertArrayEquals(notFound, service.send("00B0000002"))
        // The cached NDEF bytes survive deactivation.
        assertArrayEquals(ok, service.send("00A4000C02E104"))
        // Nothing was saved in this test, so the length is that of the default message: 5 header
        // bytes plus 11 for "example.com" gives 16, which is 0x0010.
        assertArrayEquals(hex("0010") + ok, service.send("00B0000002"))
    }
}
