/*
 * Places WidgetProvider's widget through Robolectric's AppWidgetManager shadow and reads its text
 * views to check the off state. It taps the widget to start AppService, then marks the service
 * running, refreshes the widgets and checks the on state before a second tap stops the service.
 * After each render, fitsDeclaredSize measures the view at a fixed width to check its height and
 * line count.
 */
package se.solbetec.appdrive.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.solbetec.appdrive.TestDevice.serviceRunning;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.solbetec.appdrive.AppService;
import se.solbetec.apprite.R;

/** Job 15: the placed widget shows the state, and a tap toggles the service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** At the size widget_provider.xml declares, the wheel and the text lines fit whole. */
    static void fitsDeclaredSize(View widget) {
        // Converts 110 dp to pixels, rounded: at density 1.5 this is 165 px, at 2.0 it is 220 px.
        int size = Math.round(110 * app().getResources().getDisplayMetrics().density);
        // The width is fixed at that size and the height left unspecified, so the measured height
        // is what the content needs. It must not exceed the same size.
        widget.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(widget.getMeasuredHeight() <= size);
        // getLineCount reflects the wrapping from the measure pass above.
        assertTrue(((TextView) widget.findViewById(R.id.id_condition)).getLineCount() <= 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text sizes for the layout checks
    public void placedWidgetShowsStateAndTapTogglesService() {
        // commit writes synchronously, so the provider reads category "3" and the disable-devices
        // flag when createWidget inflates the layout and runs onUpdate.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("gBtCategoryKey", "3")
                .putBoolean("gBtDisableDevicesKey", true).commit();
        serviceRunning(false);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout_off);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(app().getString(R.string.widget_off), text(widget, R.id.id_on_off_text));
        assertEquals(app().getString(R.string.widget_all), text(widget, R.id.id_category));
        assertEquals(app().getString(R.string.ticker_text_conditions_no), text(widget, R.id.id_condition));
        fitsDeclaredSize(widget);

        widget.findViewById(R.id.layout).performClick();
        // The click sends the widget's pending intent. Idling the main looper lets it be
        // delivered, so the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("se.solbetec.android.START_SERVICE", started.getAction());

        serviceRunning(true);
        WidgetProvider.refreshWidgets(app(), true);
        // The view is fetched again so the checks see the view built by the refresh, not the one
        // from before.
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(app().getString(R.string.widget_on), text(widget, R.id.id_on_off_text));
        assertEquals(app().getString(R.string.widget_conditions_no), text(widget, R.id.id_condition));
        fitsDeclaredSize(widget);

        widget.findViewById(R.id.layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
