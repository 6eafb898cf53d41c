/*
 * Turns a password into the lower-case hex of its AES/CBC/PKCS5 cipher text. encrypt produces the
 * bytes, and the static bytesToHex renders them as two characters per byte.
 */
package cyroto.mobile.satcacao.MCrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the login password with AES/CBC before it is posted; the server compares the hex text.
 */
public class MCrypt {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * The IV and key are built from fixed 16-byte strings, so this is AES-128. The same password
     * always gives the same hex.
     */
    private final IvParameterSpec ivspec = new IvParameterSpec("satcacaoivcyroto".getBytes(StandardCharsets.UTF_8));
    private final SecretKeySpec keyspec = new SecretKeySpec("cyrotosatcacao16".getBytes(StandardCharsets.UTF_8), "AES");

    public byte[] encrypt(String text) throws Exception {
        // Null or empty text is refused with a plain Exception before any cipher is made.
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        // PKCS5 padding rounds up to whole 16-byte blocks, so 9 bytes of text give 16 bytes out
        // and 16 bytes give 32.
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // A byte is sign-extended when shifted, so the mask is needed. For 0xAF (-81), -81 >>
            // 4 is -6, and -6 & 0x0f is 10, giving 'a'. The low nibble 0x0f gives 'f'.
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }
}
