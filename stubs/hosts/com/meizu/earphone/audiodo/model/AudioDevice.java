/* Stand-in for the earphone app's device: id, name, list state, its status model and that model's holder. */
package com.meizu.earphone.audiodo.model;

import com.meizu.earphone.audiodo.mzbluetooth.TransportType;

public class AudioDevice {
    public String a;
    public String d;
    public int l;
    private final AudioFunctionStatusModel model = new AudioFunctionStatusModel();
    private final StatusHolder holder = new StatusHolder();

    public AudioDevice(String id, String source, String address, String name, int type, TransportType transport,
                       boolean supported, Boolean lowPower, String firmware, Boolean paired, String extra) {
        this.a = id;
        this.d = name;
    }

    public AudioFunctionStatusModel n() {
        return model;
    }

    public StatusHolder m() {
        return holder;
    }

    /** Holds the status model for the pages that observe it. */
    public static final class StatusHolder {
        public int notified;

        public void i() {
            notified++;
        }
    }
}
