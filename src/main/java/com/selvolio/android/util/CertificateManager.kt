package com.selvolio.android.util

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * The app's CA certificate (shipped in assets) and whether the user has it in the device's
 * trusted CA store.
 */
class CertificateManager private constructor(private val context: Context) {

    val certificate: X509Certificate by lazy {
        context.assets.open(CERTIFICATE_ASSET).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
    }

    /** Looks the certificate up in the system CA store on each read; any failure counts as not installed. */
    val isCertificateInstalled: Boolean
        get() = try {
            val keyStore = KeyStore.getInstance(CA_STORE)
            keyStore.load(null)
            keyStore.getCertificateAlias(certificate) != null
        } catch (e: Exception) {
            false
        }

    companion object {
        const val CA_STORE = "AndroidCAStore"
        const val CERTIFICATE_ASSET = "ca_certificate.pem"

        fun getInstance(context: Context): CertificateManager = CertificateManager(context.applicationContext)
    }
}
