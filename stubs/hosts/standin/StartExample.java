/*
 * The start: does the framework's part under Robolectric and no more. It loads the module entry named in
 * java_init.list, calls onModuleLoaded and onPackageReady for the three packages, runs SystemUI's
 * Application.onCreate through the hooks, lets an OPPO Enco A2DP output appear with the earbuds stand-in
 * behind its socket, and prints what the module did. Run: mvn -q test -Dtest=StartExample
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.systemui.SystemUIApplication;
import com.meizu.bluetooth.sdk.MzfpDevice;
import com.meizu.bluetooth.sdk.MzfpModelInfoBean;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.standin.Framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        String address = "11:22:33:44:55:66";
        EncoEarbuds earbuds = new EncoEarbuds();
        earbuds.powerOn();
        Phone.bond(address, "OPPO Enco X2");
        List<Intent> states = new CopyOnWriteArrayList<>();
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter("io.github.zenrovel.flymeears.action.STATE"), Context.RECEIVER_EXPORTED);

        XposedModule module = Framework.load("com.android.systemui");
        for (String pkg : new String[]{"com.android.systemui", "com.meizu.earphone", "com.meizu.connectivitysettings"}) {
            Framework.packageReady(module, pkg, StartExample.class.getClassLoader());
        }
        new SystemUIApplication(Phone.app()).onCreate();
        Phone.connectA2dp(address);
        Phone.await(() -> !states.isEmpty() && states.get(states.size() - 1).getIntExtra("case", -1) >= 0
                && shadowOf(Phone.app()).peekNextStartedActivity() != null, 5000);

        System.out.println("== module log ==");
        Framework.LOG.forEach(line -> System.out.println("  " + line));
        System.out.println("== STATE broadcasts: " + states.size() + "; the last one's extras ==");
        Intent state = states.get(states.size() - 1);
        for (String key : new java.util.TreeSet<>(state.getExtras().keySet())) {
            Object value = state.getExtras().get(key);
            System.out.println("  " + key + " = " + (value instanceof String[] a ? String.join(", ", a).replace('\u0001', ' ') : value));
        }
        Intent popup = shadowOf(Phone.app()).getNextStartedActivity();
        MzfpDevice device = popup.getParcelableExtra("MZFP_DEVICE_KEY", MzfpDevice.class);
        MzfpModelInfoBean info = popup.getParcelableExtra("DIALOG_MODEL_INFO", MzfpModelInfoBean.class);
        System.out.println("== popup started: " + popup.getComponent().flattenToShortString() + " ==");
        System.out.println("  device " + device.getDeviceId() + " left " + device.getLeftBattery()
                + " right " + device.getRightBattery() + " case " + device.getBoxBattery() + " (bit 0x80: charging)");
        System.out.println("  model " + info.data.name + ", art " + info.data.resources.get(0).url);
        earbuds.powerOff();
    }
}
