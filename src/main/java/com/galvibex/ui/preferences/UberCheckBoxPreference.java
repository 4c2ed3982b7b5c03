/*
 * A checkbox preference that can be switched to a greyed-out look, whether or not its row has been
 * bound yet. disable() records the request and recolors at once if views are already cached;
 * otherwise onBindViewHolder applies it on the next bind. Each bind caches the title, summary,
 * checkbox and row views. setDisabledColor then tints the texts with the theme's disabled-text
 * color and queues setEnabled(false) for the row and checkbox.
 */
package com.galvibex.ui.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

public class UberCheckBoxPreference extends CheckBoxPreference implements UberSocialPreference
{
	/**
	 * Kept so that every later bind, including a bind of a recycled row, applies the disabled look
	 * again; once set it is never cleared here.
	 */
	private boolean shouldDisable = false;
	private CheckBox checkBox;
	private TextView titleTv;
	private TextView summaryTv;
	private View itemView;

	public UberCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public UberCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public UberCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UberCheckBoxPreference(Context context)
	{
		super(context);
	}

	/**
	 * Posting runs setEnabled(false) after the current bind has returned, so the enabled state
	 * that the base bind sets on the views does not overwrite it; a null view is skipped.
	 */
	private void disableView(final View view)
	{
		if(view != null)
		{
			view.post(new Runnable()
			{
				@Override public void run()
				{
					view.setEnabled(false);
				}
			});
		}
	}

	private void setDisabledColor()
	{
		Resources.Theme theme = getContext().getTheme();
		final int disabledColor = ThemeHelper.getColorFromTheme(theme, R.attr.themeDisabledText);
		if (titleTv != null)
		{
			titleTv.setTextColor(disabledColor);
			// Besides the color, the bound preference row is disabled too.
			disableView(itemView);
		}
		if (summaryTv != null)
		{
			summaryTv.setTextColor(disabledColor);
		}
		if (checkBox != null)
		{
			disableView(checkBox);
		}
	}

	@Override
	public void disable()
	{
		shouldDisable = true;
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

		// Refreshed on each bind because the holder may hold a recycled view; any id missing from
		// the layout yields null, which setDisabledColor tolerates.
		titleTv = (TextView) holder.findViewById(android.R.id.title);
		summaryTv = (TextView) holder.findViewById(android.R.id.summary);
		checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
		itemView = holder.itemView;

		if (shouldDisable)
		{
			setDisabledColor();
		}
	}
}
