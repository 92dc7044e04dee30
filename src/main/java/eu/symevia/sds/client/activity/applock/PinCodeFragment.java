/*
 * Collects a four-digit PIN from an on-screen number keyboard and, depending on the action
 * argument, checks it, sets it, changes it or removes it, then reports the result to the hosting
 * AppLockActivity. One cursor, mPos, runs across all entry phases: 0–3 for the first PIN, 4–7 for
 * the second and, in change_pin, 8–11 for the confirmation. The same four starred fields are
 * reused in every phase. Key presses arrive through onValueKeyClick and onBackspaceKeyClick, which
 * dispatch on the action to per-action handlers. When a phase fills, a check method either calls
 * back the activity or resets cursor and digits.
 */
package eu.symevia.sds.client.activity.applock;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.view.NumberKeyboardView;

public class PinCodeFragment extends Fragment implements NumberKeyboardView.OnKeyClickListener
{
	/**
	 * The action picks the flow and must be one of "unlock", "activate_pin", "change_pin" or
	 * "deactivate_pin"; the switches have no default, so any other value leaves keys without
	 * effect and the title unset.
	 */
	public static final String BUNDLE_KEY_ACTION = "action";
	public static final String BUNDLE_KEY_PIN = "pin";

	private static final String STATE_PIN_POS = "pin_pos";
	private static final String STATE_PIN_1 = "pin_1";
	private static final String STATE_PIN_2 = "pin_2";

	/**
	 * Set in onAttach and cleared in onDetach, so it is only usable while attached.
	 */
	private AppLockActivity mActivity;
	private EditText[] mPinEditTexts;
	private TextView mTitleTextView;
	private View mResetContainer;

	/**
	 * Stored PIN from the arguments; it is compared with pin1.equals(mPin), so a missing PIN never
	 * matches.
	 */
	private String mAction;
	private String mPin;

