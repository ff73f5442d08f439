/*
 * Drives NFC reader mode on the activity and keeps the last discovered tag for native code. When a
 * tag is found, the callback connects it as IsoDep if that tech is present, otherwise as
 * MifareClassic after patchTag has adjusted its extras. It then reports the UID through
 * nativeTagDiscovered, with a flag for the path taken. Native code then exchanges APDUs through
 * execApdu and piccPoll on the kept IsoDep, or obtains a MifareApi wrapping the kept MifareClassic
 * from getMifare. The context must be a UtransMainActivity, because reader mode is enabled and
 * disabled on it through a cast.
 */
package ru.quaralix.utrans.hw;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import ru.quaralix.utrans.UtransMainActivity;

public class CardEmulator {
    private Context mContext = null;
    private NfcAdapter mNfc = null;
    private IsoDep mIso = null;
    private MifareClassic mMifare = null;

    /**
     * Leaves mNfc and mContext null, so enableReader and disableReader only print a caught
     * exception.
     */
    public CardEmulator() {
    }

    public CardEmulator(Context context) {
        mContext = context;
        mNfc = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Wraps the MifareClassic from the last non-IsoDep tag, which may be null; MifareApi then
     * returns false or empty arrays. mMifare is not cleared when reader mode is enabled or
     * disabled.
     */
    public MifareApi getMifare() {
        return new MifareApi(mMifare, mContext);
    }

    public void enableReader() {
        try {
            // Drops any earlier IsoDep card before the callback can hold a new one, so execApdu
            // and piccPoll return nothing until a new tag is found.
            mIso = null;
            mNfc.enableReaderMode((UtransMainActivity) mContext, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                CardEmulator.this.tagDiscovered(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_NFC_B |
                NfcAdapter.FLAG_READER_NFC_F |
                NfcAdapter.FLAG_READER_NFC_V |
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null /* options */);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableReader() {
        try {
          mNfc.disableReaderMode((UtransMainActivity) mContext);
          mIso = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty array, never null, when no IsoDep is connected or transceive throws, so
     * callers should check the length.
     */
    public byte[] execApdu(byte[] cmd) {
        byte res[] = null;
        try {
        if (mIso != null && mIso.isConnected())
          res = mIso.transceive(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res == null) res = new byte[0];
        return res;
    }

    /**
     * Copies the tag ID into uid, which must be at least as long as the ID, and stores the length
     * in uid_len[0]. Returns 2 if the tech list includes NfcB, 1 for any other connected IsoDep
     * tag, and 0 when nothing is connected or the copy throws; for example, a 7-byte ID copied
     * into a 4-byte buffer gives 0.
     */
    public int piccPoll(byte[] uid, byte[] uid_len) {
        if (mIso == null || !mIso.isConnected()) return 0;
        try {
            String[] techList = mIso.getTag().getTechList();
            byte tagId[] = mIso.getTag().getId();
            System.arraycopy(tagId, 0, uid, 0, tagId.length);
            uid_len[0] = (byte)tagId.length;
            for (int i = 0; i < techList.length; i++) {
                if (techList[i].equals(NfcB.class.getName())) {
                    return 2;
                }
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * MifareClassic.get returns null for a tag without that tech; connect then throws, the
     * exception is caught, and nothing is reported. The 5000 ms timeout applies to later
     * MifareClassic I/O.
     */
    public void tagDiscovered(Tag tag) {
        Log.d("CARD EMULATOR", "tagDiscovered " + tag.toString());
        try {
            mIso = IsoDep.get(tag);
            if(mIso != null){
                mIso.connect();
                if(mIso.isConnected())
                    nativeTagDiscovered(tag.getId(), false);
            }else{
                mMifare = MifareClassic.get(patchTag(tag));
                mMifare.connect();
                mMifare.setTimeout(5000);
                if(mMifare.isConnected()) {
                    Log.d("MIFARE", "SECTORS: " + mMifare.getSectorCount() + " BLOCKS: " + mMifare.getBlockCount() + " TYPE: " + mMifare.getType());
                    nativeTagDiscovered(tag.getId(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rebuilds the Tag through a Parcel so that MifareClassic gets the NfcA extras and merged SAK
    static public Tag patchTag(Tag oTag) {
        if (oTag == null)
        return null;
        String[] sTechList = oTag.getTechList();
            
        Parcel oParcel, nParcel;
        // Reads the Tag's parcel in the order Tag writes it: id length and bytes, tech list, tech
        // extras, service handle, the cookie on SDK 34 and later, a mock flag, and a binder when
        // not mock.
        oParcel = Parcel.obtain();
        oTag.writeToParcel(oParcel, 0);
        oParcel.setDataPosition(0);
        int len = oParcel.readInt();
        byte[] id = new byte[0];
        // A negative length means no id, and id stays empty.
        if (len >= 0) {
            id = new byte[len];
            oParcel.readByteArray(id);
        }
        int[] oTechList = new int[oParcel.readInt()];
        oParcel.readIntArray(oTechList);
        Bundle[] oTechExtras = oParcel.createTypedArray(Bundle.CREATOR);
        int serviceHandle = oParcel.readInt();
        // From SDK 34 on, a long cookie follows serviceHandle.
        long cookie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? oParcel.readLong() : 0;
        int isMock = oParcel.readInt();
        IBinder tagService;
        if (isMock == 0) {
        tagService = oParcel.readStrongBinder();
        } else {
        tagService = null;
        }
        oParcel.recycle();
        
        int nfcaIdx = -1;
        int mcIdx = -1;
        short sak = 0;
        boolean isFirst = true;
        
        // ORs together the SAK of every NfcA entry that has one; for example 0x08 and 0x10 give
        // 0x18. isFirst ends false when the last NfcA entry carrying a SAK is not the first NfcA
        // entry, and mcIdx keeps the last MifareClassic index.
        for (int idx=0; idx < sTechList.length; idx++) {
        if (sTechList[idx].equals(NfcA.class.getName())) {
            if (nfcaIdx == -1) {
            nfcaIdx = idx;
            }
            if ((oTechExtras[idx] != null) && oTechExtras[idx].containsKey("sak")) {
        sak = (short)(sak | oTechExtras[idx].getShort("sak"));
        isFirst = (nfcaIdx == idx);
        }
        } else if (sTechList[idx].equals(MifareClassic.class.getName())) {
        mcIdx = idx;
        }
        }
        
        boolean modified = false;
        
        // Merge SAK into the first NfcA entry
        if (!isFirst) {
        oTechExtras[nfcaIdx].putShort("sak", sak);
        modified = true;
        }
        
        // Patch up data for MifareClassic
        if ((nfcaIdx != -1) && (mcIdx != -1) && (oTechExtras[mcIdx] == null)) {
        oTechExtras[mcIdx] = oTechExtras[nfcaIdx];
        modified = true;
        }
        
        // When neither change applies, the original Tag is returned and no rebuild happens.
        if (!modified) {
        return oTag;
        }

        // Writes the fields back in exactly the order they were read, so Tag.CREATOR reads a Tag
        // that differs only in its edited extras; any change in order would make createFromParcel
        // misread the fields.
        nParcel = Parcel.obtain();
        nParcel.writeInt(id.length);
        nParcel.writeByteArray(id);
        nParcel.writeInt(oTechList.length);
        nParcel.writeIntArray(oTechList);
        nParcel.writeTypedArray(oTechExtras, 0);
        nParcel.writeInt(serviceHandle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        nParcel.writeLong(cookie);
        nParcel.writeInt(isMock);
        if (isMock == 0) {
        nParcel.writeStrongBinder(tagService);
        }
        nParcel.setDataPosition(0);

        Tag nTag = Tag.CREATOR.createFromParcel(nParcel);

        nParcel.recycle();

        return nTag;
    }
        
    /**
     * Implemented natively; mifare is true when the tag was connected as MifareClassic rather than
     * IsoDep.
     */
    public static native void nativeTagDiscovered(byte[] uid, boolean mifare);
}
