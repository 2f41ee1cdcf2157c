package com.example.nfcemulator

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NdefHelperTest {
    @Test
    fun urlWithoutSchemeGetsHttps() {
        val message = NdefHelper.createNdefMessage("example.org/page")
        // Short record, TNF well-known, type "U", prefix code 04 for "https://".
        assertArrayEquals(byteArrayOf(0xD1.toByte(), 1, 17, 'U'.code.toByte(), 4) + "example.org/page".toByteArray(),
            message.toByteArray())
    }

    @Test
    fun telUriWithoutDotIsUriRecord() {
        // Prefix code 05 stands for "tel:".
        assertArrayEquals(byteArrayOf(0xD1.toByte(), 1, 8, 'U'.code.toByte(), 5) + "5551234".toByteArray(),
            NdefHelper.createNdefMessage("tel:5551234").toByteArray())
    }

    @Test
    fun nlenIsBigEndianPastOneByte() {
        val message = NdefHelper.createNdefMessage("a".repeat(300))
        val file = NdefHelper.getFullNdefFile(message)
        // A 303-byte text payload needs a long record: 1 + 1 + 4 + 1 + 303 = 310 = 0x0136 bytes.
        assertArrayEquals(byteArrayOf(0x01, 0x36) + message.toByteArray(), file)
    }
}
