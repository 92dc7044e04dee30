/*
 * Lets the user choose and confirm a new encryption password, checks it locally, and then has
 * UserAccountService generate a key pair with it. Validation stops at the first rule that fails,
 * marks that field and moves focus to it. The service is started and bound in onResume, and its
 * callback is cleared before unbinding in onPause. On success an info dialog appears, and
 * confirming it through onInfoDialogOk closes the host activity.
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
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.login.AccountSetupFragment;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.client.util.ValidationUtils;
import eu.symevia.sds.rest.SdsResponseCode;

public class EncryptSetPasswordFragment extends AccountSetupFragment
{
	private EncryptSetupActivity mActivity;
	private ServerData mServerData;
	private UserAccountService mUserAccountService;
	private EditText mPasswordView1;
	private EditText mPasswordView2;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			mActivity = (EncryptSetupActivity) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement " + EncryptSetupActivity.class.getName());
		}
		// Server data is read once at attach; its weak-password flag decides whether the
		// strong-password rule applies.
		SdsApplication application = (SdsApplication) mActivity.getApplication();
		mServerData = application.getServerData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_encrypt_set_password, container, false);

		mPasswordView1 = (EditText) root.findViewById(R.id.view_password_1);
		mPasswordView2 = (EditText) root.findViewById(R.id.view_password_2);

		Button setPasswordButton = (Button) root.findViewById(R.id.button);
		setPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptGenerateKeyPair();
			}
		});

		// set initial focus
		if (savedInstanceState == null)
		{
			mPasswordView1.requestFocus();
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

	@Override
	public void onInfoDialogOk(String tag)
	{
		// The activity closes only after the user confirms the success dialog.
		mActivity.finish();
	}

	private void attemptGenerateKeyPair()
	{
		// Clears errors from an earlier attempt on both fields.
		mPasswordView1.setError(null);
		mPasswordView2.setError(null);
		String password1 = mPasswordView1.getText().toString();
		String password2 = mPasswordView2.getText().toString();

		// Rules run in order and only the first failure is shown. E.g. a password that passes the
		// basic check but fails the strong one, on a server that disallows weak passwords, marks
		// field 1 and never looks at the confirmation.
		if (password1.isEmpty())
		{
			mPasswordView1.setError(getResources().getString(R.string.encrypt_error_empty_password));
			mPasswordView1.requestFocus();
		}
		else if (!ValidationUtils.checkIsPasswordSecure(password1, false))
		{
			mPasswordView1.setError(getResources().getString(R.string.encrypt_error_invalid_password));
			mPasswordView1.requestFocus();
		}
		else if (!mServerData.isAllowWeakPasswords() && !ValidationUtils.checkIsPasswordSecure(password1, true))
		{
			mPasswordView1.setError(getResources().getString(R.string.encrypt_error_invalid_strong_password));
			mPasswordView1.requestFocus();
		}
		else if (password2.isEmpty())
		{
			mPasswordView2.setError(getResources().getString(R.string.encrypt_error_empty_password));
			mPasswordView2.requestFocus();
		}
		else if (!ObjectUtils.equals(password1, password2))
		{
			mPasswordView2.setError(getResources().getString(R.string.encrypt_error_compare_passwords));
			mPasswordView2.requestFocus();
		}
		else if (mUserAccountService != null)
		{
			showProgressDialog(false);
			mUserAccountService.generateKeyPair(password1);
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// set service and set callback
			UserAccountService.UserAccountServiceBinder accountServiceBinder = (UserAccountService.UserAccountServiceBinder) binder;
			mUserAccountService = accountServiceBinder.getService();
			// Only onKeyPairGenerated is acted on; the other callbacks are left empty.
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
					if (responseCode == SdsResponseCode.SUCCESS)
					{
						onGenerateKeyPairSuccess();
					}
					else
					{
						onGenerateKeyPairError(responseCode);
					}
				}

				@Override
				public void onKeyPairChecked(SdsResponseCode responseCode)
				{
					// unused
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// do nothing
		}
	};

	private void onGenerateKeyPairSuccess()
	{
		hideProgressDialog();
		// Success shows the info dialog rather than finishing, so the user sees the message first.
		showInfoDialog();
	}

	private void onGenerateKeyPairError(SdsResponseCode errorCode)
	{
		hideProgressDialog();
		// Generation errors have no field to mark, so they always go to a dialog.
		showErrorDialog(errorCode);
	}

	protected void showInfoDialog()
	{
		String title = getString(R.string.encrypt_message_title_password);
		String message = getString(R.string.encrypt_message_content_password);
		showInfoDialog(title, message);
	}
}
