package eu.symevia.sds.client.util;

public class FormatUtils {

    private static final int KB = 1000;
    private static final int KIB = 1024;
    private static final String UNIT_PREFIXES = "KMGTPE";

    /**
     * Formats the size of a file to a readable format.
     *
     * @param bytes File size in byte.
     * @return File size as string (e.g. "724.4 MB").
     */
    public static String createReadableByteCountString(long bytes) {
        String result;

        // Values below 1024, including negative ones, are printed in plain bytes.
        if (bytes < KIB) {
            result = bytes + " B";
        } else {
            // exp picks the 1024-based unit, and UNIT_PREFIXES index exp-1 selects its letter. For
            // example, 1536 bytes gives exp 1, 'K' and "1.5 KB". Long.MAX_VALUE reaches exp 6,
            // 'E', the last prefix.
            int exp = (int) (Math.log(bytes) / Math.log(KIB));
            char unitPrefix = UNIT_PREFIXES.charAt(exp - 1);
            result = String.format("%.1f %sB", bytes / Math.pow(KIB, exp), unitPrefix);
        }

        return result;
    }

    /**
     * Creates a readable length of the file for the interval progress bar display.
     *
     * @param totalLength Total length in bytes.
     * @return Format string for the progress bar.
     */
    public static String createReadableByteIntervalFormat(long totalLength) {
        String result;
        // Picks the unit from a fifth of the total, in the 1000-based steps of the progress values.
        // For example, 10,000,000 / 5 = 2,000,000 gives exp 2, 'M' and "%1d/%2d MB".
        if ((totalLength / 5L) < KB) {
            result = "%1d/%2d B";
        } else {
            char unitPrefix = UNIT_PREFIXES.charAt(
                    (int) (Math.log(totalLength / 5L) / Math.log(KB)) - 1);
            result = "%1d/%2d " + unitPrefix + "B";
        }

        return result;
    }

    /**
     * Calculate the progress bar maximum value for the total bytes for interval mode of progress.
     *
     * @param totalLength Total length in bytes.
     * @return Maximum value used in the progress bar.
     */
    public static int calculateTotalBytesProgress(long totalLength) {
        int progressTotal;

        // The unit is 1000^exp, where 1000^exp is at most total/5, so the bar maximum is always at
        // least 5 steps. For example, 10,000,000 gives exp 2 and a maximum of 10.
        if ((totalLength / 5L) < KB) {
            progressTotal = (int) totalLength;
        } else {
            int exp = (int) (Math.log(totalLength / 5L) / Math.log(KB));
            progressTotal = (int) (totalLength / Math.pow(KB, exp));
        }

        return progressTotal;
    }

    /**
     * Calculate the progress bar current value for the bytes for interval mode of progress.
     *
     * @param totalLength   Total length in bytes.
     * @param currentLength Current length in bytes.
     * @return Current value used in the progress bar.
     */
    public static int calculateCurrentBytesProgress(long currentLength, long totalLength) {
        int progressCurrent;
        // Must receive the same totalLength as calculateTotalBytesProgress so the current value
        // uses the same unit. For example, 4,500,000 of 10,000,000 gives 4.
        if ((totalLength / 5L) < KB) {
            progressCurrent = (int) currentLength;
        } else {
            int exp = (int) (Math.log(totalLength / 5L) / Math.log(KB));
            progressCurrent = (int) (currentLength / Math.pow(KB, exp));
        }

        return progressCurrent;
    }

}
