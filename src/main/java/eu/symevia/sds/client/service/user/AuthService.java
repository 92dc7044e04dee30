/*
 * Runs three background operations for a bound client: fetching server data, logging in with
 * credentials and completing an OAuth login. It relays each operation's outcome through a single
 * Callback. A client binds, gets the service from AuthServiceBinder and then calls setCallback. An
 * outcome that arrives while no callback is set is held for its operation and replayed on the next
 * setCallback. Each operation keeps a reference to its running task only until the task reports
 * back or is cancelled.
 */
package eu.symevia.sds.client.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.task.FetchServerDataTask;
import eu.symevia.sds.client.task.LoginOAuthTask;
import eu.symevia.sds.client.task.LoginTask;
import eu.symevia.sds.rest.SdsResponseCode;

public class AuthService extends Service {

    private static final String LOG_TAG = AuthService.class.getSimpleName();

    private SdsApplication mApplication;

    private FetchServerDataTask mFetchServerDataTask;
    private LoginTask mLoginTask;
    private LoginOAuthTask mLoginOAuthTask;

    /**
     * Undelivered outcome of each operation, or null when nothing is waiting; a newer outcome
     * overwrites an older undelivered one, so only the latest is kept.
     */
    private SdsResponseCode mLastServerDataFetchResult;
    private SdsResponseCode mLastLoginResult;
    private SdsResponseCode mLastLoginOAuthResult;

    /**
     * One binder instance is returned for every bind, so all clients reach this same service
     * object.
     */
    private final IBinder mBinder = new AuthServiceBinder();

    private Callback mCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object must be an SdsApplication, or this cast throws
        // ClassCastException; the tasks below are built from it.
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Replays stored outcomes in the order fetch, login, OAuth, and each replay clears its slot.
     * Passing null leaves stored outcomes in place and makes later outcomes wait instead of being
     * delivered.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;

        if (mLastServerDataFetchResult != null) {
            notifyServerDataFetched(mLastServerDataFetchResult);
        }

        if (mLastLoginResult != null) {
            notifyLoggedIn(mLastLoginResult);
        }

        if (mLastLoginOAuthResult != null) {
            notifyLoggedInOAuth(mLastLoginOAuthResult);
        }
    }

    public void fetchServerData(String serverUrl) {
        // Each call builds a new task and overwrites the field, so the cancel method reaches only
        // the most recently started fetch.
        mFetchServerDataTask = new FetchServerDataTask(mApplication);
        mFetchServerDataTask.setCallback(new FetchServerDataTask.Callback() {
            @Override
            public void onSuccess() {
                // The reference is dropped before notifying, so a cancel call made after
                // completion does nothing.
                mFetchServerDataTask = null;
                notifyServerDataFetched(SdsResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(SdsResponseCode errorCode) {
                mFetchServerDataTask = null;
                notifyServerDataFetched(errorCode);
            }
        });
        mFetchServerDataTask.execute(serverUrl);
    }

    /**
     * Does nothing when no fetch is running or the last one has already reported.
     */
    public void cancelFetchServerData() {
        if (mFetchServerDataTask != null) {
            mFetchServerDataTask.cancel(true);
            mFetchServerDataTask = null;
        }
    }

    public void login(AuthData authData) {
        mLoginTask = new LoginTask(mApplication);
        mLoginTask.setCallback(new LoginTask.Callback() {
            @Override
            public void onSuccess() {
                mLoginTask = null;
                notifyLoggedIn(SdsResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(SdsResponseCode errorCode) {
                mLoginTask = null;
                notifyLoggedIn(errorCode);
            }
        });
        mLoginTask.execute(authData);
    }

    public void cancelLogin() {
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    public void loginOAuth(String code) {
        mLoginOAuthTask = new LoginOAuthTask(mApplication);
        mLoginOAuthTask.setCallback(new LoginOAuthTask.Callback() {
            @Override
            public void onSuccess() {
                mLoginOAuthTask = null;
                notifyLoggedInOAuth(SdsResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(SdsResponseCode responseCode) {
                mLoginOAuthTask = null;
                notifyLoggedInOAuth(responseCode);
            }
        });
        mLoginOAuthTask.execute(code);
    }

    public void cancelOAuthLogin() {
        if (mLoginOAuthTask != null) {
            mLoginOAuthTask.cancel(true);
            mLoginOAuthTask = null;
        }
    }

    /**
     * For example, a failed login with no callback set stores its code in mLastLoginResult; a
     * later setCallback then calls onLoggedIn with that code once and resets the slot to null.
     */
    private void notifyServerDataFetched(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onServerDataFetched(responseCode);
            mLastServerDataFetchResult = null;
        } else {
            mLastServerDataFetchResult = responseCode;
        }
    }

    private void notifyLoggedIn(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onLoggedIn(responseCode);
            mLastLoginResult = null;
        } else {
            mLastLoginResult = responseCode;
        }
    }

    private void notifyLoggedInOAuth(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onOAuthAuthorizationCompleted(responseCode);
            mLastLoginOAuthResult = null;
        } else {
            mLastLoginOAuthResult = responseCode;
        }
    }

    /**
     * Each method receives SdsResponseCode.SUCCESS or the failure code passed on by the matching
     * task.
     */
    public interface Callback {
        void onServerDataFetched(SdsResponseCode responseCode);

        void onLoggedIn(SdsResponseCode responseCode);

        void onOAuthAuthorizationCompleted(SdsResponseCode responseCode);
    }

    public class AuthServiceBinder extends Binder {

        /**
         * Returns the enclosing service, so a bound client can call its methods directly.
         */
        public AuthService getService() {
            return AuthService.this;
        }

    }
}
