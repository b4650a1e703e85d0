package io.github.zenrovel.flymeears.systemui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.android.systemui.SystemUIApplication;
import com.meizu.bluetooth.sdk.MzfpDevice;
import com.meizu.bluetooth.sdk.MzfpModelInfoBean;
import com.meizu.earphone.EarphoneApplication;
import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.standin.Framework;
import io.github.zenrovel.flymeears.EncoIntents;
import io.github.zenrovel.flymeears.protocol.EqMapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.EncoEarbuds;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SystemUiSessionTest {
    static final String ADDRESS = "11:22:33:44:55:66";
    static final String NAME = "OPPO Enco X2";

    private final EncoEarbuds earbuds = new EncoEarbuds();
    private final List<Intent> states = new CopyOnWriteArrayList<>();
    private AudioDeviceInfo output;

    @Before
    public void startSystemUi() throws Exception {
        Framework.reset();
        earbuds.ancPrimary = 0x10;
        earbuds.rightCharging = true;
        earbuds.rightStatus = EncoEarbuds.IN_BOX;
        earbuds.dualDevices.put("AA:BB:CC:DD:EE:01", "Phone A");
        earbuds.powerOn();
        Phone.bond(ADDRESS, NAME);
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(EncoIntents.ACTION_STATE), Context.RECEIVER_EXPORTED);
        XposedModule module = Framework.load("com.android.systemui");
        Framework.packageReady(module, "com.android.systemui", getClass().getClassLoader());
        new SystemUIApplication(Phone.app()).onCreate();
    }

    @After
    public void earbudsGo() {
        earbuds.powerOff();
        if (output != null) Phone.disconnectA2dp(output);
        Phone.await(() -> !earbuds.linked, 2000);
    }

    private Intent last() {
        return states.isEmpty() ? new Intent() : states.get(states.size() - 1);
    }

    private void connect() {
        output = Phone.connectA2dp(ADDRESS);
        assertTrue(Phone.await(() -> last().getBooleanExtra("connected", false)
                && last().getIntExtra("left", -1) == 80 && last().getIntExtra("mode", 0) == 2
                && last().getIntExtra("codec", -1) == 2 && last().getStringArrayExtra("dual_devices").length == 1
                && last().getBooleanExtra("inbox_right", false), 5000));
    }

    private void control(Intent intent, java.util.function.BooleanSupplier applied) {
        Phone.app().sendBroadcast(intent);
        assertTrue(intent.toString(), Phone.await(applied, 3000));
    }

    @Test
    public void outputAppearingLinksAndBroadcastsTheEarbudsStateAndGoingReleasesIt() {
        connect();
        Intent state = last();
        assertTrue(state.getBooleanExtra("connected", false));
        assertEquals(70, state.getIntExtra("right", -1));
        assertEquals(55, state.getIntExtra("case", -1));
        assertTrue(state.getBooleanExtra("right_charging", false));
        assertFalse(state.getBooleanExtra("left_charging", true));
        assertEquals(18, state.getIntExtra("anc_level", -1));
        assertEquals(1, state.getIntExtra("eq", -1));
        assertTrue(state.getBooleanExtra("wear_left", false));
        assertEquals(NAME, state.getStringExtra("name"));
        assertArrayEquals(new String[]{"AA:BB:CC:DD:EE:01\u0001Phone A"}, state.getStringArrayExtra("dual_devices"));
        assertEquals(80, Phone.app().getSharedPreferences("flymeears_battery", 0).getInt("left", -1));

        Phone.disconnectA2dp(output);
        output = null;
        assertTrue(Phone.await(() -> !last().getBooleanExtra("connected", true) && !earbuds.linked, 3000));
        assertEquals(80, last().getIntExtra("left", -1));
    }

    @Test
    public void otherEarbudsTakingTheOutputEndTheFormerLinkForGood() {
        connect();
        Phone.bond("11:22:33:44:55:77", "OPPO Enco Air");
        // The former link's reader is held until the session has moved on, as a busy worker would be.
        Object reading = ReflectionHelpers.getField(Shadow.extract(
                ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket")), "inputStream");
        synchronized (reading) {
            Phone.disconnectA2dp(output);
            output = Phone.connectA2dp("11:22:33:44:55:77");
            Phone.pass(0);
        }
        assertTrue(Phone.await(() -> "OPPO Enco Air".equals(last().getStringExtra("name"))
                && last().getBooleanExtra("connected", false) && last().getIntExtra("left", -1) == 80, 5000));
        Phone.await(() -> false, 2500);
        assertTrue(earbuds.linked && last().getBooleanExtra("connected", false));
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("link: RFCOMM 已连接：" + NAME)).count());
    }

    @Test
    public void firstSnapshotWithBatteryOpensTheNativePopup() {
        connect();
        Intent popup = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.meizu.bluetooth.sdk.MzfpDailogActivity", popup.getComponent().getClassName());
        MzfpDevice device = popup.getParcelableExtra("MZFP_DEVICE_KEY", MzfpDevice.class);
        assertEquals(ADDRESS, device.getDeviceId());
        assertEquals(80, device.getLeftBattery());
        assertEquals(70 | 0x80, device.getRightBattery());
        assertEquals(55, device.getBoxBattery());
        MzfpModelInfoBean info = popup.getParcelableExtra("DIALOG_MODEL_INFO", MzfpModelInfoBean.class);
        assertEquals(NAME, info.data.name);
        assertEquals("content://io.github.zenrovel.flymeears.art/enco_case.png?v=2", info.data.resources.get(0).url);
        assertEquals(null, shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void eachControlBroadcastChangesTheEarbuds() {
        connect();
        Intent cycle = new Intent(EncoIntents.ACTION_CYCLE);
        for (int[] step : new int[][]{{3, 0x04}, {1, 0x02}, {2, 0x01}}) {
            control(cycle, () -> earbuds.ancPrimary == step[1] && last().getIntExtra("mode", 0) == step[0]);
        }
        control(new Intent(EncoIntents.ACTION_SET_MODE).putExtra("mode", 3), () -> earbuds.ancPrimary == 0x04);
        control(new Intent(EncoIntents.ACTION_SET_ANC_LEVEL).putExtra("anc_level", 19), () -> earbuds.ancPrimary == 0x20);
        for (int feature : new int[]{6, 17, 11}) {
            control(new Intent(EncoIntents.ACTION_SET_FEATURE).putExtra("feature", feature).putExtra("on", true),
                    () -> Boolean.TRUE.equals(earbuds.features.get(feature)));
        }
        assertTrue(last().getBooleanExtra("dual_connection", false));
        control(new Intent(EncoIntents.ACTION_SET_CODEC).putExtra("codec", 3).putExtra("hi_res", true),
                () -> earbuds.codec == 3 && earbuds.hiRes);
        control(new Intent(EncoIntents.ACTION_SET_EQ).putExtra("eq", 4), () -> earbuds.eq == 4);
        int eqSets = (int) earbuds.received.stream().filter(c -> c == 0x0406).count();
        Phone.app().sendBroadcast(new Intent(EncoIntents.ACTION_SET_EQ));
        Phone.await(() -> false, 300);
        assertEquals(eqSets, earbuds.received.stream().filter(c -> c == 0x0406).count());
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Phone.app().sendBroadcast(new Intent(EncoIntents.ACTION_SET_EQ).putExtra("eq", 2));
        Phone.await(() -> false, 300);
        assertEquals(4, earbuds.eq);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        int[] curve = {3, 3, 2, 0, 0, -1, -2, 4, 5, 6};
        control(new Intent(EncoIntents.ACTION_SET_CURVE).putExtra("curve", curve), () -> earbuds.earScan != null);
        assertEquals(18, earbuds.hearingProfile);
        assertArrayEquals(EqMapper.toOppoBands(curve), earbuds.curve);
        assertEquals(12, earbuds.earScan.length);
        assertEquals(EqMapper.toOppoBands(curve)[0] * 4, earbuds.earScan[0]);

        int before = states.size();
        int cycles = (int) earbuds.received.stream().filter(c -> c == 0x0404).count();
        control(new Intent(EncoIntents.ACTION_CYCLE).putExtra("query_only", true), () -> states.size() > before);
        assertEquals(cycles, earbuds.received.stream().filter(c -> c == 0x0404).count());
    }

    @Test
    public void earphoneAppsNativeControlReachesTheEarbuds() throws Exception {
        Framework.packageReady(Framework.load("com.meizu.earphone"), "com.meizu.earphone", getClass().getClassLoader());
        new EarphoneApplication(Phone.app()).onCreate();
        connect();
        assertTrue(MzBluetoothWrapper.getInstance().setAncSwitch(ADDRESS, 3));
        assertTrue(Phone.await(() -> earbuds.ancPrimary == 0x04, 3000));
        assertTrue(MzBluetoothWrapper.getInstance().sdkCommands.isEmpty());
    }

    @Test
    public void disconnectStopsTheLinkUntilTheOutputGoesAndComesBack() {
        connect();
        Phone.app().sendBroadcast(new Intent(EncoIntents.ACTION_DISCONNECT));
        assertTrue(Phone.await(() -> !earbuds.linked && !last().getBooleanExtra("connected", true), 3000));
        assertEquals(0, Phone.app().getSystemService(AudioManager.class)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS).length);
        Phone.pass(45_000);
        Phone.await(() -> false, 300);
        assertFalse(earbuds.linked);

        connect();
        assertTrue(earbuds.linked);
    }

    @Test
    public void probesLogTheClassesMethodsOrTheirAbsence() throws Exception {
        assertTrue(Framework.LOG.contains("探针命中 com.flyme.systemui.volume.QSVolumeControllerImpl"));
        assertTrue(Framework.LOG.contains("  setVolume(int) -> void"));
        ClassLoader withoutSettings = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.meizu.settings.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        XposedModule module = Framework.load("com.meizu.connectivitysettings");
        Framework.packageReady(module, "com.meizu.connectivitysettings", getClass().getClassLoader());
        assertTrue(Framework.LOG.contains("  bindDevice(String) -> void"));
        Framework.packageReady(module, "com.meizu.connectivitysettings", withoutSettings);
        assertTrue(Framework.LOG.contains(
                "探针未命中（类不存在）：com.meizu.settings.bluetooth.BluetoothDeviceDetailFragment"));
        assertNotNull(module);
    }
}
