/*
 * Keeps one 2048-bit RSA key pair, made in the constructor and replaced each time refreshKeyGroup
 * runs. Clients encrypt with the Base64 public key from getPublicKey, and decrypt turns that
 * ciphertext back into UTF-8 text. Once the pair is replaced, ciphertext made under the old public
 * key fails to decrypt.
 */
package cn.lantetec.au.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥组：RSA密钥对，客户端用公钥加密参数，服务端用私钥解密；KeyRefreshJob定时更换.
 */
public class AuKey {
    private static final Logger log = LoggerFactory.getLogger(AuKey.class);
    /**
     * The field is volatile so a pair swapped in on another thread is seen by later reads. Each
     * method reads the field once per call, so it always works with one whole pair.
     */
    private volatile KeyPair keyPair;

    public AuKey() {
        refreshKeyGroup();
    }

    @SneakyThrows
    public void refreshKeyGroup() {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        log.info("key group refreshed");
    }

    /**
     * @return base64编码的公钥(X.509)，客户端用它以 RSA/ECB/PKCS1Padding 加密
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * @param text base64编码的密文
     * @return 明文
     */
    @SneakyThrows
    public String decrypt(String text) {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // Throws if text is not valid Base64 or was not encrypted with the current public key.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
