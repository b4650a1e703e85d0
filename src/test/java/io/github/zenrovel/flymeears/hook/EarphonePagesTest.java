/*
 * Robolectric tests of the module's changes to the earphone app's settings pages: the codec page,
 * the dual-connection page and the custom EQ entries. Controls on these pages must go out as
 * EncoIntents broadcasts, which EarphoneProcess records and take() hands back by action. The same
 * actions for another device stay recorded as host SDK commands. Page contents follow the state
 * published through EarphoneProcess.publish.
 */
package io.github.zenrovel.flymeears.hook;

import static io.github.zenrovel.flymeears.hook.EarphoneProcess.ADDRESS;
import static io.github.zenrovel.flymeears.hook.EarphoneProcess.OTHER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meizu.earphone.R;
import com.meizu.earphone.audiodo.model.AudioFunctionStatusModel;
import com.meizu.earphone.biz.configuration.activity.CfgActivity;
import com.meizu.earphone.biz.configuration.activity.CfgDoubleConnectActivity;
import com.meizu.earphone.biz.configuration.activity.CfgEQActivity;
import com.meizu.earphone.biz.configuration.activity.CfgHighQualityActivity;

import io.github.libxposed.standin.Framework;
import io.github.zenrovel.flymeears.EncoIntents;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class EarphonePagesTest {
    private EarphoneProcess p;

    @Before
    public void start() throws Exception {
        p = new EarphoneProcess();
    }

    /**
     * The pages read the device address from the deviceId extra.
     */
    private static Intent forDevice(String address) {
        return new Intent().putExtra("deviceId", address);
    }

    @Test
    public void highQualityPageGetsAnLdacRowThatFollowsTheModel() {
        CfgHighQualityActivity page = Robolectric.buildActivity(CfgHighQualityActivity.class, forDevice(ADDRESS))
                .setup().get();
        // Runs onCreate once more through the framework; the row count still being 4 afterwards
        // shows the LDAC row is inserted only once.
        Framework.invoke(CfgHighQualityActivity.class, page, "onCreate", () -> null, (Bundle) null);
        View lhdc = page.findViewById(R.id.lhdc);
        ViewGroup rows = (ViewGroup) lhdc.getParent();
        assertEquals(4, rows.getChildCount());
        // The added row sits right after the LHDC row. Its first child holds the label and its
        // second holds the check mark.
        ViewGroup ldac = (ViewGroup) rows.getChildAt(rows.indexOfChild(lhdc) + 1);
        assertEquals("LDAC", ((TextView) ((ViewGroup) ldac.getChildAt(0)).getChildAt(0)).getText().toString());
        View ldacCheck = ldac.getChildAt(1);

        AudioFunctionStatusModel model = new AudioFunctionStatusModel();
        // With 3 in the model, the LDAC check shows and the other codec indicators are gone. With
        // 2, the LDAC check hides and the LHDC indicator returns.
        model.o = 3;
        page.m(model);
        assertEquals(View.VISIBLE, ldacCheck.getVisibility());
        for (int id : new int[]{R.id.aac_indicator, R.id.lhdc_indicator, R.id.lhdc_mode}) {
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        }
        model.o = 2;
        page.m(model);
        assertEquals(View.GONE, ldacCheck.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lhdc_indicator).getVisibility());

        // Clicking the row sends codec 3 without hi-res, the same command that
        // setHighQualityMode(3) sends in EarphoneSdkTest.
        ldac.performClick();
        Intent codec = p.take(EncoIntents.ACTION_SET_CODEC).get(0);
        assertEquals(3, codec.getIntExtra("codec", 0));
        assertFalse(codec.getBooleanExtra("hi_res", true));
    }

    @Test
    public void dualConnectPageRendersFromModuleState() {
        CfgDoubleConnectActivity page = Robolectric.buildActivity(CfgDoubleConnectActivity.class).create().get();
        // Merely creating the page sends a cycle request with query_only set.
        assertTrue(p.take(EncoIntents.ACTION_CYCLE).get(0).getBooleanExtra("query_only", false));
        p.publish(EarphoneProcess.state());
        assertTrue(p.wrapper.requestMultipleConnectionDevice(ADDRESS));
        assertEquals(1, page.renders);
        assertTrue(page.switchOn);
        assertEquals(Map.of("AA:BB:CC:DD:EE:01", "Phone A"), page.shownDevices);
        assertTrue(p.wrapper.sdkCommands.isEmpty());

        // Turning the switch off re-renders the page at once and sends a feature command with on
        // false.
        p.wrapper.setMultipleConnectionEnable(ADDRESS, false);
        assertEquals(2, page.renders);
        assertFalse(page.switchOn);
        assertFalse(p.take(EncoIntents.ACTION_SET_FEATURE).get(0).getBooleanExtra("on", true));
        p.wrapper.requestMultipleConnectionDevice(OTHER);
        assertEquals(List.of("requestMultipleConnectionDevice:" + OTHER), p.wrapper.sdkCommands);
    }

    /**
     * A minimal DialogInterface that only records dismiss, so the test can see that the dialog was
     * closed.
     */
    private static final class Dialog implements DialogInterface {
        boolean dismissed;

        @Override
        public void cancel() {
        }

        @Override
        public void dismiss() {
            dismissed = true;
        }
    }

    /**
     * Reads the next started activity from the app's shadow, so each call consumes one launch.
     */
    private static void assertCustomEqOpened() {
        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(CfgEQActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getStringExtra("deviceId"));
    }

    @Test
    public void customEqSendsTheLastCurveAndItsEntriesOpenTheCurvePage() {
        // Three setEqConfigs calls in quick succession collapse into one curve broadcast: nothing
        // is sent after 499, and only the last curve is sent one tick later. Its values match
        // Math.round(x / 10.0): 15 gives 2, -25 gives -2, 30 gives 3, and 100 gives 10.
        int[] last = {15, -25, 30, 0, 0, 0, 0, 0, 0, 100};
        p.wrapper.setEqConfigs(ADDRESS, new int[10]);
        p.wrapper.setEqConfigs(ADDRESS, new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10});
        p.wrapper.setEqConfigs(ADDRESS, last);
        Phone.pass(499);
        assertTrue(p.take(EncoIntents.ACTION_SET_CURVE).isEmpty());
        Phone.pass(1);
        List<Intent> curves = p.take(EncoIntents.ACTION_SET_CURVE);
        assertEquals(1, curves.size());
        assertArrayEquals(new int[]{2, -2, 3, 0, 0, 0, 0, 0, 0, 10}, curves.get(0).getIntArrayExtra("curve"));
        assertArrayEquals(last, p.wrapper.getEqConfigs(ADDRESS));
        // A null config is refused and leaves the stored curve in place; a device that never
        // stored a curve has none.
        assertFalse(p.wrapper.setEqConfigs(ADDRESS, null));
        assertArrayEquals(last, p.wrapper.getEqConfigs(ADDRESS));
        assertNull(p.wrapper.getEqConfigs(OTHER));

        CfgActivity ours = Robolectric.buildActivity(CfgActivity.class, forDevice(ADDRESS)).create().get();
        Dialog dialog = new Dialog();
        // On the earbuds' page, choice 3 dismisses the dialog and opens the curve page with the
        // earbuds' address. The custom EQ button and setSoundAdjustModel(3) do the same, and
        // ownCustomEq stays false.
        new o5.c(7, ours).onClick(dialog, 3);
        assertTrue(dialog.dismissed);
        assertCustomEqOpened();
        ours.handleCustomEQBtnClick(true);
        assertCustomEqOpened();
        assertFalse(ours.ownCustomEq);
        p.wrapper.setSoundAdjustModel(ADDRESS, 3);
        assertCustomEqOpened();

        // For another device the host keeps control: ownCustomEq is set, choice 3 goes to the SDK
        // as setSoundAdjustModel, and no page opens.
        CfgActivity other = Robolectric.buildActivity(CfgActivity.class, forDevice(OTHER)).create().get();
        other.handleCustomEQBtnClick(true);
        assertTrue(other.ownCustomEq);
        new o5.c(1, other).onClick(new Dialog(), 3);
        assertEquals(List.of("setSoundAdjustModel:" + OTHER + "=3"), p.wrapper.sdkCommands);
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }
}
