/*
 * A plain preference whose title and summary can be drawn in the theme's disabled-text color.
 * disable() stores the request and recolors at once when views are cached; otherwise
 * onBindViewHolder applies it when the row is bound. Only the text color changes: the row stays
 * enabled and clickable.
 */
package com.galvibex.ui.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

public class UberPreference extends Preference implements UberSocialPreference
{
	private boolean shouldDisable = false;

	private TextView titleTv;
	private TextView summaryTv;

	public UberPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public UberPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public UberPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UberPreference(Context context)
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
		// A null title means no bind has happened yet, so the flag alone carries the request to
		// onBindViewHolder.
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

		// Looked up again on every bind, since a recycled holder can bring other view instances.
		titleTv = (TextView) holder.findViewById(android.R.id.title);
		summaryTv = (TextView) holder.findViewById(android.R.id.summary);

		if (shouldDisable)
		{
			setDisabledColor();
		}
	}
}
