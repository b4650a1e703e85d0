/* Stand-in for SystemUI's quick-settings volume controller, which the module only probes. */
package com.flyme.systemui.volume;

public class QSVolumeControllerImpl {
    private int volume;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }
}
