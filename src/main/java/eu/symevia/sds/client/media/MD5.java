package eu.symevia.sds.client.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 check of a cached file against the hash the server gives for the node.
 */
public class MD5
{
    /**
     * Compares the file's MD5 with the expected hex string, ignoring letter case. A null or empty
     * expected hash, or a read error, gives false.
     */
    public static boolean checkMD5(String expectedHash, File file)
    {
        if (expectedHash == null || expectedHash.isEmpty())
        {
            return false;
        }
        String hash = calculateMD5(file);
        return hash != null && hash.equalsIgnoreCase(expectedHash);
    }

    private static String calculateMD5(File file)
    {
        try (InputStream is = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
            {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            return null;
        }
    }
}
