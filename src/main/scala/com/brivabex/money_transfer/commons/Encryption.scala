package com.brivabex.money_transfer.commons

import java.nio.charset.StandardCharsets
import java.util.{Base64, HexFormat}
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Encryption {
  // The key is the hex environment variable ENCRYPTION_KEY (16, 24 or 32 bytes); cipherText is
  // Base64 of AES/ECB/PKCS5Padding, as `openssl enc -aes-128-ecb -K "$ENCRYPTION_KEY" -base64 -A` makes it.
  def decrypt(cipherText: String): String = {
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(sys.env("ENCRYPTION_KEY")), "AES"))
    new String(cipher.doFinal(Base64.getDecoder.decode(cipherText)), StandardCharsets.UTF_8)
  }
}
