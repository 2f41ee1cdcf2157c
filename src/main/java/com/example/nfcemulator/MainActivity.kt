/*
 * Lets the user store a line of text under the "nfc_data" preference, and makes NfcEmulatorService
 * the preferred card-emulation service while this screen is in the foreground. onCreate quits
 * early when the device has no NFC adapter. Otherwise it fills the lateinit fields that onResume,
 * onPause and updateNfcStatus read, then wires the views in setupUI. The service reads the same
 * preference file and key, so the saved text is what it serves to a reader.
 */
package com.example.nfcemulator

import android.content.ComponentName
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var cardEmulation: CardEmulation
    private lateinit var serviceComponentName: ComponentName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // NFC adaptörünü al
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // Stopping here leaves the lateinit fields unset, and the return keeps setupUI from
        // running and reading nfcAdapter.
        if (adapter == null) {
            // NFC desteği yoksa kullanıcıyı uyar ve çık
            Toast.makeText(this, R.string.toast_no_nfc, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        nfcAdapter = adapter
        cardEmulation = CardEmulation.getInstance(nfcAdapter)
        
        // Servis bileşen adını oluştur
        serviceComponentName = ComponentName(this, NfcEmulatorService::class.java)
        
        setupUI()
    }

    private fun setupUI() {
        val dataInput = findViewById<EditText>(R.id.dataInput)
        val saveButton = findViewById<Button>(R.id.saveButton)
        val nfcStatus = findViewById<TextView>(R.id.nfcStatus)
        val nfcSettingsButton = findViewById<Button>(R.id.nfcSettingsButton)
        val paymentSettingsButton = findViewById<Button>(R.id.paymentSettingsButton)

        // Kayıtlı veriyi yükle
        val prefs = getSharedPreferences("nfc_prefs", MODE_PRIVATE)
        dataInput.setText(prefs.getString("nfc_data", ""))

        saveButton.setOnClickListener {
            // The trimmed text is both checked and stored, so input made only of spaces counts as
            // empty and is rejected with a toast.
            val data = dataInput.text.toString().trim()
            if (data.isEmpty()) {
                Toast.makeText(this, R.string.toast_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Veriyi kaydet
            prefs.edit().putString("nfc_data", data).apply()
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
        }

        // Ayarlar düğmeleri
        nfcSettingsButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        }

        paymentSettingsButton.setOnClickListener {
            // Doğrudan varsayılan ödeme uygulamaları sayfasına git
            try {
                // If no activity handles the payment settings action, startActivity throws and the
                // catch opens the general NFC settings instead.
                startActivity(Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS))
            } catch (e: Exception) {
                // Genel NFC ayarlarına fallback
                startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
        }

        updateNfcStatus(nfcStatus)
    }

    private fun updateNfcStatus(statusTextView: TextView) {
        // The adapter is queried on every call, so the label shows a change made in system
        // settings only when this runs again, as it does in onResume.
        val statusText = if (nfcAdapter.isEnabled) "Enabled (Açık)" else "Disabled (Kapalı)"
        statusTextView.text = "${getString(R.string.status_nfc)} $statusText"
    }

    override fun onResume() {
        super.onResume()
        updateNfcStatus(findViewById(R.id.nfcStatus))
        // Aktivite ön plana geldiğinde bu servisi varsayılan NFC servisi olarak kaydet
        val success = cardEmulation.setPreferredService(this, serviceComponentName)
        // setPreferredService returns false on failure, which is only logged while the screen
        // keeps working.
        if (!success) {
            Log.e("MainActivity", "Failed to set preferred service")
        }
    }

    override fun onPause() {
        super.onPause()
        // Uygulama arka plana geçerken tercih edilen servisi kaldır
        cardEmulation.unsetPreferredService(this)
    }
}
