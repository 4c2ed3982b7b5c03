/*
 * A preference category whose title and summary can be shown in the theme's disabled-text color.
 * The request from disable() is kept in a flag and applied at once if views are cached, or else on
 * the next bind. Views are re-fetched on each bind, so a recycled row is recolored too.
 */
package com.galvibex.ui.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

public class UberPreferenceCategory extends PreferenceCategory implements UberSocialPreference
{
	private boolean shouldDisable = false;
	private TextView titleTv;
	private TextView summaryTv;

	public UberPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public UberPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public UberPreferenceCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UberPreferenceCategory(Context context)
	{
		super(context);
	}

	private void setDisabledColor()
	{
		Resources.Theme theme = getContext().getTheme();
		final int disabledColor = ThemeHelper.getColorFromTheme(theme, R.attr.themeDisabledText);
		if (titleTv != null)
		{
			titleTv.setTextColor(disabledColor);
		}
		if (summaryTv != null)
		{
			summaryTv.setTextColor(disabledColor);
		}
	}

	@Override
	public void disable()
	{
		shouldDisable = true;
		// Before the first bind there are no views to tint; the flag makes onBindViewHolder do it
		// later.
		if (titleTv == null)
		{
			shouldDisable = true;
		}
		else
		{
			setDisabledColor();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// A layout without a summary view gives null here, which setDisabledColor skips.
		titleTv = (TextView) holder.findViewById(android.R.id.title);
		summaryTv = (TextView) holder.findViewById(android.R.id.summary);

		if (shouldDisable)
		{
			setDisabledColor();
		}
	}
}
