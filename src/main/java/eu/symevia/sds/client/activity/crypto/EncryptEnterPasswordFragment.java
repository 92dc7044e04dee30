/*
 * Asks for the encryption password when encryption is already enabled, and has UserAccountService
 * check it against the key pair. The service is started and bound in onResume and unbound in
 * onPause. Once connected, its callback routes the onKeyPairChecked result either to success,
 * which closes the host activity, or to an error path. Pressing the button sends the typed
 * password only while the service is bound.
 */
package eu.symevia.sds.client.activity.crypto;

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
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.activity.login.AccountSetupFragment;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.rest.SdsResponseCode;

public class EncryptEnterPasswordFragment extends AccountSetupFragment
{
	private EncryptSetupActivity mActivity;
	private UserAccountService mUserAccountService;
	private EditText mPasswordView;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// Only an EncryptSetupActivity host is accepted; a failed cast is rethrown with the
			// host named.
			mActivity = (EncryptSetupActivity) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement " + EncryptSetupActivity.class.getName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_encrypt_enter_password, container, false);

		mPasswordView = (EditText) root.findViewById(R.id.view_password);

		Button setPasswordButton = (Button) root.findViewById(R.id.button);
		setPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptCheckKeyPair();
			}
		});

		// set initial focus
		if (savedInstanceState == null)
		{
			mPasswordView.requestFocus();
		}

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// start and bind service
		mActivity.startService(new Intent(mActivity, UserAccountService.class));
		mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// unbind service
		if (mUserAccountService != null)
		{
			mUserAccountService.setCallback(null);
		}
		mActivity.unbindService(mServiceConnection);
	}

	private void attemptCheckKeyPair()
	{
		// Clears an inline error left by an earlier attempt.
		mPasswordView.setError(null);
		String password = mPasswordView.getText().toString();
		// Before the service connects, a press does nothing at all, not even show the progress
		// dialog.
		if (mUserAccountService == null)
		{
			return;
		}
		showProgressDialog(false);
		mUserAccountService.checkKeyPair(password);
	}

	/**
	 * Only onKeyPairChecked is acted on; the other callbacks belong to flows this screen does not
	 * start.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// set service and set callback
			UserAccountService.UserAccountServiceBinder accountServiceBinder = (UserAccountService.UserAccountServiceBinder) binder;
			mUserAccountService = accountServiceBinder.getService();
			mUserAccountService.setCallback(new UserAccountService.Callback()
			{
				@Override
				public void onEulaAccepted(SdsResponseCode responseCode)
				{
					// unused
				}

				@Override
				public void onUserNameChanged(SdsResponseCode responseCode)
				{
					// unused
				}

				@Override
				public void onPasswordChanged(SdsResponseCode responseCode)
				{
					// unused
				}

				@Override
				public void onPasswordResetSend(SdsResponseCode responseCode)
				{
					// unused
				}

				@Override
				public void onKeyPairGenerated(SdsResponseCode responseCode)
				{
					// unused
				}

				@Override
				public void onKeyPairChecked(SdsResponseCode responseCode)
				{
					if (responseCode == SdsResponseCode.SUCCESS)
					{
						onCheckKeyPairSuccess();
					}
					else
					{
						onCheckKeyPairError(responseCode);
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// do nothing
		}
	};

	private void onCheckKeyPairSuccess()
	{
		hideProgressDialog();
		mActivity.finish();
	}

	private void onCheckKeyPairError(SdsResponseCode errorCode)
	{
		hideProgressDialog();
		// A wrong password is shown on the field itself so it can be retyped; every other code
		// goes to a dialog.
		if (errorCode == SdsResponseCode.CRYPTO_PASSWORD_INVALID)
		{
			showErrorMessage(errorCode);
		}
		else
		{
			showErrorDialog(errorCode);
		}
	}

	private void showErrorMessage(SdsResponseCode errorCode)
	{
		mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
	}
}
