/*
 * Implements the client's end-to-end encryption on the Spongy Castle lightweight API: RSA user key
 * pairs, per-file AES keys wrapped with RSA-OAEP, and streamed AES-GCM over file content. A file
 * is written through generateFileKey, startEncryption and one processEncryption call per block,
 * the last with isLastBlock set to obtain the tag. It is read back through decryptFileKey,
 * startDecryption and processDecryption in the same block order. Private keys exist only in
 * password-protected PKCS#8 form, and each operation that needs one decrypts it anew.
 */
package eu.symevia.sds.crypto;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.EncryptionScheme;
import org.spongycastle.asn1.pkcs.KeyDerivationFunc;
import org.spongycastle.asn1.pkcs.PBES2Parameters;
import org.spongycastle.asn1.pkcs.PBKDF2Params;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.RSABlindedEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.crypto.util.PrivateKeyInfoFactory;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import eu.symevia.sds.crypto.model.EncryptedDataContainer;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainDataContainer;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.crypto.model.UserPrivateKey;
import eu.symevia.sds.crypto.model.UserPublicKey;

/**
 * End-to-end encryption of the app.
 * <ul>
 * <li>User key pair: RSA-2048. The public key is a PEM "PUBLIC KEY" (SubjectPublicKeyInfo), the
 * private key a PEM "ENCRYPTED PRIVATE KEY" (PKCS#8, PBES2 with PBKDF2-HMAC-SHA256 and
 * AES-256-CBC) locked with the user's encryption password.</li>
 * <li>File key: random AES-256 key and 12-byte IV. Files are encrypted block by block with
 * AES-GCM; the encrypted stream is as long as the plain one, the 16-byte tag travels in the
 * file key.</li>
 * <li>File key wrapping: RSA-OAEP with SHA-256 (also for MGF1); IV, tag and version are copied.</li>
 * </ul>
 * Keys, IVs and tags are Base64 strings (see {@link CryptoUtils}). The instance holds no state
 * but a SecureRandom, so it can be used from any thread; every start call makes a new cipher.
 */
public class CryptoWrapper {

    private static final CryptoWrapper INSTANCE = new CryptoWrapper();

    /**
     * Bits of the RSA modulus.
     */
    private static final int RSA_KEY_SIZE = 2048;
    /**
     * In bytes (256 bits). This is also the PBKDF2 output length, given in bits as AES_KEY_SIZE *
     * 8 when deriving.
     */
    private static final int AES_KEY_SIZE = 32;
    /**
     * GCM nonce length in bytes for file keys.
     */
    private static final int FILE_IV_SIZE = 12;
    /**
     * The GCM tag length: 128 / 8 = 16 bytes are split off or fed back as the tag.
     */
    private static final int TAG_SIZE_BITS = 128;
    /**
     * Written into the PBKDF2 parameters. Decryption uses the count stored with the key, so
     * changing this affects only new keys.
     */
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int PBKDF2_SALT_SIZE = 16;
    /**
     * One AES block, as CBC needs.
     */
    private static final int PBE_IV_SIZE = 16;

    private static final String PEM_PUBLIC_KEY = "PUBLIC KEY";
    private static final String PEM_ENCRYPTED_PRIVATE_KEY = "ENCRYPTED PRIVATE KEY";

    /**
     * Shared source for key pairs, file keys, IVs and salts.
     */
    private final SecureRandom mRandom = new SecureRandom();

    private CryptoWrapper() {
    }

    public static CryptoWrapper getInstance() {
        return INSTANCE;
    }

    // --- User key pair ---------------------------------------------------------------------------

