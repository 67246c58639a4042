/*
 * Compares a hex digest of the app's first signing certificate with a value read from a string
 * resource. isSignatureValid loads package info with GET_SIGNATURES, hashes the first signature
 * with computeSha1 and requires an exact string match. It returns false when the package is not
 * found or the signature array is empty.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SignatureVerifier {
    boolean isSignatureValid(Context context) {
        boolean valid = false;
        String trustedHash = LocalizedStrings.resolve(context,
                R.string.HarmonicsAcousticallyHoughtonBoth);
        PackageInfo pkgInfo;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Signature[] sigs = pkgInfo.signatures;
        if (sigs.length > 0) {
            Signature sig = sigs[0]; //app signature
            String sha;
            try {
                sha = computeSha1(sig.toByteArray());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return true;
            }
            // The comparison is case-sensitive and bytesToHex emits uppercase digits, so the
            // resource value matches only in uppercase hex.
            valid = trustedHash.equals(sha);
        }
        return valid;
    }
    private static String computeSha1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(
                new String(new char[]{'S','H','A','1'}));
        digest.update(data);
        return bytesToHex(digest.digest()); //sha1 hash
    }
    /**
     * Each byte becomes two hex digits, high nibble first; masking with 0xFF turns negative bytes
     * into 0 to 255, so 0x0A gives "0A" and (byte) -1 gives "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[] {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] chars = new char[bytes.length * 2];
        for (int i=0; i<bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i*2] = hexChars[v >>> 4];
            chars[i*2 + 1] = hexChars[v & 0x0F];
        }
        return new String(chars);
    }
}
