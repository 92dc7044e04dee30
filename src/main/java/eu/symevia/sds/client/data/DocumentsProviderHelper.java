package eu.symevia.sds.client.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Helper class for notifications and requests of the roots by the system.
 */
public class DocumentsProviderHelper {
    /**
     * Notifies the system of changes in the roots of the provider.<br />
     * Most notably used as a trigger for handling future calls to queryRoots.
     * 
     * @param context
     *            The context to use for this notification
     */
    @TargetApi(19)
    public static void notifyRootChange(Context context) {
        // buildRootsUri exists only from API 19, so older devices skip this. The authority must
        // match the one the provider is declared with, or no observer is notified.
        if (Build.VERSION.SDK_INT >= 19) {
            context.getContentResolver().notifyChange(
                    DocumentsContract.buildRootsUri("de.m.net.documents"),
                    null, false);
        }
    }
}
