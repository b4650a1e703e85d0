package io.github.zenrovel.flymeears.hook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.meizu.earphone.EarphoneApplication;
import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;

import io.github.libxposed.standin.Framework;
import io.github.zenrovel.flymeears.EncoIntents;
import io.github.zenrovel.flymeears.popup.ArtProvider;

import java.util.List;

import org.robolectric.Robolectric;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Phone;

/** The earphone app's process with the module loaded, and the commands it sends to SystemUI. */
final class EarphoneProcess {
    static final String ADDRESS = "11:22:33:44:55:66";
    static final String NAME = "OPPO Enco X2";
    static final String OTHER = "99:88:77:66:55:44";

    final List<Intent> sent = new CopyOnWriteArrayList<>();
    final MzBluetoothWrapper wrapper;

    EarphoneProcess() throws Exception {
        Framework.reset();
        Phone.pass(60_000); // the phone has been up a while
        Phone.bond(ADDRESS, NAME);
        Robolectric.setupContentProvider(ArtProvider.class, ArtProvider.AUTHORITY); // the module's own app
        Framework.packageReady(Framework.load("com.meizu.earphone"), "com.meizu.earphone",
                EarphoneProcess.class.getClassLoader());
        new EarphoneApplication(Phone.app()).onCreate();
        wrapper = MzBluetoothWrapper.getInstance();
        IntentFilter controls = new IntentFilter();
        for (String action : new String[]{EncoIntents.ACTION_CYCLE, EncoIntents.ACTION_SET_MODE,
                EncoIntents.ACTION_SET_ANC_LEVEL, EncoIntents.ACTION_SET_FEATURE, EncoIntents.ACTION_SET_CODEC,
                EncoIntents.ACTION_SET_EQ, EncoIntents.ACTION_SET_CURVE, EncoIntents.ACTION_DISCONNECT}) {
            controls.addAction(action);
        }
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, controls, Context.RECEIVER_EXPORTED);
    }

    /** SystemUI's STATE broadcast for connected earbuds. */
    static Intent state() {
        return new Intent(EncoIntents.ACTION_STATE).putExtra("connected", true).putExtra("mode", 2)
                .putExtra("anc_level", 19).putExtra("eq", 3).putExtra("codec", 8).putExtra("hi_res", true)
                .putExtra("low_latency", true).putExtra("dual_connection", true).putExtra("wear_left", true)
                .putExtra("inbox_right", true).putExtra("right_charging", true).putExtra("left", 90)
                .putExtra("right", 85).putExtra("case", 40).putExtra("name", NAME)
                .putExtra("dual_devices", new String[]{"AA:BB:CC:DD:EE:01\u0001Phone A"});
    }

    void publish(Intent state) {
        Phone.app().sendBroadcast(state);
        Phone.pass(0);
    }

    /** The commands of one action sent since the last call, and forgets them. */
    List<Intent> take(String action) {
        Phone.pass(0);
        List<Intent> of = sent.stream().filter(i -> action.equals(i.getAction())).toList();
        sent.removeAll(of);
        return of;
    }
}