    public UserKeyPair generateUserKeyPair(String password, String version) throws CryptoException {
        try {
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            // Public exponent 65537. 80 is the certainty used for the prime tests.
            generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), mRandom,
                    RSA_KEY_SIZE, 80));
            AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

            UserPrivateKey userPrivateKey = new UserPrivateKey();
            // Both halves of the pair get the same version string.
            userPrivateKey.setVersion(version);
            userPrivateKey.setPrivateKey(encryptPrivateKey(keyPair.getPrivate(), password));

            UserPublicKey userPublicKey = new UserPublicKey();
            userPublicKey.setVersion(version);
            userPublicKey.setPublicKey(toPem(PEM_PUBLIC_KEY, SubjectPublicKeyInfoFactory
                    .createSubjectPublicKeyInfo(keyPair.getPublic()).getEncoded()));

            UserKeyPair userKeyPair = new UserKeyPair();
            userKeyPair.setUserPrivateKey(userPrivateKey);
            userKeyPair.setUserPublicKey(userPublicKey);
            return userKeyPair;
        } catch (Exception e) {
            throw new CryptoException("Could not generate user key pair!", e);
        }
    }

    /**
     * True only if the password unlocks the private key and that key belongs to the public key.
     */
    public boolean checkUserKeyPair(UserKeyPair userKeyPair, String password) {
        try {
            // A wrong password, a malformed PEM or a non-CRT key throws, and every such exception
            // maps to false rather than being reported.
            RSAPrivateCrtKeyParameters privateKey = (RSAPrivateCrtKeyParameters) decryptPrivateKey(
                    userKeyPair.getUserPrivateKey(), password);
            RSAKeyParameters publicKey = readPublicKey(userKeyPair.getUserPublicKey());
            // An equal modulus and public exponent mean the two keys form one pair.
            return privateKey.getModulus().equals(publicKey.getModulus())
                    && privateKey.getPublicExponent().equals(publicKey.getExponent());
        } catch (Exception e) {
            return false;
        }
    }

    // --- File key --------------------------------------------------------------------------------

    public PlainFileKey generateFileKey(String version) throws CryptoException {
        byte[] key = new byte[AES_KEY_SIZE];
        byte[] iv = new byte[FILE_IV_SIZE];
        // Fresh random key and IV on each call. The tag stays unset until encryption's last block
        // has produced it.
        mRandom.nextBytes(key);
        mRandom.nextBytes(iv);

        PlainFileKey plainFileKey = new PlainFileKey();
        plainFileKey.setKey(CryptoUtils.byteArrayToString(key));
        plainFileKey.setIv(CryptoUtils.byteArrayToString(iv));
        plainFileKey.setVersion(version);
        return plainFileKey;
    }

    public EncryptedFileKey encryptFileKey(PlainFileKey plainFileKey, UserPublicKey userPublicKey)
            throws CryptoException {
        try {
            byte[] key = CryptoUtils.stringToByteArray(plainFileKey.getKey());
            // A 2048-bit key with SHA-256 OAEP carries up to 256 - 2*32 - 2 = 190 bytes, so the
            // 32-byte key fits. The output is one 256-byte block.
            OAEPEncoding cipher = createOaep();
            cipher.init(true, readPublicKey(userPublicKey));

            EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
            encryptedFileKey.setKey(CryptoUtils.byteArrayToString(
                    cipher.processBlock(key, 0, key.length)));
            // A tag not yet set is copied as null.
            encryptedFileKey.setIv(plainFileKey.getIv());
            encryptedFileKey.setTag(plainFileKey.getTag());
            encryptedFileKey.setVersion(plainFileKey.getVersion());
            return encryptedFileKey;
        } catch (Exception e) {
            throw new CryptoException("Could not encrypt file key!", e);
        }
    }

    public PlainFileKey decryptFileKey(EncryptedFileKey encryptedFileKey,
                                       UserPrivateKey userPrivateKey, String password) throws CryptoException {
        try {
            byte[] key = CryptoUtils.stringToByteArray(encryptedFileKey.getKey());
            OAEPEncoding cipher = createOaep();
            // Each call runs PBKDF2 with the stored iteration count to unlock the private key
            // before OAEP can decrypt.
            cipher.init(false, decryptPrivateKey(userPrivateKey, password));

            PlainFileKey plainFileKey = new PlainFileKey();
            plainFileKey.setKey(CryptoUtils.byteArrayToString(
                    cipher.processBlock(key, 0, key.length)));
            plainFileKey.setIv(encryptedFileKey.getIv());
            plainFileKey.setTag(encryptedFileKey.getTag());
            plainFileKey.setVersion(encryptedFileKey.getVersion());
            return plainFileKey;
        } catch (Exception e) {
            throw new CryptoException("Could not decrypt file key!", e);
        }
    }

    // --- File content ----------------------------------------------------------------------------

    public GCMBlockCipher startEncryption(PlainFileKey plainFileKey) throws CryptoException {
        return startCipher(true, plainFileKey);
    }

    /**
     * Returns the bytes this block produced. On the last block the cipher is finished and the
     * tag is split off the content into the container's tag.
     */
    public EncryptedDataContainer processEncryption(GCMBlockCipher cipher, PlainDataContainer container,
                                                    boolean isLastBlock) throws CryptoException {
        try {
            byte[] in = container.getContent();
            // A non-last block needs at most getUpdateOutputSize bytes. The last needs
            // getOutputSize, which also covers what doFinal writes, including the 16-byte tag.
            byte[] out = new byte[isLastBlock ? cipher.getOutputSize(in.length)
                    : cipher.getUpdateOutputSize(in.length)];
            // The cipher may keep some input buffered for a later call, so length can fall below
            // in.length, and the array is trimmed.
            int length = cipher.processBytes(in, 0, in.length, out, 0);
            if (!isLastBlock) {
                return new EncryptedDataContainer(Arrays.copyOf(out, length), null);
            }
            length += cipher.doFinal(out, length);
            // doFinal puts the tag after the content: a final output of 20 bytes splits into 4
            // content bytes and a 16-byte tag.
            int contentLength = length - TAG_SIZE_BITS / 8;
            return new EncryptedDataContainer(Arrays.copyOf(out, contentLength),
                    Arrays.copyOfRange(out, contentLength, length));
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoException("Could not encrypt data!", e);
        }
    }

    public GCMBlockCipher startDecryption(PlainFileKey plainFileKey) throws CryptoException {
        return startCipher(false, plainFileKey);
    }

    /**
     * Returns the bytes this block produced. On the last block the container's tag is fed after
     * the content and the cipher is finished, which checks the tag.
     */
    public PlainDataContainer processDecryption(GCMBlockCipher cipher, EncryptedDataContainer container,
                                                boolean isLastBlock) throws CryptoException {
        try {
            byte[] in = container.getContent();
            // Only the last block carries the tag. A null tag becomes an empty array, so
            // processBytes is never given null.
            byte[] tag = isLastBlock && container.getTag() != null ? container.getTag() : new byte[0];
            byte[] out = new byte[isLastBlock ? cipher.getOutputSize(in.length + tag.length)
                    : cipher.getUpdateOutputSize(in.length)];
            // May return fewer bytes than it was given, with the rest appearing in later calls, so
            // the result is trimmed to length.
            int length = cipher.processBytes(in, 0, in.length, out, 0);
            if (isLastBlock) {
                length += cipher.processBytes(tag, 0, tag.length, out, length);
                // The tag is checked only here, so bytes returned for earlier blocks are not yet
                // verified. A mismatch throws InvalidCipherTextException, which is kept as the
                // cause.
                length += cipher.doFinal(out, length);
            }
            return new PlainDataContainer(Arrays.copyOf(out, length));
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoException("Could not decrypt data!", e);
        }
    }

    // --- Helpers ---------------------------------------------------------------------------------

    private static GCMBlockCipher startCipher(boolean forEncryption, PlainFileKey plainFileKey)
            throws CryptoException {
        // Decoded before the try, so Base64 errors already arrive as CryptoException from
        // stringToByteArray.
        byte[] key = CryptoUtils.stringToByteArray(plainFileKey.getKey());
        byte[] iv = CryptoUtils.stringToByteArray(plainFileKey.getIv());
        try {
            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            // A key whose length AES does not accept (other than 16, 24 or 32 bytes) makes init
            // throw an IllegalArgumentException, which is wrapped below.
            cipher.init(forEncryption, new AEADParameters(new KeyParameter(key), TAG_SIZE_BITS, iv));
            return cipher;
        } catch (RuntimeException e) {
            throw new CryptoException("Could not initialize cipher!", e);
        }
    }

    private static OAEPEncoding createOaep() {
        // Both encryptFileKey and decryptFileKey build their cipher here, so the hash, the MGF1
        // hash (both SHA-256) and the empty label always match.
        return new OAEPEncoding(new RSABlindedEngine(), new SHA256Digest(), new SHA256Digest(), null);
    }

    private static RSAKeyParameters readPublicKey(UserPublicKey userPublicKey) throws IOException {
        // A PEM holding a non-RSA key fails the cast with ClassCastException, which callers either
        // wrap or turn into false.
        return (RSAKeyParameters) PublicKeyFactory.createKey(fromPem(userPublicKey.getPublicKey()));
    }

    private String encryptPrivateKey(AsymmetricKeyParameter privateKey, String password)
            throws IOException, InvalidCipherTextException {
        byte[] salt = new byte[PBKDF2_SALT_SIZE];
        byte[] iv = new byte[PBE_IV_SIZE];
        mRandom.nextBytes(salt);
        mRandom.nextBytes(iv);
        // Encrypts the DER of the PKCS#8 PrivateKeyInfo with a key derived from the password, the
        // salt and the iteration count.
        byte[] encrypted = runPbeCipher(true, password, salt, PBKDF2_ITERATIONS, iv,
                PrivateKeyInfoFactory.createPrivateKeyInfo(privateKey).getEncoded());

        // Records the salt, the iteration count, the 32-byte key length and HMAC-SHA256 as PRF,
        // then AES-256-CBC with its IV, so the PEM describes how it was made.
        PBKDF2Params kdfParams = new PBKDF2Params(salt, PBKDF2_ITERATIONS, AES_KEY_SIZE,
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE));
        PBES2Parameters pbes2 = new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdfParams),
                new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)));
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2), encrypted);
        return toPem(PEM_ENCRYPTED_PRIVATE_KEY, info.getEncoded());
    }

    private static AsymmetricKeyParameter decryptPrivateKey(UserPrivateKey userPrivateKey, String password)
            throws IOException, InvalidCipherTextException {
        EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(
                fromPem(userPrivateKey.getPrivateKey()));
        // Only the salt, iteration count and IV are read back. The PRF, key length and cipher
        // recorded in the PEM are not checked; they are assumed to be HMAC-SHA256, 32 bytes and
        // AES-256-CBC.
        PBES2Parameters pbes2 = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
        PBKDF2Params kdfParams = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
        byte[] iv = ASN1OctetString.getInstance(pbes2.getEncryptionScheme().getParameters()).getOctets();
        // A wrong password usually surfaces as a padding error in runPbeCipher.
        return PrivateKeyFactory.createKey(runPbeCipher(false, password, kdfParams.getSalt(),
                kdfParams.getIterationCount().intValue(), iv, info.getEncryptedData()));
    }

    private static byte[] runPbeCipher(boolean forEncryption, String password, byte[] salt, int iterations,
                                       byte[] iv, byte[] in) throws InvalidCipherTextException {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        // PKCS5S2 is PBKDF2 with HMAC-SHA256 as the PRF here, and the password is taken as UTF-8
        // bytes.
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt,
                iterations);
        KeyParameter key = (KeyParameter) generator.generateDerivedParameters(AES_KEY_SIZE * 8);

        // PaddedBufferedBlockCipher defaults to PKCS7 padding: 1217 input bytes encrypt to 1232,
        // which is 77 full blocks.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(forEncryption, new ParametersWithIV(key, iv));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int length = cipher.processBytes(in, 0, in.length, out, 0);
        length += cipher.doFinal(out, length);
        // getOutputSize is an upper bound, and decryption strips the padding, so the result is
        // trimmed to length.
        return Arrays.copyOf(out, length);
    }

    private static String toPem(String type, byte[] content) throws IOException {
        StringWriter writer = new StringWriter();
        PemWriter pemWriter = new PemWriter(writer);
        pemWriter.writeObject(new PemObject(type, content));
        // Closing flushes the PemWriter into the StringWriter; without it the string could be
        // incomplete.
        pemWriter.close();
        return writer.toString();
    }

    private static byte[] fromPem(String pem) throws IOException {
        PemReader pemReader = new PemReader(new StringReader(pem));
        try {
            // The PEM type line is not checked, so a block of any type is accepted here.
            return pemReader.readPemObject().getContent();
        } finally {
            pemReader.close();
        }
    }

}
