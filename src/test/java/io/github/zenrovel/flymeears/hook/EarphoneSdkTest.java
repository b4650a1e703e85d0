/*
 * Robolectric tests of how the app's bluetooth wrapper answers for the module's earbuds while
 * keeping host behaviour for any other address. Queries are answered from the last state published
 * through EarphoneProcess. Commands become EncoIntents broadcasts that take() collects, and calls
 * for OTHER land in the wrapper's sdkCommands. Later tests follow state changes into the SDK
 * callback and the device-center service, including the delay before a disconnection is reported.
 */
package io.github.zenrovel.flymeears.hook;

import static io.github.zenrovel.flymeears.hook.EarphoneProcess.ADDRESS;
import static io.github.zenrovel.flymeears.hook.EarphoneProcess.NAME;
import static io.github.zenrovel.flymeears.hook.EarphoneProcess.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.bumptech.glide.f;
import com.meizu.bluetooth.sdk.EarphoneWearingStatus;
import com.meizu.bluetooth.sdk.ElectricityOfDevice;
import com.meizu.bluetooth.sdk.MzBluetoothCallback;
import com.meizu.earphone.audiodo.model.AudioDevice;
import com.meizu.earphone.audiodo.model.AudioFunctionStatusModel;
import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;
import com.meizu.earphone.audiodo.mzbluetooth.TransportType;
import com.meizu.earphone.biz.configuration.activity.CfgActivity;
import com.meizu.earphone.biz.devicecontrol.RemotePrefService;
import com.meizu.earphone.biz.devicecontrol.remote.IBluetoothConnectionStatusCallback;
import com.meizu.earphone.widgets.BatteryUnitView;

