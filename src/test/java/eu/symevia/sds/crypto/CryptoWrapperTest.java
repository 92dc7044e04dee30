/*
 * Checks that CryptoWrapper's key pairs, file keys and file encryption round-trip and that wrong
 * passwords, mismatched keys or altered data are refused. A single key pair, made once before all
 * tests with password "secret" and version "A", is shared by every test. File content goes through
 * the GCMBlockCipher from startEncryption or startDecryption in 2048-byte blocks, with the last
 * block flagged. Encryption stores the last block's tag in the file key, and decryption passes
 * that tag with every block. Changing one bit of ciphertext or tag must end in a CryptoException
 * caused by InvalidCipherTextException.
 */
package eu.symevia.sds.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import eu.symevia.sds.crypto.model.EncryptedDataContainer;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainDataContainer;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.crypto.model.UserKeyPair;

public class CryptoWrapperTest {

    private static final int BLOCK_SIZE = 2048;
    private static final CryptoWrapper CRYPTO = CryptoWrapper.getInstance();
    private static UserKeyPair sKeyPair;

    @BeforeClass
    public static void generateKeyPair() throws Exception {
        sKeyPair = CRYPTO.generateUserKeyPair("secret", "A");
    }

    @Test
    public void keyPairOpensOnlyWithItsPassword() throws Exception {
        assertTrue(CRYPTO.checkUserKeyPair(sKeyPair, "secret"));
        // A password that differs only in case fails, so the check is case-sensitive.
        assertFalse(CRYPTO.checkUserKeyPair(sKeyPair, "Secret"));
        // A private key that does not belong to the public key is refused as well.
        UserKeyPair other = CRYPTO.generateUserKeyPair("secret", "A");
        other.setUserPublicKey(sKeyPair.getUserPublicKey());
        assertFalse(CRYPTO.checkUserKeyPair(other, "secret"));
    }

    @Test
    public void fileKeyRoundTripsThroughKeyPair() throws Exception {
        PlainFileKey fileKey = CRYPTO.generateFileKey("A");
        // A tag is set before encryption so the test can check that it comes back with the IV and
        // version after decryption.
        fileKey.setTag("dGFn");
        EncryptedFileKey encrypted = CRYPTO.encryptFileKey(fileKey, sKeyPair.getUserPublicKey());
        PlainFileKey decrypted = CRYPTO.decryptFileKey(encrypted, sKeyPair.getUserPrivateKey(), "secret");
        assertEquals(fileKey.getKey(), decrypted.getKey());
        // Comparing two lists checks IV, tag and version in one assertion.
        assertEquals(Arrays.asList(fileKey.getIv(), "dGFn", "A"),
                Arrays.asList(decrypted.getIv(), decrypted.getTag(), decrypted.getVersion()));
    }

    @Test
    public void fileRoundTripsAndDetectsTampering() throws Exception {
        byte[] plain = new byte[5000];
        // The fixed seed 1 gives the same 5000 bytes on every run.
        new Random(1).nextBytes(plain);
        PlainFileKey fileKey = CRYPTO.generateFileKey("A");
        byte[] encrypted = encrypt(fileKey, plain);
        // The ciphertext is exactly as long as the plaintext (5000 in, 5000 out), because the tag
        // is returned separately in the last block's container, not appended to the content.
        assertEquals(plain.length, encrypted.length);
        byte[] tag = CryptoUtils.stringToByteArray(fileKey.getTag());
        assertArrayEquals(plain, decrypt(fileKey, encrypted, tag));

        // Byte 3000 lies in the second block (2048 to 4095). The bit is flipped back afterwards,
        // so the next check fails only because of the altered tag.
        encrypted[3000] ^= 1;
        assertBadMac(fileKey, encrypted, tag);
        encrypted[3000] ^= 1;
        tag[0] ^= 1;
        assertBadMac(fileKey, encrypted, tag);
    }

    /** Drives the cipher like UploadTask: full blocks, then the rest, tag into the file key. */
    private static byte[] encrypt(PlainFileKey fileKey, byte[] plain) throws CryptoException {
        GCMBlockCipher cipher = CRYPTO.startEncryption(fileKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For 5000 bytes the blocks are 0 to 2047, 2048 to 4095 and 4096 to 4999. Only the third
        // has end equal to the length and is passed as the last one.
        for (int pos = 0; pos < plain.length; pos += BLOCK_SIZE) {
            int end = Math.min(pos + BLOCK_SIZE, plain.length);
            EncryptedDataContainer block = CRYPTO.processEncryption(cipher,
                    new PlainDataContainer(Arrays.copyOfRange(plain, pos, end)), end == plain.length);
            out.write(block.getContent(), 0, block.getContent().length);
            if (end == plain.length) {
                // Only the last block's container carries the tag that decryption needs, so it is
                // stored in the file key as a string.
                fileKey.setTag(CryptoUtils.byteArrayToString(block.getTag()));
            }
        }
        return out.toByteArray();
    }

    /** Drives the cipher like DownloadTask: the tag goes with every block. */
    private static byte[] decrypt(PlainFileKey fileKey, byte[] encrypted, byte[] tag) throws CryptoException {
        GCMBlockCipher cipher = CRYPTO.startDecryption(fileKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < encrypted.length; pos += BLOCK_SIZE) {
            int end = Math.min(pos + BLOCK_SIZE, encrypted.length);
            byte[] block = CRYPTO.processDecryption(cipher, new EncryptedDataContainer(
                    Arrays.copyOfRange(encrypted, pos, end), tag), end == encrypted.length).getContent();
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private static void assertBadMac(PlainFileKey fileKey, byte[] encrypted, byte[] tag) {
        try {
            decrypt(fileKey, encrypted, tag);
            fail("tampered data was accepted");
        } catch (CryptoException e) {
            // Only a CryptoException that wraps InvalidCipherTextException passes. The
            // AssertionError from fail() is not caught here, so accepted data still fails the
            // test.
            assertTrue(e.getCause() instanceof InvalidCipherTextException);
        }
    }

}
