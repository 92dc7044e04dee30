/*
 * Matrix cursor whose extras bundle carries the DocumentsContract loading flag and error message,
 * so a documents provider can report that results are still loading or have failed.
 */
package eu.symevia.sds.client.data;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.DocumentsContract;

public class DocumentsCursor extends MatrixCursor {
    private Bundle mExtras = new Bundle();


    public DocumentsCursor(String[] columnNames) {
        super(columnNames);
    }


    public void setLoading(boolean loading) {
        mExtras.putBoolean(DocumentsContract.EXTRA_LOADING, loading);
    }

    public void setErrorMessage(String message) {
        mExtras.putString(DocumentsContract.EXTRA_ERROR, message);
    }


    @Override
    public Bundle getExtras() {
        // Returns the live bundle, so setLoading or setErrorMessage calls made after handing out
        // the cursor still show up in its extras.
        return mExtras;
    }
}
