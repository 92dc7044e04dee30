/*
 * Lets the user enter a server address, checks it while it is typed, and asks AuthService to fetch
 * that server's data before switching to it. The fragment is its own TextWatcher, so
 * afterTextChanged enables the button only for non-empty text that passes the server URL check. A
 * click shows a cancelable progress dialog and calls fetchServerData. The service answers through
 * onServerDataFetched, which either passes the field's current text to
 * LoginActivity.onChangeServer or shows an error dialog. The service is bound in onResume and
 * unbound in onPause.
 */
package eu.symevia.sds.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.service.user.AuthService;
import eu.symevia.sds.client.util.ValidationUtils;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Dialog to enable the user to change the server name.
 */
public class ChangeServerFragment extends AccountSetupFragment implements TextWatcher
{
    private LoginActivity     mActivity;
    private EditText          mServerNameView;
    private Button            mChangeServerButton;
    /**
     * Application object, used only to read the stored server name that pre-fills the field.
     */
    private SdsApplication    mApplication;
    /**
     * Stays null until the binding delivers the service; fetches can only start once it is set.
     */
    private AuthService       mAuthService;
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is expected to be an AuthServiceBinder; any other binder type makes this
            // cast throw.
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder)service;
            mAuthService = binder.getService();
            mAuthService.setCallback(new AuthService.Callback()
            {
                @Override
                public void onServerDataFetched(SdsResponseCode responseCode)
                {
                    // Any code other than SUCCESS goes to the error dialog; onLoggedIn and the
                    // OAuth event are ignored in this fragment.
                    if (responseCode == SdsResponseCode.SUCCESS)
                    {
                        onFetchServerDataSuccess();
                    }
                    else
                    {
                        onFetchServerDataFailure(responseCode);
                    }
                }

                @Override
                public void onLoggedIn(SdsResponseCode errorCode)
                {}

                @Override
                public void onOAuthAuthorizationCompleted(SdsResponseCode errorCode)
                {}
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {}
    };

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        try
        {
            // Requires the host to be a LoginActivity; any other context leads to a
            // ClassCastException naming the host.
            mActivity = (LoginActivity)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement " + LoginActivity.class.getName());
        }

        mApplication = (SdsApplication)mActivity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_change_server, container, false);

        mServerNameView = (EditText)rootView.findViewById(R.id.view_server_name);
        // The watcher is registered before setText further down, so the pre-filled server name
        // goes through the same validation as typed text and sets the button state.
        mServerNameView.addTextChangedListener(this);

        mChangeServerButton = (Button)rootView.findViewById(R.id.button_change_server_name);
        mChangeServerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The text is read at click time; it is the same text the last afterTextChanged
                // call validated.
                executeFetchServerData(mServerNameView.getText().toString());
            }
        });

        if (savedInstanceState == null)
        {
            // The field is filled from the settings only on a fresh creation. The cursor is then
            // placed after the last character, e.g. at index 10 for a 10-character name.
            String serverName = mApplication.getSettings().getServerName();

            mServerNameView.requestFocus();
            mServerNameView.setText(serverName);
            mServerNameView.setSelection(serverName.length());
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Started as well as bound, so the service is not destroyed when this fragment unbinds in
        // onPause.
        mActivity.startService(new Intent(mActivity, AuthService.class));
        mActivity.bindService(new Intent(mActivity, AuthService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unbinding happens on every pause. Once connected, the callback is cleared first so late
        // fetch results do not reach a paused fragment.
        if (mAuthService != null)
        {
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {}

    @Override
    public void afterTextChanged(Editable s)
    {
        // Check the input.
        String url = s.toString();

        // An empty field only disables the button and shows no message; an invalid URL shows an
        // error and disables the button; a valid one enables it.
        if (url.length() == 0)
        {
            mChangeServerButton.setEnabled(false);
        }
        else if (!ValidationUtils.checkIsValidServerUrl(url))
        {
            mServerNameView.setError(this.getResources().getString(R.string.message_e_invalid_server_url));
            mChangeServerButton.setEnabled(false);
        }
        else
        {
            mChangeServerButton.setEnabled(true);
        }
    }

    /**
     * Overrides the empty default, so cancelling the progress dialog also cancels the fetch
     * running in the service.
     */
    @Override
    public void onProgressDialogCancel(String fragmentTag)
    {
        mAuthService.cancelFetchServerData();
    }

    /**
     * Executes the server data fetch.
     *
     * @param serverName Server name.
     */
    private void executeFetchServerData(String serverName)
    {
        // Clicks do nothing until the service is bound.
        if (mAuthService == null)
        {
            return;
        }

        // true gives the progress dialog a cancel button, which leads to onProgressDialogCancel.
        this.showProgressDialog(true);
        mAuthService.fetchServerData(serverName);
    }

    /**
     * Called if the server data was successfully fetched.
     */
    public void onFetchServerDataSuccess()
    {
        this.hideProgressDialog();

        // The name is read from the field again when the result arrives, and that text is what the
        // activity receives.
        String serverName = mServerNameView.getText().toString();
        mActivity.onChangeServer(serverName);
    }

    /**
     * Called if the server data couldn't be fetched.
     *
     * @param errorCode Error code.
     */
    public void onFetchServerDataFailure(SdsResponseCode errorCode)
    {
        this.hideProgressDialog();
        this.showErrorDialog(errorCode);
    }
}
