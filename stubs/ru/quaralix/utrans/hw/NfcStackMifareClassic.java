// Stand-in for the phone's NFC stack, a device that is not here. Robolectric's connect only marks
// a MifareClassic connected; the stack also tells the tag which technology is connected, which
// authenticate and readBlock check, and clears it again on close.
package ru.quaralix.utrans.hw;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(MifareClassic.class)
public class NfcStackMifareClassic extends ShadowBasicTagTechnology {

    @RealObject
    private MifareClassic mifare;

    @Override
    @Implementation
    protected void connect() throws java.io.IOException {
        super.connect();
        mifare.getTag().setConnectedTechnology(TagTechnology.MIFARE_CLASSIC);
    }

    @Override
    @Implementation
    protected void close() {
        super.close();
        mifare.getTag().setTechnologyDisconnected();
    }
}
