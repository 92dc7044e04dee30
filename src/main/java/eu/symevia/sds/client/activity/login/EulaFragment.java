/*
 * Shows the EULA text and, when the accept button is pressed, asks UserAccountService to record
 * the acceptance, then tells LoginActivity once it is accepted. The service is started and bound
 * in onResume and unbound in onPause, and accepting only works while it is bound. The result
 * arrives through the service callback: SUCCESS and the already-approved response both count as
 * acceptance, and any other code shows an error dialog.
 */
package eu.symevia.sds.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Dialog to enable the user to approve the EULA.
 */
public class EulaFragment extends AccountSetupFragment
{
    private LoginActivity      mActivity;
    /**
     * Set when the binding connects and set back to null in onPause; while it is null, the accept
     * button does nothing.
     */
    private UserAccountService mUserAccountService;
    private ServiceConnection  mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is expected to be a UserAccountServiceBinder; any other binder type makes
            // this cast throw.
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder)service;
            mUserAccountService = binder.getService();
            // Replaces whatever callback the service held before. Only onEulaAccepted is acted on
            // here.
            mUserAccountService.setCallback(new UserAccountService.Callback()
            {
                @Override
                public void onEulaAccepted(SdsResponseCode errorCode)
                {
                    // A user who had approved the EULA before is treated like a fresh approval, so
                    // the flow goes on instead of showing an error.
                    if (errorCode == SdsResponseCode.SUCCESS || errorCode == SdsResponseCode.SERVER_USER_ALREADY_APPROVED_EULA)
                    {
                        onEulaApprovalSuccess();
                    }
                    else
                    {
                        onEulaApprovalError(errorCode);
                    }
                }

                @Override
                public void onUserNameChanged(SdsResponseCode errorCode)
                {}

                @Override
                public void onPasswordChanged(SdsResponseCode errorCode)
                {}

                @Override
                public void onPasswordResetSend(SdsResponseCode errorCode)
                {}

                @Override
                public void onKeyPairChecked(SdsResponseCode errorCode)
                {}

                @Override
                public void onKeyPairGenerated(SdsResponseCode errorCode)
                {}
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {}
    };

    /**
     * Requires the host to be a LoginActivity; any other context leads to a ClassCastException
     * naming the host.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        try
        {
            mActivity = (LoginActivity)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement " + LoginActivity.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_eula, container, false);

        Button acceptEulaButton = (Button)rootView.findViewById(R.id.button_accept_eula);
        acceptEulaButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptEulaApproval();
            }
        });

        TextView view = (TextView)rootView.findViewById(R.id.view_eula);
        // The EULA text comes from a string resource, not from the service.
        view.setText(R.string.eula);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Started as well as bound, so the service is not destroyed when this fragment unbinds in
        // onPause.
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unbinding always happens, connected or not. The callback is cleared first so a late result
        // does not reach a paused fragment.
        if (mUserAccountService != null)
        {
            mUserAccountService.setCallback(null);
            mUserAccountService = null;
        }
        mActivity.unbindService(mServiceConnection);
    }

    private void attemptEulaApproval()
    {
        // Clicks made before the binding connects are ignored.
        if (mUserAccountService == null)
        {
            return;
        }
        // The progress dialog has no cancel button; it is hidden in onEulaApprovalSuccess or
        // onEulaApprovalError.
        this.showProgressDialog(false);
        mUserAccountService.acceptEula();
    }

    private void onEulaApprovalSuccess()
    {
        // Dismisses the progress dialog before control passes to the activity.
        this.hideProgressDialog();
        mActivity.onEulaAccepted();
    }

    private void onEulaApprovalError(SdsResponseCode errorCode)
    {
        this.hideProgressDialog();
        this.showErrorDialog(errorCode);
    }
}
