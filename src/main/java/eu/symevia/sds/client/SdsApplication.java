/*
 * Application object that sets up shared state when the process starts and then serves it to the
 * rest of the client. onCreate creates the state, globals and settings holders and runs one-time
 * settings and data migrations. It then reads the stored credentials, token, server, user and
 * encryption-password rows from SQLite into memory, prepares the private files directory, and
 * builds the OkHttp, Gson and Retrofit stack. Afterwards the getters return the in-memory copies,
 * while each store and remove method updates a field and its table together under the instance
 * lock. Network code gets REST service proxies and API URLs from here, with the auth token
 * refreshed through the chosen auth check helper.
 */
package eu.symevia.sds.client;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import eu.symevia.sds.client.activity.applock.AppLockHelper;
import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.DbHelper;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.upload.CameraObserver;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.client.util.TLSSocketFactory;
import eu.symevia.sds.rest.SdsService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SdsApplication extends Application {

    private static final String LOG_TAG = SdsApplication.class.getSimpleName();

    private SdsStates mStates;
    private SdsGlobals mGlobals;
    private SdsSettings mSettings;
    private AppLockHelper mAppLockHelper;
    private AuthCheckHelper mAuthCheckHelper;

    private DbHelper mDbHelper;
    /**
     * In-memory copies of the single-row tables loaded in initData; each is null when its table
     * has no row, and the store and remove methods keep field and table in step.
     */
    private AuthData mAuthData;
    private TokenData mTokenData;
    private ServerData mServerData;
    private UserData mUserData;
    private String mEncryptionPassword;

    private OkHttpClient mOkHttpClient;
    private Gson mGson;
    private Retrofit mRetrofit;

    /**
     * Snapshot taken by initConnectivityState; it changes only when that method is called again.
     */
    private boolean mIsConnected = false;
    private int mConnectionType = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        initLogger();

        // The three holders are created first because the migrations and initFileSystem read their
        // flags from mStates, and initRetrofit reads the server name from mSettings.
        mStates = new SdsStates(this);
        mGlobals = new SdsGlobals(this);
        mSettings = new SdsSettings(this);

        migrateSettings();

        initData();
        migrateData();
        initFileSystem();
        // OkHttp and Gson must be built before initRetrofit, since createRetrofit passes
        // mOkHttpClient and mGson into the Retrofit builder.
        initOkHttp();
        initGson();
        initRetrofit();
        initConnectivityState();

        mAppLockHelper = new AppLockHelper(this);
        // Picked once from the build flag; getAuthToken hands token refresh to whichever helper is
        // created here.
        mAuthCheckHelper = BuildConfig.OAUTH_ENABLED ? new OAuthCheckHelper(this) : new SdsAuthCheckHelper(this);

        // The camera observer's content-trigger job does not survive a reboot or force-stop.
        if (Build.VERSION.SDK_INT >= 24 && mSettings.isCameraUploadEnabled()) {
            CameraObserver.schedule(this);
        }
    }

    private void initLogger() {
    }

    private void migrateSettings() {
        // A stored flag guards the step, so the migration runs only on a start where the flag is
        // not yet set.
        if (!mStates.isSettingMigrated()) {
            AppMigrator.migrateSettings(this);
            mStates.setSettingsMigrated(true);
        }
    }

    private void initData() {
        Log.d(LOG_TAG, "Init data.");

        mDbHelper = new DbHelper(this);
        // Only the first row of each table is read; column indexes follow each entry's
        // PROJECTION_ALL order, and index 0 is used only for the user row, where it becomes the
        // UserData id.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // AuthData
        Cursor cursor = db.query("auth_data",
                DbContract.AuthDataEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mAuthData = new AuthData(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));
        } else {
            mAuthData = null;
        }
        cursor.close();

        // AuthToken
        cursor = db.query("auth_token",
                DbContract.AuthTokenEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mTokenData = new TokenData(
                    cursor.getString(1),
                    cursor.getString(2));
        } else {
            mTokenData = null;
        }
        cursor.close();

        // ServerData
        cursor = db.query("server_data",
                DbContract.ServerDataEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mServerData = new ServerData(
                    cursor.getString(1),
                    StringUtils.split(cursor.getString(2)),
                    cursor.getInt(3) > 0,
                    cursor.getInt(4) > 0);
        } else {
            mServerData = null;
        }

        cursor.close();

        // UserData
        cursor = db.query("user",
                DbContract.UserEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mUserData = new UserData(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4) > 0,
                    cursor.getInt(5) > 0,
                    cursor.getInt(6) > 0,
                    cursor.getInt(7) > 0);
        } else {
            mUserData = null;
        }
        cursor.close();

        // Encryption Password
        cursor = db.query("encryption_password",
                DbContract.EncryptionPasswordEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mEncryptionPassword = cursor.getString(1);
        } else {
            mEncryptionPassword = null;
        }

        cursor.close();
        // The handle is closed after loading; each later store or remove call opens its own
        // writable handle.
        db.close();
    }

    private void migrateData() {
        if (!mStates.isDataMigrated()) {
            AppMigrator.migrateData(this);
            mStates.setDataMigrated(true);
        }
    }

    private void initFileSystem() {
        // Guarded by a stored flag: on the first run it wipes everything under the app's files
        // directory and then creates the four working folders.
        if (!mStates.isFileSystemInitialized()) {
            Log.i(LOG_TAG, "Init file system.");

            clearDir(getFilesDir());
            createDir("downloads");
            createDir("uploads");
            createDir("images");
            createDir("thumbnails");

            mStates.setFileSystemInitialized(true);
        }
    }

    private void clearDir(File parentDir) {
        for (File file : parentDir.listFiles()) {
            if (file.isDirectory()) {
                // Children are removed before the directory itself because File.delete fails on a
                // non-empty directory; a failed delete is logged and the loop moves on.
                clearDir(file);
            }
            if (file.delete()) {
                Log.i(LOG_TAG, "Successfully deleted '" + file.getAbsolutePath() + "'.");
            } else {
                Log.e(LOG_TAG, "File system IO error: Can not delete '" + file.getAbsolutePath() + "'!");
            }
        }
    }

    private void createDir(final String name) {
        // mkdir creates only this one level under the files directory, and an existing folder is
        // left as it is.
        File file = new File(getFilesDir().getAbsolutePath() + "/" + name);
        if (!file.exists()) {
            if (file.mkdir()) {
                Log.i(LOG_TAG, "Successfully created folder '" + name + "'.");
            } else {
                Log.e(LOG_TAG, "File system IO error: Can not create folder '" + name + "'!");
            }
        }
    }

    private void initOkHttp() {
        Log.d(LOG_TAG, "Init OkHttp.");

        final SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
        final X509TrustManager trustManager = getX509TrustManager();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The custom socket factory is applied only when both it and the trust manager were
        // obtained; if either is null, OkHttp keeps its default TLS setup.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }

        // Add user agent header.
        builder.addNetworkInterceptor(new UserAgentInterceptor());

        // Set timeouts.
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);

        // Misc settings.
        builder.retryOnConnectionFailure(true);

        mOkHttpClient = builder.build();
    }

    private SSLSocketFactory getSSLSocketFactory() {
        TLSSocketFactory sslSocketFactory;
        try {
            sslSocketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Log.e(LOG_TAG, "Error while creating SSL socket factory!", ex);
            // A null here makes initOkHttp skip the custom factory.
            sslSocketFactory = null;
        }

        return sslSocketFactory;
    }

    private X509TrustManager getX509TrustManager() {

        X509TrustManager trustManager;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp pairs the socket factory with a single X509 trust manager, so any other
            // result counts as failure and null is returned.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                Log.e(LOG_TAG, String.format("Error while retrieving X509 trust manager! " +
                        "(TrustMangers: %s)", Arrays.toString(trustManagers)));
                trustManager = null;
            } else {
                trustManager = (X509TrustManager) trustManagers[0];
            }
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            Log.e(LOG_TAG, "Error while retrieving X509 trust manager!", ex);
            trustManager = null;
        }

        return trustManager;
    }

    public void initGson() {
        Log.d(LOG_TAG, "Init Gson.");

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Any response declared as Void deserializes to null whatever its body holds, so calls
        // whose body carries nothing of use still parse.
        gsonBuilder.registerTypeAdapter(Void.class, new JsonDeserializer<Void>() {
            @Override
            public Void deserialize(JsonElement element, Type type, JsonDeserializationContext context)
                    throws JsonParseException {

                return null;
            }
        });
        mGson = gsonBuilder.create();
    }

    public void initRetrofit() {
        Log.d(LOG_TAG, "Init Retrofit.");

        // Reads the current server name, so calling this again makes later getSdsService() proxies
        // target a changed server.
        String serverUrl = mSettings.getServerName();
        mRetrofit = createRetrofit(serverUrl);
    }

    private Retrofit createRetrofit(String serverUrl) {
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
    }

    public void initConnectivityState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; with no active network the type
        // stays 0.
        mIsConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        mConnectionType = (activeNetwork != null) ? activeNetwork.getType() : 0;
    }

    public SdsGlobals getGlobals() {
        return mGlobals;
    }

    public SdsSettings getSettings() {
        return mSettings;
    }

    public SdsStates getStates() {
        return mStates;
    }

    public void resetStates() {
        // Only the node sync time is reset; the other state flags are kept.
        mStates.resetNodeSyncTime();
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public AppLockHelper getAppLockHelper() {
        return mAppLockHelper;
    }

    public AuthData getAuthData() {
        return mAuthData;
    }

    /**
     * Synchronized on the application instance, like the other store and remove methods and the
     * removeNodeData task, so their table writes never interleave.
     */
    public synchronized void storeAuthData(AuthData authData) {
        mAuthData = authData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The fixed _id of 1 makes replace overwrite the single row instead of adding a second
        // one.
        values.put("_id", 1);
        values.put("user_name", authData.getUserName());
        values.put("password", authData.getPassword());
        values.put("method", authData.getAuthMethod());
        values.put("language", authData.getLanguage());

        db.replace("auth_data", null, values);

        db.close();
    }

    public synchronized void removeAuthData() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing auth data.");

        // With the save-user-name setting on, only the user name survives: the other three columns
        // of row 1 are set to null, and the in-memory copy keeps just the name. Otherwise the row
        // and the field are both cleared.
        if (mSettings.isSaveUserName()) {
            mAuthData = new AuthData(mAuthData.getUserName(), null, null, null);
            ContentValues values = new ContentValues();
            values.putNull("password");
            values.putNull("method");
            values.putNull("language");
            db.update("auth_data", values, "_id=1", null);
        } else {
            mAuthData = null;
            db.delete("auth_data", null, null);
        }

        db.close();
    }

    public String getAuthToken() {
        // Lets the auth check helper refresh the stored token first; getCurrentAuthToken skips
        // that step and only reads mTokenData.
        mAuthCheckHelper.refreshAuthentication(mTokenData);
        return getCurrentAuthToken();
    }

    public String getCurrentAuthToken() {
        return (mTokenData != null)
                ? buildAuthToken(mTokenData.getAccessToken())
                : null;
    }

    private String buildAuthToken(final String accessToken) {
        // The access token is returned unchanged, with nothing added.
        return accessToken;
    }

    public TokenData getTokenData() {
        return mTokenData;
    }

    public synchronized void storeTokenData(TokenData tokenData) {
        mTokenData = tokenData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("access_token", tokenData.getAccessToken());
        values.put("refresh_token", tokenData.getRefreshToken());

        // Same single-row replace as storeAuthData, keyed on _id 1.
        db.replace("auth_token", null, values);

        db.close();
    }

    public synchronized void removeTokenData() {
        mTokenData = null;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing auth token data.");
        db.delete("auth_token", null, null);

        db.close();
    }

    public ServerData getServerData() {
        return mServerData;
    }

    public synchronized void storeServerData(ServerData serverData) {
        mServerData = serverData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("version", serverData.getVersion());
        // Joined into one column here and split back apart in initData.
        values.put("auth_methods", StringUtils.join(serverData.getAuthMethods()));
        values.put("allow_weak_passwords", serverData.isAllowWeakPasswords() ? 1 : 0);
        values.put("eula_active", serverData.isEulaActive() ? 1 : 0);

        db.replace("server_data", null, values);

        db.close();
    }

    public synchronized void storeUserData(UserData userData) {
        mUserData = userData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Unlike the other tables, this row is keyed by the user's own id, so replace overwrites
        // only a row with that id, while initData reads whichever row comes first.
        values.put("_id", userData.getId());
        values.put("first_name", userData.getFirstName());
        values.put("last_name", userData.getLastName());
        values.put("email", userData.getEMail());
        values.put("needs_accept_eula", userData.needsToAcceptEula() ? 1 : 0);
        values.put("needs_change_user_name", userData.needsToChangeUserName() ? 1 : 0);
        values.put("needs_change_password", userData.needsToChangePassword() ? 1 : 0);
        values.put("has_encryption_enabled", userData.hasEncryptionEnabled() ? 1 : 0);

        db.replace("user", null, values);

        db.close();
    }

    public UserData getUserData() {
        return mUserData;
    }

    public synchronized void removeUserData() {
        mUserData = null;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing user data data.");
        db.delete("user", null, null);

        db.close();
    }

    public synchronized void storeEncryptionPassword(final String encryptionPassword) {
        mEncryptionPassword = encryptionPassword;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("password", encryptionPassword);

        db.replace("encryption_password", null, values);

        db.close();
    }

    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    public synchronized void removeEncryptionPassword() {
        mEncryptionPassword = null;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing encryption password data.");
        db.delete("encryption_password", null, null);

        db.close();
    }

    public void removeNodeData() {
        // A one-thread executor runs the cleanup once, five seconds later and off the calling
        // thread; calling shutdown right after scheduling still lets that delayed task run, and
        // then the thread ends.
        ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable() {

            @Override
            public void run() {
                // Takes the same lock as the synchronized store and remove methods, so the bulk
                // delete cannot interleave with them.
                synchronized (SdsApplication.this) {
                    SQLiteDatabase db = mDbHelper.getWritableDatabase();

                    // Foreign key checks are off while the tables are emptied in this order, and
                    // are turned back on before the handle is closed.
                    db.setForeignKeyConstraintsEnabled(false);

                    Log.d(LOG_TAG, "Removing room data.");
                    // Rows with _id 0 in rooms and nodes are kept; the other four tables are
                    // emptied completely.
                    db.delete("rooms", "_id!=0", null);

                    Log.d(LOG_TAG, "Removing node data.");
                    db.delete("nodes", "_id!=0", null);
                    Log.d(LOG_TAG, "Removing file data.");
                    db.delete("files", null, null);
                    Log.d(LOG_TAG, "Removing upload data.");
                    db.delete("uploads", null, null);
                    Log.d(LOG_TAG, "Removing download data.");
                    db.delete("downloads", null, null);
                    Log.d(LOG_TAG, "Removing image download data.");
                    db.delete("image_downloads", null, null);

                    db.setForeignKeyConstraintsEnabled(true);
                    db.close();
                }
            }
        }, 5L, TimeUnit.SECONDS);
        executor.shutdown();
    }

    public SdsService getSdsService() {
        // Creates a new proxy on each call from the Retrofit built in initRetrofit.
        return mRetrofit.create(SdsService.class);
    }

    public SdsService getSdsService(final String serverName) {
        // Builds a separate Retrofit for the given server, sharing the client and Gson, and leaves
        // mRetrofit unchanged.
        Retrofit retrofit = createRetrofit(serverName);
        return retrofit.create(SdsService.class);
    }

    public String buildApiUrl(String... pathSegments) {
        StringBuilder buffer = new StringBuilder();

        buffer.append(mSettings.getServerName());
        buffer.append("/api/v4");
        // Each segment is appended after a slash, so segments "nodes" and "5" give the server name
        // followed by "/api/v4/nodes/5"; with no segments the URL ends at "/api/v4".
        for (String segment : pathSegments) {
            buffer.append("/").append(segment);
        }

        return buffer.toString();
    }

    public boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static class UserAgentInterceptor implements Interceptor {

        private static final String BRANDING_ID = "00000000-0000-0000-0000-000000000000";

        private String mUserAgent;

        private void init() {
            // The header is built once: a base client string, plus a suffix that carries the first
            // eight characters of the branding id in parentheses.
            mUserAgent = "Android-Client/4.3.0";
            if (BRANDING_ID != null) {
                String splittedId = BRANDING_ID.substring(0, 8);
                mUserAgent += "/com.example.app (" + splittedId + ")";
            }
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Set up lazily on the first request; concurrent first calls just compute the same
            // string.
            if (mUserAgent == null) {
                init();
            }

            Request request = chain.request();
            Request requestWithAgent = request.newBuilder()
                    .header("User-Agent", mUserAgent)
                    .build();
            return chain.proceed(requestWithAgent);
        }
    }
}
