/*
 * Checks a downloaded APK's byte count and SHA-256 digest against the values from the update
 * manifest. It throws an IOException with a user-facing message at the first failed check and
 * returns normally only if all checks pass.
 */
package br.com.torlezo.data;

import java.io.IOException;

public final class ApkIntegrity {
    private ApkIntegrity() {}

    public static void verify(long expectedSize, String expectedSha256, long actualSize, byte[] actualDigest)
            throws IOException {
        // The manifest values are checked first, so a missing size or a malformed hash fails
        // before any comparison with the download.
        if (expectedSize <= 0 || expectedSha256 == null || !expectedSha256.matches("[0-9a-fA-F]{64}")) {
            throw new IOException("Manifesto de atualização sem tamanho ou SHA-256 válido.");
        }
        if (actualSize != expectedSize) {
            throw new IOException("O download do APK ficou incompleto. Baixe novamente.");
        }
        if (actualDigest == null || actualDigest.length != 32) {
            throw new IOException("Não foi possível verificar o APK baixado.");
        }
        // Each digest byte becomes two lowercase hex digits, for example 0xAB gives value 171,
        // then 'a' for 171 >>> 4 = 10 and 'b' for 171 & 15 = 11.
        char[] hex = new char[64];
        for (int index = 0; index < actualDigest.length; index++) {
            int value = actualDigest[index] & 0xff;
            hex[index * 2] = Character.forDigit(value >>> 4, 16);
            hex[index * 2 + 1] = Character.forDigit(value & 15, 16);
        }
        // The comparison ignores case because the manifest hash may be uppercase while the encoded
        // digest is lowercase.
        if (!expectedSha256.equalsIgnoreCase(new String(hex))) {
            throw new IOException("O APK baixado não passou na verificação de segurança. Baixe novamente.");
        }
    }
}