import io.github.zenrovel.flymeears.EncoIntents;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class EarphoneSdkTest {
    private EarphoneProcess p;
    private MzBluetoothWrapper w;

    @Before
    public void start() throws Exception {
        p = new EarphoneProcess();
        w = p.wrapper;
    }

    @Test
    public void sdkAnswersForTheEarbudsFromModuleStateAndAsTheHostForAnother() {
        // Gives OTHER host-side state, so its connection is answered as the host would. ADDRESS
        // counts as connected only after a state is published.
        w.states.put(OTHER, 2);
        assertFalse(w.isConnected(ADDRESS));
        p.publish(EarphoneProcess.state());
        assertTrue(w.isConnected(ADDRESS));
        assertTrue(w.isConnected(OTHER));
        // The address and cached-device lookups here know only the module's earbuds and return
        // null for OTHER.
        assertEquals(ADDRESS, w.getDeviceAddress(ADDRESS));
        assertNull(w.getDeviceAddress(OTHER));
        AudioDevice ours = w.getCacheDevice(ADDRESS);
        assertEquals(NAME, ours.d);
        assertNull(w.getCacheDevice(OTHER));

        // Battery and wearing come from state(): left 90, right 85 and charging, case 40.
        // wear_left and inbox_right mean the left bud is worn and the right is in the box and not
        // worn.
        ElectricityOfDevice battery = w.queryBattery(ADDRESS);
        assertEquals(90, battery.left);
        assertEquals(85, battery.right);
        assertTrue(battery.rightCharging);
        assertEquals(40, battery.box);
        assertNull(w.queryBattery(OTHER));
        EarphoneWearingStatus wearing = w.queryWearingStatus(ADDRESS);
        assertTrue(wearing.leftWearing && wearing.rightInBox && !wearing.rightWearing && wearing.effective);
        assertNull(w.queryWearingStatus(OTHER));

        // The model mirrors state(): mode 2, ANC level 19, eq 3. Codec 8 with hi_res shows up as 2
        // and 18, the same pair the SDK callback receives as highQualityAudioMode and
        // lhdcAudioMode.
        AudioFunctionStatusModel model = w.readStatusModelFromMeizuSDK(ours);
        assertEquals(NAME, model.b);
        assertEquals(90, model.a.left);
        assertEquals(2, model.c);
        assertEquals(19, model.d);
        assertEquals(3, model.q);
        assertEquals(2, model.o);
        assertEquals(18, model.p);
        assertTrue(model.i && model.r);
        assertEquals(Map.of("AA:BB:CC:DD:EE:01", "Phone A"), model.j);

        assertTrue(f.h(ours).containsAll(Set.of(7, 10, 14, 11)));
        AudioDevice other = new AudioDevice(OTHER, "", OTHER, "Buds", 0, TransportType.BREDR, true, null, null, null, null);
        assertEquals(Set.of(1), f.h(other));
    }

    @Test
    public void nativeControlsGoToSystemUi() {
        p.publish(EarphoneProcess.state());
        // Repeating setAncSwitch with the same mode sends only one broadcast, yet the cached model
        // holds mode 3 before any new state arrives.
        assertTrue(w.setAncSwitch(ADDRESS, 3));
        w.setAncSwitch(ADDRESS, 3);
        List<Intent> modes = p.take(EncoIntents.ACTION_SET_MODE);
        assertEquals(1, modes.size());
        assertEquals(3, modes.get(0).getIntExtra("mode", 0));
        assertEquals(3, w.getCacheDevice(ADDRESS).n().c);
        w.setAncMode(ADDRESS, 18);
        assertEquals(18, p.take(EncoIntents.ACTION_SET_ANC_LEVEL).get(0).getIntExtra("anc_level", 0));
        // The published state still carries anc_level 19, yet the model reads the requested 18, so
        // the requested level outlasts the next state.
        p.publish(EarphoneProcess.state());
        assertEquals(18, w.readStatusModelFromMeizuSDK(w.getCacheDevice(ADDRESS)).d);
        w.setEQMode(ADDRESS, 5);
        assertEquals(5, p.take(EncoIntents.ACTION_SET_EQ).get(0).getIntExtra("eq", 0));

        w.setLowLatency(ADDRESS, true);
        w.setMultipleConnectionEnable(ADDRESS, false);
        w.activatePersonalSound(ADDRESS);
        w.deactivatePersonalSound(ADDRESS);
        List<Intent> features = p.take(EncoIntents.ACTION_SET_FEATURE);
        // Expected feature pairs in call order: low latency is 6 on, dual connection 17 off, and
        // personal sound 11 on and then 11 off.
        int[][] expected = {{6, 1}, {17, 0}, {11, 1}, {11, 0}};
        assertEquals(expected.length, features.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], features.get(i).getIntExtra("feature", 0));
            assertEquals(expected[i][1] == 1, features.get(i).getBooleanExtra("on", false));
        }

        // Codec calls map as follows: setHighQualityMode(3) sends codec 3 without hi-res,
        // setLhdcAudioMode(18) sends codec 8 with hi-res, and setLhdcEnable(false) turns hi-res
        // off.
        w.setHighQualityMode(ADDRESS, 3);
        w.setLhdcAudioMode(ADDRESS, 18);
        w.setLhdcEnable(ADDRESS, false);
        List<Intent> codecs = p.take(EncoIntents.ACTION_SET_CODEC);
        assertEquals(3, codecs.get(0).getIntExtra("codec", 0));
        assertFalse(codecs.get(0).getBooleanExtra("hi_res", true));
        assertEquals(8, codecs.get(1).getIntExtra("codec", 0));
        assertTrue(codecs.get(1).getBooleanExtra("hi_res", false));
        assertFalse(codecs.get(2).getBooleanExtra("hi_res", true));
        w.disconnectDevice(ADDRESS);
        assertEquals(1, p.take(EncoIntents.ACTION_DISCONNECT).size());
        // Renaming stays local: both the cached device and its model take the new name, and
        // nothing reaches the SDK.
        assertTrue(w.setDeviceName(ADDRESS, "My Enco"));
        assertEquals("My Enco", w.getCacheDevice(ADDRESS).d);
        assertEquals("My Enco", w.getCacheDevice(ADDRESS).n().b);
        assertTrue(w.sdkCommands.isEmpty());

        // An action for another address still goes to the SDK, recorded as method:address=value.
        w.setAncSwitch(OTHER, 3);
        assertEquals(List.of("setAncSwitch:" + OTHER + "=3"), w.sdkCommands);
        // Once the earbuds are disconnected, their controls still return true but send nothing.
        p.publish(EarphoneProcess.state().putExtra("connected", false));
        assertTrue(w.setLowLatency(ADDRESS, true));
        assertTrue(p.take(EncoIntents.ACTION_SET_FEATURE).isEmpty());
    }

    /**
     * Records each device-center callback as a short string, so the test can check which events
     * arrived and in what order.
     */
    static final class Card implements IBluetoothConnectionStatusCallback {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void deviceConnectionSuccessful(AudioDevice device) {
            events.add("connected " + device.a);
        }

        @Override
        public void onNoiseControlModeChanged(String address, int mode) {
            events.add("mode " + mode);
        }

        @Override
        public void earphoneWearingStatusChanged(String address, EarphoneWearingStatus status) {
            events.add("wearing " + status.leftWearing);
        }

        @Override
        public void deviceDisconnected(String address) {
            events.add("disconnected " + address);
        }
    }

    @Test
    public void stateChangesArePushedOnceToTheSdkAndTheDeviceCenter() {
        RemotePrefService service = Robolectric.buildService(RemotePrefService.class).create().get();
        Card card = new Card();
        service.impl().registerCallback(card);
        // The first connected state fills every SDK field and reports state 2 to stateChanges
        // exactly once.
        p.publish(EarphoneProcess.state());
        MzBluetoothCallback sdk = w.callback();
        assertEquals(2, sdk.last.get("noiseControlMode"));
        assertEquals(19, sdk.last.get("noiseReductionMode"));
        assertEquals(2, sdk.last.get("highQualityAudioMode"));
        assertEquals(18, sdk.last.get("lhdcAudioMode"));
        assertEquals(NAME, sdk.last.get("deviceName"));
        assertEquals(List.of(ADDRESS + "=2"), w.stateChanges);
        // Changing only eq pushes eqMode again (count 2), while unchanged fields such as
        // noiseControlMode and electricity stay at one push each.
        p.publish(EarphoneProcess.state().putExtra("eq", 6));
        assertEquals(6, sdk.last.get("eqMode"));
        assertEquals(2, (int) sdk.count.get("eqMode"));
        assertEquals(1, (int) sdk.count.get("noiseControlMode"));
        assertEquals(1, (int) sdk.count.get("electricity"));
        // The device-center events are only checked after Phone.pass(600).
        Phone.pass(600);
        assertTrue(card.events.containsAll(List.of("connected " + ADDRESS, "mode 2", "wearing true")));

        // A disconnection is held back. If the earbuds return within 1000, no 0 is reported at
        // all. Otherwise nothing shows after 2000, and the 0 appears by 2600, followed by the
        // device-center disconnected event. Reconnecting then reports 2 at once.
        Intent gone = EarphoneProcess.state().putExtra("connected", false);
        p.publish(gone);
        Phone.pass(1000);
        p.publish(EarphoneProcess.state());
        Phone.pass(3000);
        assertEquals(List.of(ADDRESS + "=2"), w.stateChanges);
        p.publish(gone);
        Phone.pass(2000);
        assertEquals(1, w.stateChanges.size());
        Phone.pass(600);
        assertEquals(List.of(ADDRESS + "=2", ADDRESS + "=0"), w.stateChanges);
        assertEquals("disconnected " + ADDRESS, card.events.get(card.events.size() - 1));
        p.publish(EarphoneProcess.state());
        assertEquals(List.of(ADDRESS + "=2", ADDRESS + "=0", ADDRESS + "=2"), w.stateChanges);
    }

    @Test
    public void batteryRowsCarryTheEarbudsChargingFlags() {
        p.publish(EarphoneProcess.state());
        Robolectric.buildActivity(CfgActivity.class, new Intent().putExtra("deviceId", ADDRESS)).create();
        // The expected charging flags follow state(), where only right_charging is true, rather
        // than the charging values passed to the constructors; the left level 90 passes through
        // unchanged.
        t5.a row = new t5.a(new k5.b("box", 40f, true), new k5.b("left", 90f, true), new k5.b("right", 85f, false));
        assertFalse(row.d.c);
        assertFalse(row.e.c);
        assertTrue(row.f.c);
        assertEquals(90f, row.e.b, 0f);

        BatteryUnitView unit = new BatteryUnitView(Phone.app());
        // Charging on and off is checked in both directions, on the visibility of the charge mark
        // and on the stored charging flag.
        unit.setCharging(true);
        assertEquals(View.VISIBLE, unit.q.getVisibility());
        assertTrue(unit.r.charging);
        unit.setCharging(false);
        assertEquals(View.GONE, unit.q.getVisibility());
        assertFalse(unit.r.charging);
    }
}
