/*
 * Builds a four-row, phone-style keypad from the KEYS table and turns button clicks into value or
 * backspace callbacks. Each button carries its label as its tag, and onClick reads that tag back
 * to choose which callback to fire.
 */
package eu.symevia.sds.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A number pad: keys "0" to "9", each reporting its one-character value, and a backspace key.
 */
public class NumberKeyboardView extends LinearLayout implements View.OnClickListener
{
    /**
     * Laid out row by row as shown. The empty string is a placeholder cell to the left of 0.
     */
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "\u232B"}};
    private static final String BACKSPACE = "\u232B";

    private OnKeyClickListener mListener;

    public NumberKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS)
        {
            LinearLayout rowView = new LinearLayout(context);
            for (String key : row)
            {
                Button button = new Button(context);
                button.setText(key);
                button.setTag(key);
                // INVISIBLE rather than GONE keeps the empty cell's width, so 0 stays in the
                // middle column.
                button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
                button.setOnClickListener(this);
                // Width 0 with weight 1 gives each key an equal share of its row.
                rowView.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnKeyClickListener(OnKeyClickListener l)
    {
        mListener = l;
    }

    @Override
    public void onClick(View v)
    {
        // Clicks that arrive before a listener is set are dropped.
        if (mListener == null)
        {
            return;
        }
        String key = (String) v.getTag();
        if (BACKSPACE.equals(key))
        {
            mListener.onBackspaceKeyClick();
        }
        else
        {
            mListener.onValueKeyClick(key);
        }
    }

    public interface OnKeyClickListener
    {
        void onValueKeyClick(String value);

        void onBackspaceKeyClick();
    }
}
