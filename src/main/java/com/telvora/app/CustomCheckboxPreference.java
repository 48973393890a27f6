/*
 * Extends the support-library checkbox preference so its title can wrap. Each constructor passes
 * its arguments straight to the superclass, and binding lets the superclass fill the row before
 * the title view is taken out of single-line mode.
 */
package com.telvora.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title is not restricted to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Declared final, so subclasses cannot drop the multi-line title step.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs first, so the change below applies after the superclass has bound the row.
        super.onBindViewHolder(holder);
        // Let the title wrap onto several lines.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A row layout with no view under the platform title id is left exactly as the superclass
        // bound it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
