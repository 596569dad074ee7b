/*
 * Exercises the EmvNfcKernelApi singleton under Robolectric: loading, listing and clearing AIDs
 * and CAPKs per card slot, the exception file, terminal parameters, TLV reads and writes, version
 * strings and log switching. Before each test, setUp resets the recorded state of the three JNI
 * shadow classes and puts EmvApi.g_CardInterfaceType back to 0. It then takes the shared instance.
 * Results are checked through the API's own getters, or through the state the JNI shadows record,
 * which shows which kernel a call reached.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.Operation;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.shadows.ShadowMirApiJni;
import com.selderix.shadows.ShadowPayPassApiJni;
import com.selderix.shadows.ShadowUROPElibJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmvNfcKernelApiTest {
    private EmvNfcKernelApi api;

    /**
     * getValByTag answers from the interface this static selects, and startKernel moves it to the
     * contactless side. Resetting it to 0 gives every test the contact side first.
     */
    @Before
    public void setUp() {
        ShadowUROPElibJni.reset();
        ShadowPayPassApiJni.reset();
        ShadowMirApiJni.reset();
        EmvApi.g_CardInterfaceType = 0;
        api = EmvNfcKernelApi.getInstance();
    }

    /**
     * Builds a table from alternating key/value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Hashtable<String, String> map(String... kv) {
        Hashtable<String, String> m = new Hashtable<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Contact AID map. CardType "IcCard" is what puts the entry in the ICC list, and the AID value
     * sits under the key "" as the code has it.
     */
    private static Hashtable<String, String> contactAid(String aid) {
        return map("CardType", "IcCard", "", aid, "appVersion", "008C", "contactTACDefault", "D84000A800",
                "contactTACDenial", "0010000000", "contactTACOnline", "D84004F800", "defaultDDOL", "9F3704",
                "terminalFloorLimit", "00000000");
    }

    /**
     * Contactless AID map. cardType picks the scheme, and an unknown one is refused by updateAID.
     * All three action-code fields are zero.
     */
    private static Hashtable<String, String> nfcAid(String cardType, String aid) {
        return map("CardType", cardType, "ApplicationIdentifier", aid, "TerminalTransactionQualifiers", "36004000",
                "FloorLimit", "000000010000", "CvmRequiredLimit", "000000005000", "TerminalActionCodesOnLine",
                "0000000000", "TerminalActionCodesDenial", "0000000000", "TerminalActionCodesDefault", "0000000000");
    }

    /**
     * Checks only that the instance is a singleton and that setListener and setContext accept
     * their arguments without throwing.
     */
    @Test
    public void getInstanceSetListenerSetContext() {
        assertSame(api, EmvNfcKernelApi.getInstance());
        // The dynamic proxy returns null from every method. That works only while no listener
        // method with a primitive return type is called.
        EmvListener listener = (EmvListener) Proxy.newProxyInstance(EmvListener.class.getClassLoader(),
                new Class<?>[]{EmvListener.class}, (p, m, a) -> null);
        api.setListener(listener);
        api.setContext(Robolectric.buildActivity(Activity.class).get());
    }

    /**
     * The two clear operations are scoped by interface. CLEAR_NFC_AID leaves the contact entry in
     * place (size stays 1), while CLEAR_EMV_AID removes it.
     */
    @Test
    public void contactAidsLoadListAndClear() {
        assertTrue(api.updateAID(Operation.ADD, contactAid("A0000000031010")));
        assertEquals(Arrays.asList("A0000000031010"), api.getAIDList(CardSlot.ICC));
        assertEquals("008C", api.getEmvAIDDetail().get(0).appVersion);
        assertTrue(api.updateAID(Operation.CLEAR_NFC_AID, null));
        assertEquals(1, api.getAIDList(CardSlot.ICC).size());
        assertTrue(api.updateAID(Operation.CLEAR_EMV_AID, null));
        assertTrue(api.getAIDList(CardSlot.ICC).isEmpty());
    }

    /**
     * Loads one AID per supported scheme; the PICC list must come back in insertion order.
     */
    @Test
    public void contactlessAidsOfEachSchemeLoadListAndClear() {
        String[][] schemes = {{"MasterCard", "A0000000041010"}, {"VisaCard", "A0000000031010"},
                {"AmexCard", "A00000002501"}, {"JcbCard", "A0000000651010"}, {"DiscoverCard", "A0000001523010"},
                {"PureCard", "D9999999991010"}, {"RupayCard", "A0000005241010"}, {"MirCard", "A0000006581010"}};
        List<String> aids = new ArrayList<>();
        for (String[] s : schemes) {
            assertTrue(s[0], api.updateAID(Operation.ADD, nfcAid(s[0], s[1])));
            aids.add(s[1]);
        }
        assertEquals(aids, api.getAIDList(CardSlot.PICC));
        // Index 7 is the eighth, Mir, entry, and index 1 is the A0000000031010 entry, whose
        // kernelId is "03".
        assertEquals("A0000006581010", api.getNfcAIDDetail().get(7).aid);
        assertEquals("03", api.getNfcAIDDetail().get(1).kernelId);
        // The TerminalTransactionQualifiers value reached the PayPass kernel's AID record under
        // tag 0x9F66, with the same bytes as the hex given.
        assertEquals("36004000", BytesUtil.bytes2HexString(ShadowPayPassApiJni.kernel.aids.get("A0000000041010").get(0x9F66)));
        MAidData master = new MAidData();
        master.setStrTerminalCapabilities_9F33("E0F8C8");
        // formTLVFormat writes tag, one length byte and value. The three bytes E0F8C8 become 9F33
        // 03 E0F8C8.
        assertTrue(master.formTLVFormat().contains("9F3303E0F8C8"));

        assertTrue(api.updateAID(Operation.ADD, contactAid("A0000000031010")));
        assertEquals(Arrays.asList("A0000000031010"), api.getAIDList(CardSlot.ICC));
        // CLEAR with no qualifier empties both the ICC and the PICC AID lists.
        assertTrue(api.updateAID(Operation.CLEAR, null));
        assertTrue(api.getAIDList(CardSlot.ICC).isEmpty());
        assertTrue(api.getAIDList(CardSlot.PICC).isEmpty());
    }

    /**
     * Rejected inputs are an unknown CardType, a null map and a map with no CardType. None leaves
     * an entry behind, and a null slot yields a null list.
     */
    @Test
    public void aidMapsRejected() {
        assertFalse(api.updateAID(Operation.ADD, nfcAid("Unknown", "A0000000031010")));
        assertFalse(api.updateAID(Operation.ADD, null));
        assertFalse(api.updateAID(Operation.ADD, map("ApplicationIdentifier", "A0000000031010")));
        assertTrue(api.getAIDList(CardSlot.PICC).isEmpty());
        assertEquals(null, api.getAIDList(null));
    }

    /**
     * Contact CAPKs are loaded for several RIDs. The ICC list holds all four, while the PICC list
     * holds only the A000000003 and A000000658 keys, in load order.
     */
    @Test
    public void capksLoadToTheirKernelsListAndClear() {
        String mod = "C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F";
        assertTrue(api.updateCAPK(Operation.ADD, map("Rid", "A000000003", "Index", "92", "Modulus", mod, "Exponent", "03")));
        assertTrue(api.updateCAPK(Operation.ADD, map("Rid", "A000000658", "Index", "01", "Modulus", mod, "Exponent", "03")));
        assertTrue(api.updateCAPK(Operation.ADD, map("Rid", "A000000333", "Index", "08", "Modulus", mod, "Exponent", "03")));
        assertTrue(api.updateCAPK(Operation.ADD, map("Rid", "A000000333", "Index", "09", "Modulus", mod, "Exponent", "03",
                "ArithInd", "04")));
        // A map without Rid is refused and adds nothing, so the ICC count stays 4.
        assertFalse(api.updateCAPK(Operation.ADD, map("Index", "92")));

        List<Hashtable<String, String>> icc = api.getCAPKList(CardSlot.ICC);
        assertEquals(4, icc.size());
        // ICC list entries carry the RID under the key "", whereas PICC entries use "RID".
        assertEquals(map("", "A000000003", "Index", "92"), icc.get(0));
        assertEquals(Arrays.asList(map("RID", "A000000003", "Index", "92"), map("RID", "A000000658", "Index", "01")),
                api.getCAPKList(CardSlot.PICC));
        CAPK visa = api.getCAPKDetail(CardSlot.PICC).get(0);
        // Detail records keep modulus and exponent as the hex strings they were given.
        assertEquals(mod + "03", visa.modulus + visa.exponent);
        assertEquals(4, api.getCAPKDetail(CardSlot.ICC).size());

        assertTrue(api.updateCAPK(Operation.CLEAR, null));
        assertTrue(api.getCAPKList(CardSlot.ICC).isEmpty());
        assertTrue(api.getCAPKList(CardSlot.PICC).isEmpty());
    }

    /**
     * Operation 1 appends the entry string unchanged to the contact kernel's exception list. An
     * empty string is refused, and operation 3 with null empties the list.
     */
    @Test
    public void exceptionFileLoadsAndClears() {
        assertTrue(api.updateExceptFile(1, "5A0862220000111122225F340101"));
        assertEquals(Arrays.asList("5A0862220000111122225F340101"), ShadowUROPElibJni.kernel.except);
        assertFalse(api.updateExceptFile(1, ""));
        assertTrue(api.updateExceptFile(3, null));
        assertTrue(ShadowUROPElibJni.kernel.except.isEmpty());
    }

    /**
     * PICC terminal parameters are written into the Mir kernel. getValByTag still returns "" for
     * them until startKernel switches the interface to contactless.
     */
    @Test
    public void terminalParametersReachTheirKernelsAndReadBack() {
        assertTrue(api.updateTerminalParamters(CardSlot.PICC, "9F1A0201569F1E083132333435363738"));
        assertEquals("0156", Funs.bytesToHexString(ShadowMirApiJni.kernel.params.get(0x9F1A)));
        assertEquals("", api.getValByTag(0x9F1A));

        Hashtable<String, Object> trans = new Hashtable<>();
        trans.put("amount", "1.00");
        api.startKernel(trans);
        assertEquals("0156", api.getValByTag(0x9F1A));
        assertEquals("3132333435363738", api.getValByTag(0x9F1E));

        // Switches back to the contact side so the following reads come from the contact kernel.
        EmvApi.g_CardInterfaceType = 0;
        assertTrue(api.updateTerminalParamters(CardSlot.ICC, "9F1A020840"));
        assertEquals("0840", api.getValByTag(0x9F1A));
        // A null slot writes to both sides. The value is read back from the contact kernel and
        // also lands in the PayPass kernel's parameters.
        assertTrue(api.updateTerminalParamters(null, "9F1A020978"));
        assertEquals("0978", api.getValByTag(0x9F1A));
        assertEquals("0978", Funs.bytesToHexString(ShadowPayPassApiJni.kernel.params.get(0x9F1A)));
    }

    /**
     * SetTLV returns 0 on success, and a tag with no value reads as "".
     */
    @Test
    public void tagsSetAndReadOnTheContactInterface() {
        assertEquals(0, api.SetTLV(0x9F02, new byte[]{0, 0, 0, 0, 0x01, 0x00}, 6));
        assertEquals("000000000100", api.getValByTag(0x9F02));
        assertEquals("", api.getValByTag(0x9F03));
        // getTlvByTagLists skips tags with no value and emits full TLV for the rest. Asking for
        // 9F03 and 9F02 yields only 9F02 06 000000000100.
        assertEquals("9F0206000000000100", api.getTlvByTagLists(Arrays.asList("9F03", "9F02")));
        // A 200-byte value needs a long-form BER length. Because 200 exceeds 127, the length
        // becomes 81 followed by C8 (200), so the output starts with DF31 81C8.
        byte[] script = new byte[200];
        Arrays.fill(script, (byte) 0x5A);
        api.SetTLV(0xDF31, script, script.length);
        assertTrue(api.getTlvByTagLists(Arrays.asList("DF31")).startsWith("DF3181C85A5A"));
    }

    /**
     * getEMVjarVers and the PICC library version are fixed jar strings. The ICC version and
     * getNFCLibVers for kernel 3 return what the respective kernels report.
     */
    @Test
    public void versions() {
        ShadowUROPElibJni.kernel.version = "EMV L2 7.1";
        ShadowPayPassApiJni.kernel.version = "PayWave 3.0";
        ShadowBuild.setModel("i9100");
        assertEquals("EMV2-nfc-jar V2.4", api.getEMVjarVers());
        assertEquals("EMV L2 7.1", api.getEMVLibVers(CardSlot.ICC));
        assertEquals("NFC-L2-jar V2.4", api.getEMVLibVers(CardSlot.PICC));
        assertEquals("PayWave 3.0", api.getNFCLibVers((byte) 3));
    }

    /**
     * One call sets LOG.isLogEnable and passes the same flag to all three kernels.
     */
    @Test
    public void logOutEnableSwitchesEveryKernel() {
        api.LogOutEnable(1);
        assertTrue(LOG.isLogEnable);
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(ShadowUROPElibJni.logOutEnable,
                ShadowPayPassApiJni.logOutEnable, ShadowMirApiJni.logOutEnable));
        api.LogOutEnable(0);
        assertFalse(LOG.isLogEnable);
        assertEquals(0, ShadowMirApiJni.logOutEnable);
    }
}
