/*
 * Binds CustomCheckboxPreference to a holder built from the support library's stock preference
 * layout and checks that the title's line limit is lifted. A second case binds a holder whose view
 * has no title child and passes as long as binding does not throw.
 */
package com.telvora.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        // A cap of Integer.MAX_VALUE lines means the long title is never cut short and wraps as
        // far as it needs.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void holderWithoutTitleViewBindsWithoutFailing() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        // A bare FrameLayout has no android.R.id.title child, so any title lookup finds null; no
        // assertion follows, so the test fails only if an exception escapes.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
