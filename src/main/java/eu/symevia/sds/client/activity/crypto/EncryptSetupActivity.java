/*
 * Hosts the encryption setup screen and picks its single fragment from whether the user already
 * has encryption enabled.
 */
package eu.symevia.sds.client.activity.crypto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.login.AccountSetupFragment;

public class EncryptSetupActivity extends AppCompatActivity
{
	private static final String FRAGMENT_TAG_SET_PASSWORD = "set_password_fragment";

	private SdsApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mApplication = (SdsApplication) getApplication();

		// inflate layout
		setContentView(R.layout.activity_encrypt_setup);

		// init layout
		if (savedInstanceState == null)
		{
			AccountSetupFragment fragment;
			// Without encryption the user chooses a new password; otherwise the existing one is
			// asked for.
			if (!mApplication.getUserData().hasEncryptionEnabled())
			{
				fragment = new EncryptSetPasswordFragment();
			}
			else
			{
				fragment = new EncryptEnterPasswordFragment();
			}
			// Both fragment kinds are added under the same tag.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container_content, fragment, FRAGMENT_TAG_SET_PASSWORD).commit();
		}
	}
}
