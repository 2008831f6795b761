/*
 * Registers a JCA Provider that maps the CertificateManager.CA_STORE key store type to this class,
 * so KeyStore.getInstance for that type builds a store backed by the shared certs map. install
 * puts one certificate under a fixed alias and adds the provider. uninstall clears the map and
 * removes the provider, and tests call it in finally so later tests do not see the store. Only
 * certificate entries exist: key methods return null or do nothing, and load and store ignore
 * their streams.
 */
package com.selvolio.android.util

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/** The device's trusted CA store ("AndroidCAStore") for tests: a JCA key store over [certs]. */
class FakeCaStore : KeyStoreSpi() {
    companion object {
        /**
         * Held in the companion because the JCA builds a new FakeCaStore for each getInstance
         * call, and every instance must see the same entries.
         */
        val certs = mutableMapOf<String, Certificate>()
        private val provider = object : Provider("FakeCaStore", "1", "test CA store") {
            // Maps the key store type to this class by name, and the JCA creates the class through
            // its no-argument constructor.
            init { put("KeyStore." + CertificateManager.CA_STORE, FakeCaStore::class.java.name) }
        }

        /**
         * addProvider returns -1 and adds nothing when a provider with this name is already
         * installed, so a second install only replaces the certificate.
         */
        fun install(cert: Certificate) { certs["user:1"] = cert; Security.addProvider(provider) }
        /**
         * removeProvider looks the provider up by the name given in its constructor.
         */
        fun uninstall() { certs.clear(); Security.removeProvider(provider.name) }
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = certs[alias]
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = Unit
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = Unit
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) { certs[alias] = cert }
    override fun engineDeleteEntry(alias: String) { certs.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(certs.keys)
    override fun engineContainsAlias(alias: String) = alias in certs
    override fun engineSize() = certs.size
    override fun engineIsKeyEntry(alias: String) = false
    override fun engineIsCertificateEntry(alias: String) = alias in certs
    /**
     * Scans the entries and returns the alias of the first equal certificate, or null if none
     * matches.
     */
    override fun engineGetCertificateAlias(cert: Certificate): String? = certs.entries.firstOrNull { it.value == cert }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    /**
     * Does nothing, so a store is usable as soon as KeyStore.load is called with any stream.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}
