/*
 * Checks icon tint mode "1" in SharedPageState: a face request with consent opens in the dark
 * look. The first fragment's view must inflate, and the loading web view's background must be
 * dark_background.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webview.SharedPageState;
import sdk.R;

/** Icon tint mode "1" is the dark look: the activity takes the dark theme and its screens inflate in it. */
@RunWith(RobolectricTestRunner.class)
public class DarkThemeTest extends FlowTest {

    @Test
    public void iconTintModeOneOpensTheFlowInTheDarkTheme() throws Exception {
        // Set before the activity is built, so the mode is in place from its first lifecycle step.
        SharedPageState.state.setIconTintMode("1");
        ShuftiVerifyActivity activity = Robolectric.buildActivity(ShuftiVerifyActivity.class,
                start("{\"reference\":\"ref-dark\",\"show_consent\":\"1\",\"face\":{}}", false)).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 0);
        // A non-null view shows the first screen inflated in the dark theme without failing.
        assertNotNull(activity.getSupportFragmentManager().getFragments().get(0).getView());
        assertEquals(activity.getColor(R.color.dark_background),
                shadowOf((WebView) activity.findViewById(R.id.loading_web_view)).getBackgroundColor());
    }
}
