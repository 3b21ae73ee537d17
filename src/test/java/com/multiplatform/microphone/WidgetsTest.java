/*
 * Checks the app's custom toolbar and widgets as inflated from the layouts that use them, hosted
 * by a ContactActivity_new running against a fresh local WebService. The toolbar row is read by
 * child position, so the assertions depend on the row order title, menu, more, back. Covered are
 * button visibility from layouts and from an attribute set, and the back button finishing the
 * host. Also covered are a pager that takes no touches, a preselected bold radio button at 14sp,
 * and the edit text and button using FontLoader's typeface.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.multiplatform.microphone.ui.CustomRadioButton;
import com.multiplatform.microphone.ui.CustomToolbar;
import com.multiplatform.microphone.ui.CustomViewPager;
import com.multiplatform.microphone.ui.FontLoader;
import com.multiplatform.microphone.ui.IranYekanButton;
import com.multiplatform.microphone.ui.IranYekanEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** The shared toolbar and widgets, inflated from the layouts that use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    WebService server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The toolbar's row: title, menu, more, back. */
    static View part(View toolbar, int i) {
        // Assumes the row is the toolbar's first child. A wrapper around it, or a new child ahead
        // of back, shifts every index.
        return ((ViewGroup) ((ViewGroup) toolbar).getChildAt(0)).getChildAt(i);
    }

    @Test
    public void toolbarAndWidgetsWorkInTheirLayouts() {
        // The activity serves as the context for inflating and as the target whose finishing is
        // checked after the share back button is clicked.
        Activity host = Robolectric.buildActivity(ContactActivity_new.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(host);

        // Inflated with no parent, so only views and their attributes are checked, not root layout
        // params.
        View home = inflater.inflate(R.layout.activity_home_layout, null);
        View homeBar = home.findViewById(R.id.home_toolbar);
        // In the home layout only the menu button shows; more and back are hidden.
        assertEquals(View.VISIBLE, part(homeBar, 1).getVisibility());
        assertEquals(View.GONE, part(homeBar, 2).getVisibility());
        assertEquals(View.GONE, part(homeBar, 3).getVisibility());
        CustomViewPager pager = home.findViewById(R.id.pager);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Both handlers return false even for a down event, so the pager never claims the touch.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));

        // The toolbar is the share layout's first child.
        View shareBar = ((ViewGroup) inflater.inflate(R.layout.share_layout, null)).getChildAt(0);
        assertEquals("اشتراک‌گذاری", ((TextView) part(shareBar, 0)).getText().toString());
        assertEquals(View.GONE, part(shareBar, 1).getVisibility());
        // Back finishes the hosting activity.
        part(shareBar, 3).performClick();
        assertTrue(host.isFinishing());

        // Built from an attribute set, so ctShowMore and ctShowBack are checked apart from any
        // layout.
        CustomToolbar more = new CustomToolbar(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ctShowMore, "true").addAttribute(R.attr.ctShowBack, "false").build());
        assertEquals(View.VISIBLE, more.getMoreButtonView().getVisibility());
        // ctShowBack false hides back, at index 3.
        assertEquals(View.GONE, part(more, 3).getVisibility());

        CustomRadioButton order = inflater.inflate(R.layout.fragment_explorer, null).findViewById(R.id.rb_order_by_new);
        assertTrue(order.isChecked());
        assertEquals(Typeface.BOLD, order.getTypeface().getStyle());
        // The expected size is 14sp converted with the host's display metrics, compared within
        // 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, host.getResources().getDisplayMetrics()),
                order.getTextSize(), 0.01);

        View contact = inflater.inflate(R.layout.contact_us_layout, null);
        IranYekanEditText message = contact.findViewById(R.id.message_et);
        IranYekanButton send = contact.findViewById(R.id.send_btn);
        // The edit text and the button must both carry the same Typeface that FontLoader.loadFont
        // returns for the host.
        assertEquals(FontLoader.loadFont(host), message.getTypeface());
        assertEquals(FontLoader.loadFont(host), send.getTypeface());
    }
}
