package zensatec.datesmart.components;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password before it goes to the PHP backend: AES-128 in CBC mode as PHP's mcrypt
 * reads it, the text padded with zero bytes to whole 16-byte blocks. The key and IV are fixed, so
 * one password always gives the same cipher text.
 */
public class MCrypt {

    private static final String IV = "k3Ds9Qm1Zt7Wx2Lp";
    private static final String SECRET_KEY = "Vb6Rn0Hc4Je8Ug5Y";
    private static final int BLOCK_SIZE = 16;

    private final IvParameterSpec mIvSpec;
    private final SecretKeySpec mKeySpec;

    public MCrypt() {
        mIvSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII));
        mKeySpec = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.US_ASCII), "AES");
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, mKeySpec, mIvSpec);
        return cipher.doFinal(Arrays.copyOf(bytes, blocks * BLOCK_SIZE));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
