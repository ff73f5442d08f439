/*
 * Tests CardEmulator on a started activity by dispatching mock tags through Robolectric's
 * NfcAdapter shadow. Discovered cards are reported into the static NativeQtSide.discovered list,
 * which each test empties first; IsoDep cards get their answers set on the IsoDep the reader keeps
 * in its private mIso field, and MIFARE Classic cards are served by MifareCardStandIn with a full
 * 64-block table. Calls follow the reader's order: enableReader, discovery, then execApdu,
 * piccPoll or the MifareApi connect, authenticate, read and close sequence.
 */
package ru.quaralix.utrans.hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.quaralix.utrans.UtransMainActivity;

/** The reader as the native side makes it: with the started activity as its Context. */
@RunWith(RobolectricTestRunner.class)
public class CardEmulatorTest {
    private static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

    private CardEmulator reader;
    private NfcAdapter adapter;

    @Before
    public void startApp() {
        // discovered is static, so entries left by an earlier test would break the size check in
        // assertTold.
        NativeQtSide.discovered.clear();
        // NFC must be reported as a system feature before the activity starts, or
        // NfcAdapter.getDefaultAdapter gives no adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        UtransMainActivity activity = Robolectric.buildActivity(UtransMainActivity.class).setup().get();
        reader = new CardEmulator(activity);
        adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    private static Bundle sak(int sak) {
        Bundle extras = new Bundle();
        // SAK and ATQA are the two NfcA extras a tag needs for NfcA to be built from it.
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", new byte[] {0x04, 0x00});
        return extras;
    }

    private static Tag card(int[] techs, Bundle... extras) {
        // Extras are matched to techs by position; the last argument is the tag's service handle.
        return Tag.createMockTag(UID, techs, extras, 1);
    }

    /**
     * Exactly one card report is expected per test, with the mock UID and the mifare flag the
     * reader decided on.
     */
    private void assertTold(boolean mifare) {
        assertEquals(1, NativeQtSide.discovered.size());
        assertArrayEquals(UID, NativeQtSide.discovered.get(0).uid());
        assertEquals(mifare, NativeQtSide.discovered.get(0).mifare());
    }

    private void discoverIsoDep(int otherTech, byte[] answer) throws Exception {
        reader.enableReader();
        assertTrue(shadowOf(adapter).isInReaderMode());
        // IsoDep with empty extras, next to NfcA or NfcB; the reader is expected to open the
        // IsoDep and keep it.
        shadowOf(adapter).dispatchTagDiscovered(card(new int[] {otherTech, TagTechnology.ISO_DEP}, new Bundle(), new Bundle()));
        // The held IsoDep is private, so it is fetched by reflection to give it a canned
        // transceive answer.
        Field held = CardEmulator.class.getDeclaredField("mIso");
        held.setAccessible(true);
        shadowOf((IsoDep) held.get(reader)).setTransceiveResponse(answer);
    }

    @Test
    public void readerHoldsIsoDepCardUntilDisabled() throws Exception {
        byte[] answer = {0x6F, 0x00, (byte) 0x90, 0x00};
        discoverIsoDep(TagTechnology.NFC_A, answer);
        assertTold(false);
        // The APDU goes through the held IsoDep and its answer comes back unchanged.
        assertArrayEquals(answer, reader.execApdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00}));
        byte[] uid = new byte[10];
        byte[] uidLen = new byte[1];
        // piccPoll gives 1 for an NfcA card, writes the UID into the caller's buffer and its
        // length into uidLen[0].
        assertEquals(1, reader.piccPoll(uid, uidLen));
        assertEquals(UID.length, uidLen[0]);
        assertArrayEquals(UID, Arrays.copyOf(uid, uidLen[0]));

