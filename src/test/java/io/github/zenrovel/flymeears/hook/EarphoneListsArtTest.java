/*
 * Robolectric tests of the earphone app's device lists, scan page, settings provider, connection
 * popup and SystemUI card with the module loaded through EarphoneProcess. State reaches the app
 * only through publish, which broadcasts a state Intent and then calls Phone.pass(0) before the
 * assertions run. The module's art is checked through the bitmap widths of the drawables in host
 * image views. Levels are checked through the text the module leaves in host text views.
 */
package io.github.zenrovel.flymeears.hook;

import static io.github.zenrovel.flymeears.hook.EarphoneProcess.ADDRESS;
import static io.github.zenrovel.flymeears.hook.EarphoneProcess.NAME;
import static io.github.zenrovel.flymeears.hook.EarphoneProcess.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.systemui.SystemUIApplication;
import com.meizu.bluetooth.sdk.MzfpDailogActivity;
import com.meizu.bluetooth.sdk.MzfpDevice;
import com.meizu.earphone.R;
import com.meizu.earphone.audiodo.model.AudioDevice;
import com.meizu.earphone.audiodo.mzbluetooth.TransportType;
import com.meizu.earphone.biz.devicecontrol.DeviceCardView;
import com.meizu.earphone.biz.devicecontrol.SPProvider;
import com.meizu.earphone.biz.deviceList.activity.DeviceListActivity;
import com.meizu.earphone.biz.scan.activity.ScanDeviceListActivity;

