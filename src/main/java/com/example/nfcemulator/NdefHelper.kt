package com.example.nfcemulator

import android.nfc.NdefMessage
import android.nfc.NdefRecord

object NdefHelper {
    /**
     * Verilen metni veya URL'yi bir NDEF mesajına dönüştürür.
     * URL (http://, https://, rtsp://, mailto:, tel:) veya normal metin ayırt edilir.
     */
    fun createNdefMessage(data: String): NdefMessage {
        val text = data.trim()
        
        // Basit URL kontrolü
        // A tel: URI is often digits alone, with no dot
        val record = if ((text.contains(".") || text.startsWith("tel:")) && !text.contains(" ")) {
            // URL gibi görünüyorsa URI record oluştur
            val uri = if (text.startsWith("http://") || text.startsWith("https://") || 
                          text.startsWith("rtsp://") || text.startsWith("mailto:") || 
                          text.startsWith("tel:")) {
                text
            } else {
                "https://$text" // Varsayılan olarak https ekle
            }
            NdefRecord.createUri(uri)
        } else {
            // Normal metin
            NdefRecord.createTextRecord("en", text)
        }

        return NdefMessage(record)
    }

    /**
     * NDEF mesajını standart NDEF dosyası (NLEN + Message) formatında döndürür.
     * NLEN 2 byte'lık bir uzunluk bilgisidir.
     */
    fun getFullNdefFile(ndefMessage: NdefMessage): ByteArray {
        val messageBytes = ndefMessage.toByteArray()
        val nlen = messageBytes.size
        // NLEN is big-endian and keeps only the low 16 bits of the size. A 300-byte message gives
        // 0x01 0x2C.
        val nlenBytes = byteArrayOf(
            (nlen shr 8).toByte(),
            (nlen and 0xFF).toByte()
        )
        return nlenBytes + messageBytes
    }
}
