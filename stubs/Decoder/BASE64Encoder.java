// Stands in for Decoder.BASE64Encoder (sun.misc style): standard Base64, a line break after each full 57-byte line.
package Decoder;

import android.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] b) {
        // android.util.Base64, not java.util.Base64: the app runs from API 14, java.util.Base64 came in API 26
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i += 57) {
            int n = Math.min(57, b.length - i);
            s.append(Base64.encodeToString(b, i, n, Base64.NO_WRAP));
            if (n == 57) {
                s.append('\n');
            }
        }
        return s.toString();
    }
}
