// Stand-in for a MIFARE Classic 1K card, a device that is not here. Its tag service answers as the
// card does: authenticate checks key A or key B against the trailer of the sector in its own block
// table, and read gives a block of a sector that was the last one authenticated.
package ru.quaralix.utrans.hw;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class MifareCardStandIn implements InvocationHandler {
    private static final byte AUTH_A = 0x60, AUTH_B = 0x61, READ = 0x30;

    private final byte[] uid;
    private final byte[][] blocks;
    private final Binder binder = new Binder();
    private int authenticatedSector = -1;

    /** blocks: 64 blocks of 16 bytes; the last block of each sector holds key A, access bits, key B. */
    public MifareCardStandIn(byte[] uid, byte[][] blocks) {
        this.uid = uid;
        this.blocks = blocks;
    }

    /** The card as the NFC stack discovers it: NfcA with SAK 08 and MifareClassic without extras. */
    public Tag tag() {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, this);
        binder.attachInterface(service, INfcTag.Stub.DESCRIPTOR);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
        return new Tag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {nfcA, null}, 1, 0, service);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "asBinder": return binder;
            case "isTagUpToDate": return true;
            case "setTimeout": return 0;
            case "transceive": return transceive((byte[]) args[1]);
            default: throw new UnsupportedOperationException(method.getName());
        }
    }

    private TransceiveResult transceive(byte[] cmd) {
        int block = cmd[1] & 0xff;
        int sector = block / 4;
        if (block < blocks.length && (cmd[0] == AUTH_A || cmd[0] == AUTH_B)) {
            int keyAt = cmd[0] == AUTH_A ? 0 : 10;
            byte[] key = Arrays.copyOfRange(blocks[sector * 4 + 3], keyAt, keyAt + 6);
            authenticatedSector = Arrays.equals(key, Arrays.copyOfRange(cmd, 6, 12)) ? sector : -1;
            if (authenticatedSector == sector) return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
        } else if (cmd[0] == READ && sector == authenticatedSector) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, blocks[block].clone());
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
