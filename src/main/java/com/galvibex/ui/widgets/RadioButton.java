/*
 * Radio button whose button tint and text color follow the theme attributes radioGroupButtonColor
 * and radioGroupButtonCheckedColor for the unchecked and checked states. The constructors build
 * two tint lists once; setChecked switches between them on API 21 and later and sets the text
 * color on every call.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

public class RadioButton extends AppCompatRadioButton {

    private ColorStateList colorStateList;
    private ColorStateList colorStateList1;

    public RadioButton(Context context) {
        super(context);
        initColorStateLists();
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorStateLists();
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColorStateLists();
    }

    /**
     * ColorStateList uses the first state spec that matches, so the empty spec, which matches
     * every state, must stay last as the fallback.
     */
    void initColorStateLists(){
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_checked},  // checked
                new int[] {}

        };

        int[] colors = new int[] {
                ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.radioGroupButtonColor),
                ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.radioGroupButtonCheckedColor),
                ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.radioGroupButtonColor)
        };

        // Single-entry list that gives the unchecked color in every state.
        int[][] states1 = new int[][] {
                new int[] {}

        };

        int[] colors1 = new int[] {
                ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.radioGroupButtonColor)
        };


        colorStateList = new ColorStateList(states, colors);
        colorStateList1 = new ColorStateList(states1, colors1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setButtonTintList(colorStateList);
        }
        else {
            setSupportButtonTintList(colorStateList);
        }

    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Below API 21 the tint stays the one set in initColorStateLists. If this runs during the
        // superclass constructor, the lists are not built yet and are still null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!checked) {
                setButtonTintList(colorStateList1);
            }
            else{
                setButtonTintList(colorStateList);
            }
        }

        if (colorStateList != null) {
            Log.e("!!!!!!", "" + colorStateList.toString());
        }

        if (checked) {
            setTextColor(ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.radioGroupButtonCheckedColor));
        }
        else{
            setTextColor(ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.radioGroupButtonColor));
        }

        this.requestLayout();
    }
}
