/* Stand-in for the detail page's sound-effect dialog listener: case a, owner b; a choice goes to the SDK. */
package o5;

import android.content.DialogInterface;

import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;
import com.meizu.earphone.biz.configuration.activity.CfgActivity;

import io.github.libxposed.standin.Framework;

public class c implements DialogInterface.OnClickListener {
    private final int a;
    private final CfgActivity b;

    public c(int dialogCase, CfgActivity owner) {
        this.a = dialogCase;
        this.b = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Framework.invoke(c.class, this, "onClick", () -> {
            MzBluetoothWrapper.getInstance().setSoundAdjustModel(b.getDev1ceId(), which);
            dialog.dismiss();
            return null;
        }, dialog, which);
    }
}