import io.github.libxposed.standin.Framework;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class EarphoneListsArtTest {
    /**
     * Created before each test; its constructor calls Framework.reset and loads the module again,
     * so each test starts from a fresh load.
     */
    private EarphoneProcess p;

    @Before
    public void start() throws Exception {
        p = new EarphoneProcess();
    }

    /**
     * Inflates a host layout without a parent, so a bind method can be called on it outside any
     * RecyclerView.
     */
    private static RecyclerView.ViewHolder holder(int layout) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(Phone.app()).inflate(layout, null, false));
    }

    /**
     * Expects the view to hold a BitmapDrawable; any other drawable type fails the test with a
     * ClassCastException.
     */
    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void deviceListShowsTheEarbudsConnectedAndRefreshesWhileOpen() {
        // Stands for a second pair of earbuds that the module does not handle, used to check that
        // host behaviour is kept for other devices.
        AudioDevice other = new AudioDevice(OTHER, "", OTHER, "Buds", 0, TransportType.BREDR, true, null, null, null, null);
        h5.b store = new h5.b();
        store.known.add(other);
        assertEquals(2, store.c().size());
        AudioDevice ours = p.wrapper.getCacheDevice(ADDRESS);
        store.known.add(ours);
        assertEquals(2, store.c().size());
        e6.a model = new e6.a(store);
        model.f();
        assertEquals(0, model.c.get(0).b.l);
        assertEquals(2, model.c.get(1).b.l);

        // The expected status line for our row comes from state(): connected, mode 2, and the
        // levels 90, 85 and 40.
        p.publish(EarphoneProcess.state());
        b6.e rows = new b6.e(List.of(ours, other));
        RecyclerView.ViewHolder ourRow = holder(R.layout.dl_device_item);
        RecyclerView.ViewHolder otherRow = holder(R.layout.dl_device_item);
        rows.onBindViewHolder(ourRow, 0);
        rows.onBindViewHolder(otherRow, 1);
        assertEquals("已连接 · 降噪 · 左90% 右85% 盒40%",
                ((TextView) ourRow.itemView.findViewById(R.id.dl_device_item_connect_status)).getText().toString());
        // Our row gets 64-wide art while the other row keeps a 40-wide icon, so only the module's
        // earbuds have their icon replaced.
        assertEquals(64, width(ourRow.itemView.findViewById(R.id.icon)));
        assertEquals("Not connected",
                ((TextView) otherRow.itemView.findViewById(R.id.dl_device_item_connect_status)).getText().toString());
        assertEquals(40, width(otherRow.itemView.findViewById(R.id.icon)));

        // A publish while the list page is up must raise the adapter's refresh count. After pause,
        // stop and destroy, a further publish must leave it unchanged, so the page stops listening
        // once it is gone.
        ActivityController<DeviceListActivity> page = Robolectric.buildActivity(DeviceListActivity.class).setup();
        RecyclerView list = page.get().findViewById(R.id.scan_device_recycler_view);
        int refreshes = list.getAdapter().refreshes;
        p.publish(EarphoneProcess.state().putExtra("left", 70));
        assertTrue(list.getAdapter().refreshes > refreshes);
        page.pause().stop().destroy();
        refreshes = list.getAdapter().refreshes;
        p.publish(EarphoneProcess.state().putExtra("left", 60));
        assertEquals(refreshes, list.getAdapter().refreshes);
    }

    @Test
    public void scanPageListsTheEarbudsAndConnectsThemBySimulation() {
        ScanDeviceListActivity page = Robolectric.buildActivity(ScanDeviceListActivity.class).setup().get();
        // Gives the scan page time to list the earbuds; a single recorded event shows they are
        // reported once.
        Phone.pass(600);
        List<Object> results = page.j().f();
        assertEquals(1, results.size());
        l6.j item = (l6.j) results.get(0);
        assertEquals(NAME, item.a);
        assertEquals(ADDRESS, item.b);
        assertEquals(ADDRESS, item.c);
        assertEquals(1, page.j().events.size());

        // Connecting the earbuds is simulated without touching the SDK: state 1 is reported at
        // once and state 2 only after another 900 pass. Connecting the other device is handed to
        // the SDK as the host would do it.
        assertTrue(p.wrapper.connectToDevice(ADDRESS));
        Phone.pass(0);
        assertEquals(List.of(ADDRESS + "=1"), p.wrapper.stateChanges);
        Phone.pass(900);
        assertEquals(List.of(ADDRESS + "=1", ADDRESS + "=2"), p.wrapper.stateChanges);
        assertTrue(p.wrapper.sdkCommands.isEmpty());
        p.wrapper.connectToDevice(OTHER);
        assertEquals(List.of("connectToDevice:" + OTHER), p.wrapper.sdkCommands);
    }

    /**
     * Stores a value through the provider and reads it back for the same key. It returns what ends
     * up in the value column, and the cursor must still be open when it is read.
     */
    private static String value(SPProvider provider, String key, String stored) {
        Uri uri = Uri.parse("content://com.meizu.earphone.sp/" + key);
        ContentValues row = new ContentValues();
        row.put("value", stored);
        provider.insert(uri, row);
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertFalse(cursor.isClosed());
            assertTrue(cursor.moveToNext());
            return cursor.getString(cursor.getColumnIndex("value"));
        }
    }

    @Test
    public void cardNameGetsTheFullBluetoothName() throws Exception {
        SPProvider provider = Robolectric.setupContentProvider(SPProvider.class, "com.meizu.earphone.sp");
        // Under default preferences, a stored card name gets the bluetooth name's missing prefix
        // restored, a value that already holds the full name is kept, and an unrelated name is
        // left alone.
        assertEquals("OPPO Enco X2 已连接", value(provider, "name", "Enco X2 已连接"));
        assertEquals("OPPO Enco X2", value(provider, "full", "OPPO Enco X2"));
        assertEquals("Buds 3", value(provider, "plain", "Buds 3"));

        // After the module is reloaded with a configured address and name, the stored value in
        // this case comes back exactly as written.
        Framework.reset();
        Framework.remotePreferences("flymeears").edit().putString("address", ADDRESS).putString("name", "Enco Air").commit();
        Framework.packageReady(Framework.load("com.meizu.earphone"), "com.meizu.earphone", getClass().getClassLoader());
        assertEquals("Air 已连接", value(provider, "name", "Air 已连接"));
    }

    @Test
    public void popupShowsTheArtAndLevelsAndClosesWhenTheEarbudsGo() {
        MzfpDevice device = new MzfpDevice(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // Setting bit 0x80 on the left level marks that bud charging. A right level of -1 hides
        // both the right charge content and the right icon.
        device.setLeftBattery(90 | 0x80);
        device.setRightBattery(-1);
        device.setBoxBattery(40);
        MzfpDailogActivity popup = Robolectric.buildActivity(MzfpDailogActivity.class,
                new Intent().putExtra("MZFP_DEVICE_KEY", device)).setup().get();
        assertEquals(64, width(popup.findViewById(R.id.iv_tws_box)));
        assertEquals(48, width(popup.findViewById(R.id.iv_tws_left)));
        assertEquals(48, width(popup.findViewById(R.id.iv_tws_right)));
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.right_charge_content).getVisibility());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.iv_right_icon).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.left_charge_content).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.iv_left_charge).getVisibility());
        // The box level 40 has no 0x80 bit, so the box charge icon stays hidden.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.iv_bat_charge).getVisibility());
        assertEquals(NAME, ((TextView) popup.findViewById(R.id.popup_name)).getText().toString());

        p.publish(EarphoneProcess.state());
        assertFalse(popup.isFinishing());
        // A state with connected false finishes the popup, so it closes itself when the earbuds
        // disconnect.
        p.publish(EarphoneProcess.state().putExtra("connected", false));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void artReplacesTheHostsPicturesAndDecoratesLevels() throws Exception {
        p5.i header = new p5.i();
        RecyclerView.ViewHolder hero = holder(R.layout.cfg_header);
        // Binding twice must still leave two children in the header root, so the module's image is
        // added once rather than on every bind. The host's spatial view is hidden instead.
        header.onBindViewHolder(hero, 0);
        header.onBindViewHolder(hero, 0);
        ViewGroup heroRoot = (ViewGroup) hero.itemView;
        assertEquals(2, heroRoot.getChildCount());
        assertEquals(View.GONE, heroRoot.findViewById(R.id.cfg_spatialView).getVisibility());
        assertEquals(96, width((ImageView) heroRoot.getChildAt(1)));
        RecyclerView.ViewHolder scanRow = holder(R.layout.scan_item);
        new j6.e().onBindViewHolder(scanRow, 0);
        assertEquals(64, width((ImageView) scanRow.itemView));

        // The right_charging flag stored in these preferences before SystemUI loads is what adds
        // the charging mark to the right level below.
        Phone.app().getSharedPreferences("flymeears_battery", 0).edit().putBoolean("right_charging", true).commit();
        Framework.packageReady(Framework.load("com.android.systemui"), "com.android.systemui", getClass().getClassLoader());
        new SystemUIApplication(Phone.app()).onCreate();
        DeviceCardView card = new DeviceCardView(Phone.app());
        // The arguments run box, left, right, as the assertions show: 40 gives "40%", -1 gives
        // "--", and 85 with the stored right_charging flag gives "85%⚡".
        card.show(40, -1, 85);
        assertEquals(120, width(card.findViewById(R.id.iv_plugin_earphone_box)));
        assertEquals("--", ((TextView) card.findViewById(R.id.left_charge_tv)).getText().toString());
        assertEquals("85%⚡", ((TextView) card.findViewById(R.id.right_charge_tv)).getText().toString());
        assertEquals("40%", ((TextView) card.findViewById(R.id.box_charge_tv)).getText().toString());
    }
}
