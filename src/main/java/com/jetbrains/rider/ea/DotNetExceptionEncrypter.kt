/*
 * Encrypts and decrypts strings with DES in CBC mode, carrying ciphertext as Base64 text. One key
 * is derived in init and used by two ciphers that every call reuses; decryptFileData decrypts to
 * text, then Base64-decodes that text to bytes.
 */
package com.jetbrains.rider.ea

import java.nio.charset.Charset
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.xml.bind.DatatypeConverter

object DotNetExceptionEncrypter {

    private val desKey: String = "<DES_KEY_PLACEHOLDER>"

    private val keyRaw: ByteArray
    private val keySpec: SecretKeySpec
    private val decryptCipher: Cipher
    private val encryptCipher: Cipher

    // Trims or space-pads the key to exactly 8 characters (64 bits) for DES
    private fun deriveKey(key: String): ByteArray {
        var buf = key
        // Length is counted in characters, so a 10-character key keeps its first 8 and a
        // 5-character key gains 3 spaces.
        while (buf.length * 8 > 64)
            buf = buf.substring(0, buf.length - 1)

        while (buf.length * 8 < 64)
            buf += " "

        return buf.toByteArray(Charset.forName("UTF-8"))
    }

    init {
        keyRaw = deriveKey(desKey)
        keySpec = SecretKeySpec(keyRaw, "DES")

        decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding")

        // The key bytes also serve as the IV, so keyRaw must be derived before either cipher is
        // initialised.
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(keyRaw))
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(keyRaw))
    }

    fun encrypt(input: String): String {
        val encryptedBytes = encryptCipher.doFinal(input.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(encryptedBytes)
    }

    private fun decryptBytes(input: String): ByteArray {

        val byteRep = DatatypeConverter.parseBase64Binary(input)
        val paddedByteRep = padToBlockSize(byteRep)

        return decryptCipher.doFinal(paddedByteRep)
    }

    private fun padToBlockSize(byteRep: ByteArray): ByteArray {
        // Zero bytes are appended up to the next multiple of 8, so 13 bytes gives 13 % 8 = 5 and 3
        // zeros make 16.
        val modSize = byteRep.size % 8
        if (modSize == 0) return byteRep // No need to pad
        return byteRep.copyOf(byteRep.size + (8 - modSize))
    }

    fun decode(input: String): String {
        val bytes = decryptBytes(input)
        return String(bytes, Charset.forName("UTF8"))
    }

    fun decryptFileData(input: String): ByteArray {
        val decoded = decode(input)
        return DatatypeConverter.parseBase64Binary(decoded)
    }
}
