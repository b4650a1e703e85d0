/* Stand-in for the earphone app's device status model: only the fields the module writes or reads. */
package com.meizu.earphone.audiodo.model;

import com.meizu.bluetooth.sdk.ElectricityOfDevice;

import java.util.Map;

public class AudioFunctionStatusModel {
    public ElectricityOfDevice a;
    public String b;
    public int c;
    public int d;
    public boolean i;
    public Map<String, String> j;
    public int o;
    public int p;
    public int q;
    public boolean r;
    public int v;
}
