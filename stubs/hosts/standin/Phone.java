/*
 * Stand-in for the phone around the module, on Robolectric: Bluetooth permissions, a bonded device,
 * its A2DP output appearing and going (also through the adapter's A2DP profile proxy), and time
 * passing on the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants Bluetooth, hands out the A2DP profile proxy and bonds a device of that name. */
    public static BluetoothDevice bond(String address, String name) {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, new A2dpProfile());
        return device;
    }

    /** The phone's A2DP profile: disconnecting a device takes its A2DP outputs away. */
    public static final class A2dpProfile implements BluetoothProfile {
        public boolean disconnect(BluetoothDevice device) {
            List<AudioDeviceInfo> outputs = outputs(device);
            outputs.forEach(Phone::disconnectA2dp);
            return !outputs.isEmpty();
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return getDevicesMatchingConnectionStates(new int[]{STATE_CONNECTED});
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return getAdapter().getBondedDevices().stream()
                    .filter(device -> IntStream.of(states).anyMatch(s -> s == getConnectionState(device))).toList();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return outputs(device).isEmpty() ? STATE_DISCONNECTED : STATE_CONNECTED;
        }

        @Override
        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        /** No binder service stands behind this proxy. */
        @Override
        public void onServiceConnected(IBinder service) {
        }

        @Override
        public void onServiceDisconnected() {
        }

        private static List<AudioDeviceInfo> outputs(BluetoothDevice device) {
            List<AudioDeviceInfo> outputs = new ArrayList<>();
            for (AudioDeviceInfo output : app().getSystemService(AudioManager.class)
                    .getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        && device.getAddress().equals(output.getAddress())) {
                    outputs.add(output);
                }
            }
            return outputs;
        }
    }

    /** The device's A2DP output appears. */
    public static AudioDeviceInfo connectA2dp(String address) {
        AudioDeviceInfo output = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        ReflectionHelpers.setField(output.getPort(), "mAddress", address);
        shadowOf(app().getSystemService(AudioManager.class)).addOutputDevice(output, true);
        return output;
    }

    /** The output goes. */
    public static void disconnectA2dp(AudioDeviceInfo output) {
        shadowOf(app().getSystemService(AudioManager.class)).removeOutputDevice(output, true);
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets the given time pass on the main looper. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