        reader.disableReader();
        assertFalse(shadowOf(adapter).isInReaderMode());
        // After disabling, the held card is dropped: APDUs give an empty array and polling gives
        // 0.
        assertEquals(0, reader.execApdu(new byte[] {0x00}).length);
        assertEquals(0, reader.piccPoll(uid, uidLen));
    }

    @Test
    public void typeBCardPollsAsTwo() throws Exception {
        discoverIsoDep(TagTechnology.NFC_B, new byte[] {(byte) 0x90, 0x00});
        // An NfcB card is expected to poll as 2.
        assertEquals(2, reader.piccPoll(new byte[10], new byte[1]));
    }

    @Test
    public void patchTagMergesSakAndGivesMifareTheNfcAExtras() {
        int[] techs = {TagTechnology.NFC_A, TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC};
        // Two NfcA entries with SAK 08 and 10 are merged by OR into 0x18, and the MifareClassic
        // entry, which had no extras, gets the same NfcA extras.
        Tag patched = CardEmulator.patchTag(card(techs, sak(0x08), sak(0x10), null));
        assertEquals(0x18, patched.getTechExtras(TagTechnology.NFC_A).getShort("sak"));
        assertEquals(0x18, patched.getTechExtras(TagTechnology.MIFARE_CLASSIC).getShort("sak"));
        assertArrayEquals(UID, patched.getId());

        Tag whole = card(new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, sak(0x08), sak(0x08));
        // A tag with a single NfcA entry and MifareClassic extras already present comes back as
        // the same object.
        assertSame(whole, CardEmulator.patchTag(whole));
    }

    /**
     * Test keys: six bytes of 0xA0 plus the sector for key A, 0xB0 plus the sector for key B, so
     * sector 2 key B is B2 six times.
     */
    private static byte[] key(char kind, int sector) {
        byte[] key = new byte[6];
        Arrays.fill(key, (byte) (kind == 'A' ? 0xA0 + sector : 0xB0 + sector));
        return key;
    }

    @Test
    public void mifareCardIsHeldAndReadWithItsSectorKeys() {
        // Block n is filled with byte n; every fourth block (3, 7, ...) is a sector trailer
        // holding key A at 0-5, four access bytes at 6-9 and key B at 10-15.
        byte[][] blocks = new byte[64][16];
        for (int block = 0; block < 64; block++) {
            Arrays.fill(blocks[block], (byte) block);
            if (block % 4 == 3) {
                System.arraycopy(key('A', block / 4), 0, blocks[block], 0, 6);
                System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[block], 6, 4);
                System.arraycopy(key('B', block / 4), 0, blocks[block], 10, 6);
            }
        }
        reader.enableReader();
        // The tag arrives with NfcA SAK 08 and no MifareClassic extras; the reader is expected to
        // report it as mifare.
        shadowOf(adapter).dispatchTagDiscovered(new MifareCardStandIn(UID, blocks).tag());
        assertTold(true);

        MifareApi mifare = reader.getMifare();
        mifare.connect();
        assertTrue(mifare.isConnected());
        assertTrue(mifare.authenticateSectorWithKeyA(1, key('A', 1)));
        assertArrayEquals(blocks[5], mifare.readBlock(5));
        // A wrong key clears the authenticated sector, so block 5 of the sector authenticated
        // before can no longer be read.
        assertFalse(mifare.authenticateSectorWithKeyA(2, key('A', 1)));
        assertEquals(0, mifare.readBlock(5).length);
        assertTrue(mifare.authenticateSectorWithKeyB(2, key('B', 2)));
        assertArrayEquals(blocks[9], mifare.readBlock(9));
        // Key B of sector 2 in hex must appear in no log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("B2B2B2"));
        mifare.close();
        assertFalse(mifare.isConnected());
        // Hex comes out upper case with two digits per byte, leading zero kept.
        assertEquals("0AFF", MifareApi.ByteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
    }

    @Test
    public void mifareWithoutCardGivesNothing() {
        // Without a discovered card, connect leaves the session closed and every call gives false
        // or an empty block instead of throwing.
        MifareApi mifare = reader.getMifare();
        mifare.connect();
        assertFalse(mifare.isConnected());
        assertFalse(mifare.authenticateSectorWithKeyA(1, key('A', 1)));
        assertFalse(mifare.authenticateSectorWithKeyB(1, key('B', 1)));
        assertEquals(0, mifare.readBlock(4).length);
        mifare.close();
    }
}
