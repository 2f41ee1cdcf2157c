/*
 * Answers reader command APDUs so the device serves one NDEF file built from the saved "nfc_data"
 * preference. processCommandApdu dispatches on the instruction byte to handleSelect or handleRead.
 * The two share selectedFile: a file select sets it, while an application select or deactivation
 * clears it, so a reader must select a file before reading. refreshNdefCache rebuilds the file
 * bytes each time the NDEF application is selected, and reads return slices of that cache or of
 * the fixed capability data, followed by a status word.
 */
package com.example.nfcemulator

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log

class NfcEmulatorService : HostApduService() {

    companion object {
        private const val TAG = "NfcEmulatorService"
        
        // AIDs
        private val AID_NDEF = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
        private val AID_PROPRIETARY = byteArrayOf(0xF0.toByte(), 0x01, 0x02, 0x03, 0x04, 0x05, 0x06)
        
        // APDU Commands
        private const val SELECT_INS: Byte = 0xA4.toByte()
        private const val READ_INS: Byte = 0xB0.toByte()
        
        // Status Words (SW)
        private val SUCCESS_SW = byteArrayOf(0x90.toByte(), 0x00)
        private val FAILURE_SW = byteArrayOf(0x6A, 0x82.toByte()) // File not found

        // Dosya ID'leri
        private val CC_FILE_ID = byteArrayOf(0xE1.toByte(), 0x03)
        private val NDEF_FILE_ID = byteArrayOf(0xE1.toByte(), 0x04)

        // Capability Container (CC) verisi (Standart 15 byte)
        // CCLEN (2), Mapping Version (1), MLe (2), MLc (2), TLV (8)
        private val CC_CONTENT = byteArrayOf(
            0x00, 0x0F,                        // CCLEN: 15 bytes
            0x20,                              // Mapping Version: 2.0
            0x00, 0xFF.toByte(),               // MLe: 255
            0x00, 0xFF.toByte(),               // MLc: 255
            0x04,                              // T: NDEF File Control TLV
            0x06,                              // L: 6 bytes
            0xE1.toByte(), 0x04,               // File ID
            0x7F, 0xFF.toByte(),               // Max NDEF file size
            0x00, 0xFF.toByte()                // Read/Write access
        )
    }

    enum class SelectedFile { NONE, CC, NDEF }
    
    /**
     * Stays null until the first NDEF application select, and becomes null again if building
     * fails; NDEF file reads fail while it is null.
     */
    private var cachedNdefFile: ByteArray? = null
    private var selectedFile = SelectedFile.NONE

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        // Index 1 holds the instruction byte, so at least two bytes are needed before dispatching.
        if (commandApdu == null || commandApdu.size < 2) return FAILURE_SW

        val ins = commandApdu[1]
        
        return when (ins) {
            SELECT_INS -> handleSelect(commandApdu)
            READ_INS -> handleRead(commandApdu)
            else -> FAILURE_SW
        }
    }

    private fun handleSelect(apdu: ByteArray): ByteArray {
        if (apdu.size < 5) return FAILURE_SW
        
        val p1 = apdu[2]
        // Masking reads Lc as 0..255, so a byte of 0xFF counts as 255, not -1.
        val lc = apdu[4].toInt() and 0xFF
        
        // Select by AID (P1 = 0x04)
        if (p1 == 0x04.toByte()) {
            // Guards the slice against a command shorter than its declared data length.
            if (apdu.size < 5 + lc) return FAILURE_SW
            val aid = apdu.sliceArray(5 until 5 + lc)
            
            return when {
                aid.contentEquals(AID_NDEF) -> {
                    // Selecting an application clears any file choice, so reads fail until a file
                    // is selected again.
                    selectedFile = SelectedFile.NONE
                    // Cihazı NDEF için hazırla - veriyi tazele
                    refreshNdefCache()
                    SUCCESS_SW
                }
                aid.contentEquals(AID_PROPRIETARY) -> {
                    selectedFile = SelectedFile.NONE
                    SUCCESS_SW
                }
                else -> FAILURE_SW
            }
        }
        
        // Select by File ID (P1 = 0x00)
        if (p1 == 0x00.toByte()) {
            if (apdu.size < 5 + lc) return FAILURE_SW
            val fileId = apdu.sliceArray(5 until 5 + lc)
            
            return when {
                fileId.contentEquals(CC_FILE_ID) -> {
                    selectedFile = SelectedFile.CC
                    SUCCESS_SW
                }
                fileId.contentEquals(NDEF_FILE_ID) -> {
                    selectedFile = SelectedFile.NDEF
                    SUCCESS_SW
                }
                else -> FAILURE_SW
            }
        }
        
        return FAILURE_SW
    }

    private fun handleRead(apdu: ByteArray): ByteArray {
        if (apdu.size < 5) return FAILURE_SW
        
        // P1 and P2 form a big-endian offset: for 00 B0 00 02 0F, the offset is 2 and le is 15.
        val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
        val le = apdu[4].toInt() and 0xFF
        
        val data = when (selectedFile) {
            SelectedFile.CC -> {
                if (offset >= CC_CONTENT.size) return FAILURE_SW
                // The end is clipped to the data size, so a large Le returns only the remaining
                // bytes, and an Le of 0 gives an empty slice with just the success word.
                CC_CONTENT.sliceArray(offset until (offset + le).coerceAtMost(CC_CONTENT.size))
            }
            SelectedFile.NDEF -> {
                val file = cachedNdefFile ?: return FAILURE_SW
                if (offset >= file.size) return FAILURE_SW
                file.sliceArray(offset until (offset + le).coerceAtMost(file.size))
            }
            else -> return FAILURE_SW
        }
        
        return data + SUCCESS_SW
    }

    private fun refreshNdefCache() {
        try {
            val prefs = getSharedPreferences("nfc_prefs", MODE_PRIVATE)
            val dataStr = prefs.getString("nfc_data", "https://example.com") ?: "https://example.com"
            val message = NdefHelper.createNdefMessage(dataStr)
            // For example, a 20-byte message becomes a 22-byte file that starts with 0x00 0x14.
            cachedNdefFile = NdefHelper.getFullNdefFile(message)
            Log.d(TAG, "NDEF Cache refreshed with data: $dataStr")
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing NDEF cache", e)
            // With the cache cleared, later NDEF reads return the failure word instead of bytes
            // from an earlier build.
            cachedNdefFile = null
        }
    }

    override fun onDeactivated(reason: Int) {
        Log.d(TAG, "Service Deactivated. Reason: $reason")
        // Resets the file choice so the next reader session must select again; the cached file is
        // kept.
        selectedFile = SelectedFile.NONE
    }
}
