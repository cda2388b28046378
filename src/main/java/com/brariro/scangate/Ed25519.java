/*
 * Checks an Ed25519 signature with BouncyCastle's RFC 8032 verifier, after first turning away null
 * arrays and a signature or key that is not exactly the size the library expects.
 */
package com.brariro.scangate;

/** Ed25519-Signaturprüfung (RFC 8032) über BouncyCastle. */
final class Ed25519 {

    private Ed25519() {}

    /** true, wenn {@code signature} eine gültige Signatur von {@code message} unter {@code publicKey} ist. */
    static boolean verify(byte[] message, byte[] signature, byte[] publicKey) {
        // A null array or a wrongly sized signature or key returns false instead of throwing. The
        // message itself may have any length, including zero.
        if (message == null || signature == null || publicKey == null
                || signature.length != org.bouncycastle.math.ec.rfc8032.Ed25519.SIGNATURE_SIZE
                || publicKey.length != org.bouncycastle.math.ec.rfc8032.Ed25519.PUBLIC_KEY_SIZE) {
            return false;
        }
        return org.bouncycastle.math.ec.rfc8032.Ed25519.verify(
                signature, 0, publicKey, 0, message, 0, message.length);
    }
}
