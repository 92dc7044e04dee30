/*
 * Fetches a server's software version and then its authentication resources from the given URL on
 * a background thread, stores the combined result in the application, and reports success or an
 * error code to an optional callback on the UI thread. The two requests run in sequence, and the
 * second is made only when the first returned a 2xx status. Any network failure or error status
 * ends the task early with an SdsResponse carrying the error code. The stored ServerData has both
 * trailing flags set to false; the login tasks later rebuild it with values from the system
 * configuration.
 */
package eu.symevia.sds.client.task;

import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.AuthResources;
import eu.symevia.sds.rest.model.SoftwareVersionData;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Response;

public class FetchServerDataTask extends AsyncTask<String, Void, SdsResponse> {

    private static final String LOG_TAG = FetchServerDataTask.class.getSimpleName();

    /**
     * Supplies the URL-specific service and receives the built ServerData.
     */
    private final SdsApplication mApplication;

    /**
     * May stay null, in which case onPostExecute drops the result; it must be set before the task
     * finishes to be notified.
     */
    private Callback mCallback;

    public interface Callback {
        void onSuccess();

        void onFailure(SdsResponseCode errorCode);
    }

    public FetchServerDataTask(SdsApplication application) {
        mApplication = application;
    }

    /**
     * Registers the given callback instance to receive the task status.
     *
     * @param callback The listener
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected SdsResponse doInBackground(String... params) {
        SdsResponse response;

        // Only the first parameter is used: the server URL. Executing with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        String serverUrl = params[0];

        // Builds the service for this URL instead of using the no-argument getSdsService() that
        // the login tasks call.
        SdsService service = mApplication.getSdsService(serverUrl);

        // Fetch version data

        Call<SoftwareVersionData> versionDataCall = service.getVersion();

        Response<SoftwareVersionData> versionDataResponse;

        try {
            versionDataResponse = versionDataCall.execute();
        } catch (SSLHandshakeException e) {
            Log.d(LOG_TAG, String.format("SSL handshake failed at retrieval of version data! (%s)", e.getMessage()));
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_INSECURE);
        } catch (IOException e) {
            Log.d(LOG_TAG, String.format("Network communication failed at retrieval of version data! (%s)", e.getMessage()));
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // A non-2xx status is turned into an error code by the parser, and the authentication
        // resources are then never requested.
        if (!versionDataResponse.isSuccessful()) {
            response = new SdsResponse(SdsErrorParser.parseStandardError(versionDataResponse));
        } else {
            SoftwareVersionData versionData = versionDataResponse.body();

            // Fetch authentication resources

            Call<AuthResources> authResourcesCall = service.getAuthResources();

            Response<AuthResources> authResourcesResponse;

            try {
                authResourcesResponse = authResourcesCall.execute();
            } catch (IOException e) {
                Log.d(LOG_TAG, String.format("Network communication failed at retrieval of authentication resources! (%s)", e.getMessage()));
                return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!authResourcesResponse.isSuccessful()) {
                response = new SdsResponse(SdsErrorParser.parseStandardError(authResourcesResponse));
            } else {
                AuthResources authResources = authResourcesResponse.body();

                // Stored on the background thread, before onPostExecute runs.
                mApplication.storeServerData(createServerData(versionData, authResources));

                response = new SdsResponse(SdsResponseCode.SUCCESS);
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(SdsResponse response) {
        if (mCallback != null) {
            if (response.wasSuccessful()) {
                mCallback.onSuccess();
            } else {
                mCallback.onFailure(response.getCode());
            }
        }
    }

    /**
     * Flattens the auth types into their value strings in the same order; for example, two entries
     * give a two-element array, and a null authTypes gives an empty array.
     */
    private ServerData createServerData(SoftwareVersionData versionData, AuthResources authResources) {
        String[] authMethods;

        if (authResources.authTypes != null) {
            authMethods = new String[authResources.authTypes.length];

            for (int i = 0; i < authResources.authTypes.length; i++) {
                authMethods[i] = authResources.authTypes[i].value;
            }
        } else {
            authMethods = new String[0];
        }

        // The two false arguments sit where the login tasks later pass isWeakPasswordAllowed and
        // isEulaActive.
        return new ServerData(versionData.restApiVersion, authMethods, false, false);
    }

}
