/*
 * A checkbox preference whose title can wrap over several lines. Each constructor passes its
 * arguments to the matching CheckBoxPreference constructor, and binding adjusts the title view
 * after the superclass has filled it in.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A v7 CheckboxPreference that shows a multiline title.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The superclass binds the row first, so the title change below is applied last.
        super.onBindViewHolder(holder);
        // A layout without the standard title id gives null here, and the title is then left as
        // the superclass bound it.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null)
            titleView.setSingleLine(false);
    }
}
