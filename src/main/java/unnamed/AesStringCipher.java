/*
 * Decrypts Base64 text with a javax.crypto Cipher and offers the reverse through encrypt. Both
 * directions share one key and IV, which each instance builds from fixed byte arrays. The
 * algorithm and charset names are stored shifted and recovered by unshift at call time. Any
 * failure in either direction returns an empty string instead of throwing.
 */
package unnamed;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStringCipher implements StringTransform
{
    /**
     * Holds 24 bytes, and every instance builds its SecretKeySpec from this same array.
     */
    private static final byte[] KEY_BYTES = new byte[24];
    /**
     * Both directions use this same IV, which a round trip from encrypt back through transform
     * needs.
     */
    private static final byte[] IV_BYTES = new byte[] {
        -19, 96, -60, 112, -102, -121, 62, 25
    };

    private SecretKey secretKey = new SecretKeySpec(KEY_BYTES, unshift("KLZlkl"));
    private IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);

    /**
     * Subtracts 7 from every character except space (32), which passes through unchanged; e.g. 'H'
     * (72) becomes 'A' (65).
     */
    public static String unshift(String s) {
        int l = s.length();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < l ; i++) {
            int c = s.charAt(i);
            if (c != 32) {
                c -= 7;
                c = (char)c;
            }
            result.append((char)c);
        }
        return result.toString();
    }

    @Override
    public String transform(String s)
    {
        try {
            // A fresh Cipher is obtained on every call, so instances keep no cipher state between
            // calls.
            Cipher cipher = Cipher.getInstance(unshift("KLZlkl6JIJ6WRJZ<Whkkpun"));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] result = cipher.doFinal(Base64.decode(s, Base64.NO_WRAP));
            return new String(result, unshift("\\[M4?"));
        }
        catch (Exception ex) {
            // Bad Base64, bad padding or an unknown algorithm all end here, so callers can't tell
            // a failure from an empty plaintext.
            return "";
        }
    }

    public String encrypt(String s) {
        try {
            Cipher cipher = Cipher.getInstance(unshift("KLZlkl6JIJ6WRJZ<Whkkpun"));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            // Mirrors transform: it encodes with the same charset, encrypts, then Base64-encodes
            // without line wraps.
            byte[] result = cipher.doFinal(s.getBytes(unshift("\\[M4?")));
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }
        catch (Exception ex) {
            return "";
        }
    }

}