	/**
	 * Counts digits typed across all phases; the field index is mPos minus the phase start (0, 4
	 * or 8).
	 */
	private int mPos = 0;
	/**
	 * In change_pin, mPin1 first holds the old PIN, is emptied once it matches, and is then
	 * refilled with the new PIN, so its length always equals mPos minus the current phase start.
	 */
	private String mPin1 = "";
	private String mPin2 = "";

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// Any host that is not an AppLockActivity fails this cast, and the exception is
			// rethrown with the host named.
			mActivity = (AppLockActivity) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement " + AppLockActivity.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			mAction = getArguments().getString(BUNDLE_KEY_ACTION);
			mPin = getArguments().getString(BUNDLE_KEY_PIN);
		}
		// Only the cursor and the digits are restored here. The starred fields restore their own
		// text, and onCreateView sets the title and the reset link for the restored phase.
		if (savedInstanceState != null)
		{
			mPos = savedInstanceState.getInt(STATE_PIN_POS, 0);
			mPin1 = savedInstanceState.getString(STATE_PIN_1, "");
			mPin2 = savedInstanceState.getString(STATE_PIN_2, "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate layout
		View root = inflater.inflate(R.layout.fragment_pin_code, container, false);

		// get views
		mTitleTextView = (TextView) root.findViewById(R.id.view_title);
		// Only four fields exist, so later phases map the cursor back onto indexes 0–3.
		mPinEditTexts = new EditText[4];
		mPinEditTexts[0] = (EditText) root.findViewById(R.id.view_pin_pos_1);
		mPinEditTexts[1] = (EditText) root.findViewById(R.id.view_pin_pos_2);
		mPinEditTexts[2] = (EditText) root.findViewById(R.id.view_pin_pos_3);
		mPinEditTexts[3] = (EditText) root.findViewById(R.id.view_pin_pos_4);
		mResetContainer = root.findViewById(R.id.container_reset_pin_code);
		// The reset link shows while the stored PIN is being asked for: always for unlock and
		// deactivate_pin, and for change_pin only before the old PIN is accepted (mPos < 4).
		// checkExistingPin hides it once it is accepted.
		if (mResetContainer != null)
		{
			boolean resetVisible = mAction.equals("unlock") || (mAction.equals("change_pin") && mPos < 4)
					|| mAction.equals("deactivate_pin");
			mResetContainer.setVisibility(resetVisible ? View.VISIBLE : View.GONE);
		}

		// add listeners
		TextView resetButton = (TextView) root.findViewById(R.id.button_reset_pin_code);
		if (resetButton != null)
		{
			resetButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mActivity.showPinCodeResetDialog();
				}
			});
		}
		NumberKeyboardView keyboardView = (NumberKeyboardView) root.findViewById(R.id.view_keyboard);
		if (keyboardView != null)
		{
			keyboardView.setOnKeyClickListener(this);
		}

		// init derives the title from mPos, which is still 0 on first creation and restored after
		// a rotation.
		init();
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that a rotation mid-entry resumes in the same phase; e.g. change_pin at mPos 6
		// comes back with the "choose new" title and two digits in mPin1.
		outState.putInt(STATE_PIN_POS, mPos);
		outState.putString(STATE_PIN_1, mPin1);
		outState.putString(STATE_PIN_2, mPin2);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mActivity = null;
	}

	private void init()
	{
		// The title follows the mPos thresholds; e.g. change_pin at mPos 9 shows the "repeat new"
		// text.
		switch (mAction)
		{
			case "unlock":
				mTitleTextView.setText(R.string.app_lock_pin_text_enter);
				break;
			case "activate_pin":
				if (mPos < 4)
				{
					mTitleTextView.setText(R.string.app_lock_pin_text_choose);
				}
				else
				{
					mTitleTextView.setText(R.string.app_lock_pin_text_repeat);
				}
				break;
			case "change_pin":
				if (mPos < 4)
				{
					mTitleTextView.setText(R.string.app_lock_pin_text_enter_old);
				}
				else if (mPos < 8)
				{
					mTitleTextView.setText(R.string.app_lock_pin_text_choose_new);
				}
				else
				{
					mTitleTextView.setText(R.string.app_lock_pin_text_repeat_new);
				}
				break;
			case "deactivate_pin":
				mTitleTextView.setText(R.string.app_lock_pin_text_enter);
				break;
		}
	}

	@Override
	public void onValueKeyClick(String value)
	{
		switch (mAction)
		{
			case "unlock":
				handleCheckKeyClick(value);
				break;
			case "activate_pin":
				handleActivateKeyClick(value);
				break;
			case "change_pin":
				handleChangeKeyClick(value);
				break;
			case "deactivate_pin":
				handleDeactivateKeyClick(value);
				break;
		}
	}

	private void handleCheckKeyClick(String value)
	{
		// enter PIN
		if (mPos <= 3)
		{
			mPinEditTexts[mPos].setText("*");
			mPin1 += value;
			mPos++;
			if (mPos == 4)
			{
				checkPin(mPin1);
			}
		}
	}

	private void handleActivateKeyClick(String value)
	{
		// enter PIN
		if (mPos <= 3)
		{
			mPinEditTexts[mPos].setText("*");
			mPin1 += value;
			mPos++;
			// At 4 the first PIN is complete. The fields are cleared and the title switched so the
			// same fields take the confirmation, while mPin1 is kept for the comparison.
			if (mPos == 4)
			{
				mTitleTextView.setText(R.string.app_lock_pin_text_repeat);
				clearEditTexts();
			}
		}
		// confirm PIN
		else if (mPos <= 7)
		{
			// mPos - 4 maps cursor 4–7 back onto fields 0–3.
			mPinEditTexts[mPos - 4].setText("*");
			mPin2 += value;
			mPos++;
			if (mPos == 8)
			{
				activatePin(mPin1, mPin2);
			}
		}
	}

	private void handleChangeKeyClick(String value)
	{
		// enter old PIN
		if (mPos <= 3)
		{
			mPinEditTexts[mPos].setText("*");
			mPin1 += value;
			mPos++;
			if (mPos == 4)
			{
				// On a match mPos stays at 4, so the next digits take the new-PIN branch below.
				checkExistingPin(mPin1);
			}
		}
		// enter new PIN
		else if (mPos <= 7)
		{
			mPinEditTexts[mPos - 4].setText("*");
			// mPin1 is reused here; checkExistingPin emptied it, so it now collects the new PIN.
			mPin1 += value;
			mPos++;
			if (mPos == 8)
			{
				mTitleTextView.setText(R.string.app_lock_pin_text_repeat_new);
				clearEditTexts();
			}
		}
		// confirm new PIN
		else if (mPos <= 11)
		{
			mPinEditTexts[mPos - 8].setText("*");
			mPin2 += value;
			mPos++;
			if (mPos == 12)
			{
				changePin(mPin1, mPin2);
			}
		}
	}

	private void handleDeactivateKeyClick(String value)
	{
		// enter PIN
		if (mPos <= 3)
		{
			mPinEditTexts[mPos].setText("*");
			mPin1 += value;
			mPos++;
			if (mPos == 4)
			{
				deactivatePin(mPin1);
			}
		}
	}

	@Override
	public void onBackspaceKeyClick()
	{
		switch (mAction)
		{
			case "unlock":
				handleCheckBackKeyClick();
				break;
			case "activate_pin":
				handleActivateBackKeyClick();
				break;
			case "change_pin":
				handleChangeBackKeyClick();
				break;
			case "deactivate_pin":
				handleDeactivateBackKeyClick();
				break;
		}
	}

	private void handleCheckBackKeyClick()
	{
		// delete PIN
		if (mPos >= 0 && mPos < 4)
		{
			if (mPos > 0)
			{
				mPos--;
			}
			mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
			mPinEditTexts[mPos].setText("");
		}
	}

	private void handleActivateBackKeyClick()
	{
		// delete PIN
		if (mPos >= 0 && mPos < 4)
		{
			if (mPos > 0)
			{
				mPos--;
			}
			mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
			mPinEditTexts[mPos].setText("");
		}
		// delete confirmed PIN
		else if (mPos >= 4 && mPos < 8)
		{
			// mPos 4 is the floor here, so backspace can never step back into the first PIN; e.g.
			// mPos 6, mPin2 "12" becomes mPos 5, mPin2 "1", and field 1 is cleared.
			if (mPos > 4)
			{
				mPos--;
			}
			mPin2 = mPos > 4 ? mPin2.substring(0, mPos - 4) : "";
			mPinEditTexts[mPos - 4].setText("");
		}
	}

	private void handleChangeBackKeyClick()
	{
		// delete old PIN
		if (mPos >= 0 && mPos < 4)
		{
			if (mPos > 0)
			{
				mPos--;
			}
			mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
			mPinEditTexts[mPos].setText("");
		}
		// delete new PIN
		else if (mPos >= 4 && mPos < 8)
		{
			if (mPos > 4)
			{
				mPos--;
			}
			// The new PIN lives in mPin1 with its digits starting at cursor 4, hence the offset.
			mPin1 = mPos > 4 ? mPin1.substring(0, mPos - 4) : "";
			mPinEditTexts[mPos - 4].setText("");
		}
		// delete confirmed PIN
		else if (mPos >= 8 && mPos < 12)
		{
			if (mPos > 8)
			{
				mPos--;
			}
			// The confirmation digits start at cursor 8; e.g. mPos 10 becomes 9, and mPin2 keeps
			// one digit.
			mPin2 = mPos > 8 ? mPin2.substring(0, mPos - 8) : "";
			mPinEditTexts[mPos - 8].setText("");
		}
	}

	private void handleDeactivateBackKeyClick()
	{
		// delete PIN
		if (mPos >= 0 && mPos < 4)
		{
			if (mPos > 0)
			{
				mPos--;
			}
			mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
			mPinEditTexts[mPos].setText("");
		}
	}

	public void checkPin(String pin1)
	{
		if (pin1.equals(mPin))
		{
			mActivity.onPinCheckSuccess();
		}
		else
		{
			// A wrong PIN clears the fields and restarts entry at slot 0, keeping the current
			// title.
			mActivity.showPinCodeIncorrectErrorDialog();
			clearEditTexts();
			mPin1 = "";
			mPos = 0;
		}
	}

	public void activatePin(String pin1, String pin2)
	{
		if (pin1.equals(pin2))
		{
			mActivity.onPinActivateSuccess(pin1);
		}
		else
		{
			// A mismatch throws away both entries and restarts the whole activation from slot 0,
			// with the title set back to "choose".
			mActivity.showPinCodeNotMatchingErrorDialog();
			mTitleTextView.setText(R.string.app_lock_pin_text_choose);
			clearEditTexts();
			mPin1 = "";
			mPin2 = "";
			mPos = 0;
		}
	}

	public void checkExistingPin(String pin1)
	{
		if (pin1.equals(mPin))
		{
			// The cursor stays at 4; only the digits, the fields, the title and the reset link
			// change for the new-PIN phase.
			mTitleTextView.setText(R.string.app_lock_pin_text_choose_new);
			clearEditTexts();
			mResetContainer.setVisibility(View.GONE);
			mPin1 = "";
		}
		else
		{
			mActivity.showPinCodeIncorrectErrorDialog();
			clearEditTexts();
			mPin1 = "";
			mPos = 0;
		}
	}

	public void changePin(String pin1, String pin2)
	{
		if (pin1.equals(pin2))
		{
			mActivity.onPinChangeSuccess(pin1);
		}
		else
		{
			mActivity.showPinCodeNotMatchingErrorDialog();
			mTitleTextView.setText(R.string.app_lock_pin_text_choose_new);
			clearEditTexts();
			mPin1 = "";
			mPin2 = "";
			// The old PIN stays accepted, so entry restarts at the new-PIN phase (4) rather than
			// at 0.
			mPos = 4;
		}
	}

	public void deactivatePin(String pin1)
	{
		if (pin1.equals(mPin))
		{
			mActivity.onPinDeactivateSuccess();
		}
		else
		{
			mActivity.showPinCodeIncorrectErrorDialog();
			clearEditTexts();
			mPin1 = "";
			mPos = 0;
		}
	}

	public void clearEditTexts()
	{
		// Clears all four fields whatever the phase, since every phase shares them.
		for (EditText editText : mPinEditTexts)
		{
			editText.setText("");
		}
	}
}
