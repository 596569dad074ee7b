/*
 * Drives contactless transactions end to end. Each test starts EmvNfcKernelApi with entries in the
 * shared trans table, fires kernel callbacks, and then checks the listener events in order or the
 * values the shadowed kernels recorded. Some replies arrive from other threads, so events are read
 * from a blocking queue with a timeout, and kernel-side effects are polled with await. setUp
 * resets static PayPassApi state because the tests change it and it would otherwise carry across
 * tests.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selderix.i9000s.api.emv.ContantPara.CheckCardMode;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardResult;
import com.selderix.i9000s.api.emv.ContantPara.NfcErrMessageID;
import com.selderix.i9000s.api.emv.ContantPara.NfcTipMessageID;
import com.selderix.i9000s.api.emv.ContantPara.NfcTransResult;
import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.shadows.ShadowMirApiJni;
import com.selderix.shadows.ShadowPayPassApiJni;
import com.selderix.shadows.ShadowUROPElibJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Contactless transactions through EmvNfcKernelApi. The test plays the native kernels by calling
 * PayPassApiJni's and MirApiJni's callBack* methods; every listener call lands in events.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPassApiTest {
    /**
     * A thread-safe queue, because callbacks may be delivered from kernel threads. Each entry
     * holds the listener method name followed by its arguments.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Shared across start calls within a test, so keys accumulate and must be removed explicitly.
     * The API keeps reading this same table, which is why removing a key changes later outcomes
     * without a restart.
     */
    private final Hashtable<String, Object> trans = new Hashtable<>();
    private EmvNfcKernelApi api;

    @Before
    public void setUp() {
        ShadowUROPElibJni.reset();
        ShadowPayPassApiJni.reset();
        ShadowMirApiJni.reset();
        // Static fields, reset so each test begins with fallback off and entry mode "05".
        PayPassApi.G_FallbackSwitch = 0;
        PayPassApi.G_POSEntryMode = "05";
        api = EmvNfcKernelApi.getInstance();
        // Must be set before start so the first callbacks are recorded.
        api.setListener(listener);
    }

    private final EmvListener listener = (EmvListener) Proxy.newProxyInstance(EmvListener.class.getClassLoader(),
            new Class<?>[]{EmvListener.class}, (p, m, a) -> {
                ArrayList<Object> e = new ArrayList<>(Arrays.asList(m.getName()));
                // No-argument methods pass a null array, which becomes an entry holding only the
                // name. That is why expect("onNFCrequestOnline") matches.
                e.addAll(Arrays.asList(a == null ? new Object[0] : a));
                events.add(e.toArray());
                return null;
            });

    /**
     * Adds the pairs to the persistent trans table and starts the kernel. start() with no pairs
     * restarts with whatever is already there.
     */
    private void start(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            trans.put((String) kv[i], kv[i + 1]);
        }
        api.startKernel(trans);
    }

    private static Hashtable<String, String> map(String... kv) {
        Hashtable<String, String> m = new Hashtable<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private Object[] next() throws InterruptedException {
        // Waits up to 5 seconds. A null return means no callback arrived, and the test fails.
        Object[] e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", e);
        return e;
    }

    private void expect(Object... e) throws InterruptedException {
        // Compares name and every argument through List.equals, so Hashtable arguments match by
        // content.
        assertEquals(Arrays.asList(e), Arrays.asList(next()));
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds. It is used where the effect shows only in
     * kernel-recorded state, not as a listener event.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }

    private static void tip(int id, String msg) {
        PayPassApiJni.callBackRequestTipsConfirm(id, msg.getBytes());
    }

    private static byte[] hex(String s) {
        return Funs.StrToHexByte(s);
    }

    /** A stripe with an empty track 1 and track 2 "6222000011112222=2512" + the service code. */
    private static String stripe(String serviceCode) {
        // The track 2 text is hex-encoded byte by byte. For service code "101", the 24 characters
        // "6222000011112222=2512101" become 48 hex digits after the prefix.
        return "D100D218" + Funs.bytesToHexString(("6222000011112222=2512" + serviceCode).getBytes());
    }

    @Test
    public void startKernelStartsTheContactlessKernelWithTheTransaction() {
        start("amount", "12.34", "cashbackAmount", "1.00", "currencyCode", "840", "transactionType", "20",
                "checkCardTimeout", "60", "checkCardMode", CheckCardMode.SWIPE_OR_TAP, "supportDRL", true,
                "enableBeeper", true, "enableTapSwipeCollision", false, "enableRefundCVM", true);
        // The string amounts become minor units (12.34 to 1234, 1.00 to 100), and currency "840"
        // becomes 0x0840. Transaction type "20" becomes 0x20, and the timeout 60 is passed
        // through.
        assertArrayEquals(new long[]{0x20, 0x0840, 1234, 100, 0, 1, 60, 6, 2}, ShadowPayPassApiJni.kernel.started);
        HashMap<String, Integer> switches = new HashMap<>();
        switches.put("EnableBeeper", 1);
        switches.put("IsI9100Mode", 0);
        switches.put("EnableRefundCVMForVisa", 1);
        assertEquals(switches, ShadowPayPassApiJni.switches);
    }

    /**
     * Each tip id maps to a check-card result. Swipe data carries card number and entry mode only
     * when it parses, and the fallback switch changes what id 15 and a service-code-201 stripe
     * produce.
     */
    @Test
    public void cardDetectionTipsReachTheListener() throws Exception {
        start("amount", "1.00", "FallbackSwitch", "1");
        tip(16, "");
        expect("onReturnCheckCardResult", CheckCardResult.TAP_CARD_DETECTED, map("POSEntryMode", "07"));
        int[] ids = {13, 14, 17, 18};
        CheckCardResult[] results = {CheckCardResult.TIMEOUT, CheckCardResult.CANCEL, CheckCardResult.MULT_CARD,
                CheckCardResult.NO_CARD};
        for (int i = 0; i < ids.length; i++) {
            tip(ids[i], "");
            expect("onReturnCheckCardResult", results[i], map());
        }
        tip(6, "CARD READ OK");
        expect("onNFCrequestTipsConfirm", NfcTipMessageID.CARD_READ_OK, "CARD READ OK");

        // Data too short to hold track 2 gives BAD_SWIPE with an empty map.
        tip(12, "D100");
        expect("onReturnCheckCardResult", CheckCardResult.BAD_SWIPE, map());
        // The card number is the track 2 text before '=', and a swipe reports entry mode "02".
        tip(12, stripe("101"));
        expect("onReturnCheckCardResult", CheckCardResult.MSR,
                map("StripInfo", stripe("101"), "CardNo", "6222000011112222", "POSEntryMode", "02"));
        // The same stripe with service code 201 is answered with USE_ICC_CARD instead of MSR.
        tip(12, stripe("201"));
        expect("onReturnCheckCardResult", CheckCardResult.USE_ICC_CARD, map("POSEntryMode", "02"));
        tip(15, "");
        // With FallbackSwitch "1", id 15 yields NEED_FALLBACK with entry mode "80".
        expect("onReturnCheckCardResult", CheckCardResult.NEED_FALLBACK,
                map("POSEntryMode", "80", "FallbackType", "NOT_ICC"));
        // After that fallback, the service-code-201 stripe is accepted as MSR and carries "80"
        // rather than "02".
        tip(12, stripe("201"));
        expect("onReturnCheckCardResult", CheckCardResult.MSR,
                map("StripInfo", stripe("201"), "CardNo", "6222000011112222", "POSEntryMode", "80"));
        trans.remove("FallbackSwitch");
        // Without the switch, the same id gives NOT_ICC.
        tip(15, "");
        expect("onReturnCheckCardResult", CheckCardResult.NOT_ICC, map("POSEntryMode", "80", "FallbackType", "NOT_ICC"));

        tip(11, "");
        expect("onReturnCheckCardResult", CheckCardResult.INSERTED_CARD, map("POSEntryMode", "05"));
        // Drains intermediate events until the contact flow's final result.
        while (!next()[0].equals("onReturnTransactionResult")) {
            // the contact flow runs on its own thread until it reports its result
        }
        assertEquals(0, EmvApi.g_CardInterfaceType);

        // A separate instance built with 1 gets its own listener and trans, then is started
        // directly, without EmvNfcKernelApi.
        PayPassApi nfc = new PayPassApi(1);
        nfc.SetListener(listener);
        nfc.setTransParams(trans);
        nfc.startNfcKernel(trans);
        tip(11, "");
        expect("onReturnCheckCardResult", CheckCardResult.INSERTED_CARD, map("POSEntryMode", "05"));
        while (!next()[0].equals("onReturnTransactionResult")) {
            // the language-only form hands the card to a contact kernel of its own
        }
    }

    /**
     * EMVDATA lists 9F02, 9F26 and then 82, although they were stored as 9F02, 82, 9F26. The order
     * therefore comes from the API, not from the kernel's tag map.
     */
    @Test
    public void onlineRequestSendsCardDataThenAsksOnlineAndTheResultGoesToTheKernel() throws Exception {
        start("amount", "12.34");
        ShadowPayPassApiJni.kernel.tags.put(0x9F02, hex("000000001234"));
        ShadowPayPassApiJni.kernel.tags.put(0x82, hex("1980"));
        ShadowPayPassApiJni.kernel.tags.put(0x9F26, hex("0102030405060708"));
        ShadowPayPassApiJni.track = hex("A1B2C3D4");
        ShadowPayPassApiJni.ksn = hex("FFFF9876543210E00001");
        ShadowPayPassApiJni.cardType = 2;
        ShadowPayPassApiJni.mstripFlag = 1;
        PayPassApiJni.callBackOnRequestOnline();
        expect("onReturnNfcCardData", map("EMVDATA", "9F0206000000001234" + "9F26080102030405060708" + "82021980",
                "KSN", "FFFF9876543210E00001", "TRACKDATA", "A1B2C3D4"));
        expect("onNFCrequestOnline");
        // The device type and mstrip flag read back are the values the kernel exposed before the
        // online request.
        assertEquals(2, api.getDeviceType());
        assertEquals(1, api.getMstripFlag());

        // The kernel receives "1" for approval, then "00", then the response hex unchanged. This
        // happens on another thread, hence the await.
        assertTrue(api.sendOnlineProcessResult(true, "8A023030910401020304"));
        await(() -> ShadowPayPassApiJni.kernel.onlineResp != null);
        assertArrayEquals(new String[]{"1", "00", "8A023030910401020304"}, ShadowPayPassApiJni.kernel.onlineResp);
        PayPassApiJni.callBackOnTransResult(1);
        expect("onNFCTransResult", NfcTransResult.ONLINE_APPROVAL);
    }

    @Test
    public void pinRequestIsAnsweredByEnterBypassOrCancel() throws Exception {
        start("amount", "12.34");
        ShadowPayPassApiJni.kernel.tags.put(0x9F02, hex("000000001234"));
        // The amount bytes reach the listener as a String, together with both ints.
        PayPassApiJni.callBackRequestImportPin(1, 0, "12.34".getBytes());
        expect("onNFCrequestImportPin", 1, 0, "12.34");
        api.sendPinEntry();
        assertEquals("303030303030", ShadowPayPassApiJni.kernel.pin);
        // Bypassing the PIN continues the transaction to card data and an online request.
        api.bypassPinEntry();
        assertEquals("onReturnNfcCardData", next()[0]);
        expect("onNFCrequestOnline");
        api.cancelPinEntry();
        expect("onNFCTransResult", NfcTransResult.TERMINATE);
    }

    /**
     * Array index = status code; index 0 is unused. Statuses 10 and 11 both map to
     * DECLINE_OFFLINE.
     */
    @Test
    public void eachTransactionStatusGivesItsResult() throws Exception {
        start("amount", "12.34");
        ShadowPayPassApiJni.kernel.tags.put(0x9F02, hex("000000001234"));
        NfcTransResult[] results = {null, NfcTransResult.ONLINE_APPROVAL, NfcTransResult.DECLINE_ONLINE,
                NfcTransResult.TERMINATE, NfcTransResult.OFFLINE_APPROVAL, NfcTransResult.OTHER_INTERFACES,
                NfcTransResult.RETRY, NfcTransResult.CARD_REMOVED, NfcTransResult.ISSUER_SCRIPT_UPDATE_SUCCESSFUL,
                NfcTransResult.ISSUER_SCRIPT_UPDATE_FAILED, NfcTransResult.DECLINE_OFFLINE, NfcTransResult.DECLINE_OFFLINE};
        for (int status = 1; status < results.length; status++) {
            PayPassApiJni.callBackOnTransResult(status);
            // Offline approval (status 4) sends card data first. Since no KSN or track was set,
            // they default to twenty zeros and "".
            if (status == 4) {
                expect("onReturnNfcCardData", map("EMVDATA", "9F0206000000001234", "KSN", "00000000000000000000",
                        "TRACKDATA", ""));
            }
            expect("onNFCTransResult", results[status]);
        }
    }

    @Test
    public void errorsAndTheNoAidFallback() throws Exception {
        start("amount", "12.34", "FallbackSwitch", "1");
        PayPassApiJni.callBackOnErrorInfor(2, "KERNEL ERR".getBytes());
        expect("onNFCErrorInfor", NfcErrMessageID.KERNEL_ERR, "KERNEL ERR");
        tip(16, "");
        // Discards the TAP_CARD_DETECTED event.
        next();
        // With the switch on, error 6 is reported as a fallback result, with no error event.
        PayPassApiJni.callBackOnErrorInfor(6, "NO AID".getBytes());
        expect("onReturnCheckCardResult", CheckCardResult.NEED_FALLBACK,
                map("POSEntryMode", "80", "FallbackType", "NOT_SUPPORT_AID"));

        trans.remove("FallbackSwitch");
        start();
        tip(16, "");
        next();
        // With the switch off, the same error produces an error event followed by TERMINATE.
        PayPassApiJni.callBackOnErrorInfor(6, "NO AID".getBytes());
        expect("onNFCErrorInfor", NfcErrMessageID.AID_PARAM_NOT_FIND, "NO AID");
        expect("onNFCTransResult", NfcTransResult.TERMINATE);
    }

    @Test
    public void error10HandsTheCardToTheMirKernel() throws Exception {
        start("amount", "12.34", "currencyCode", "643");
        // Error 10 starts the Mir kernel with the same currency and amount, and hands it the
        // callback payload unchanged as its PPSE data.
        PayPassApiJni.callBackOnErrorInfor(10, "6F0A840E325041592E5359532E4444463031".getBytes());
        await(() -> ShadowMirApiJni.kernel.started != null);
        assertArrayEquals(new long[]{0, 0x0643, 1234, 0, 0, 100, 100, 1, 2}, ShadowMirApiJni.kernel.started);
        assertEquals("6F0A840E325041592E5359532E4444463031", ShadowMirApiJni.ppse);

        ShadowMirApiJni.kernel.tags.put(0x9F02, hex("000000001234"));
        MirApiJni.callBackOnRequestOnline();
        expect("onReturnNfcCardData", map("EMVDATA", "9F0206000000001234", "KSN", "00000000000000000000",
                "TRACKDATA", ""));
        expect("onNFCrequestOnline");
        // Once handed over, the online result and abortKernel reach the Mir kernel and not the
        // PayPass kernel.
        api.sendOnlineProcessResult(true, "8A023030");
        await(() -> ShadowMirApiJni.kernel.onlineResp != null);
        assertArrayEquals(new String[]{"1", "00", "8A023030"}, ShadowMirApiJni.kernel.onlineResp);
        MirApiJni.callBackOnTransResult(1);
        expect("onNFCTransResult", NfcTransResult.ONLINE_APPROVAL);
        api.abortKernel();
        assertTrue(ShadowMirApiJni.kernel.aborted);
        assertFalse(ShadowPayPassApiJni.kernel.aborted);
    }

    @Test
    public void error9HandsTheTransactionTypeToTheQpbocFlow() throws Exception {
        start("amount", "12.34", "currencyCode", "156", "transactionType", "20");
        // Error 9 passes transaction type "20" to the contact kernel as the single byte 0x20 under
        // tag 0x9C, on another thread.
        PayPassApiJni.callBackOnErrorInfor(9, "6F0A840E325041592E5359532E4444463031".getBytes());
        await(() -> ShadowUROPElibJni.kernel.tags.containsKey(0x9C));
        assertArrayEquals(new byte[]{0x20}, ShadowUROPElibJni.kernel.tags.get(0x9C));
    }

    @Test
    public void abortKernelAbortsTheContactlessKernel() {
        start("amount", "12.34");
        api.abortKernel();
        assertTrue(ShadowPayPassApiJni.kernel.aborted);
        assertFalse(ShadowMirApiJni.kernel.aborted);
    }

    @Test
    public void kernelAskingTheAmountIsAnsweredWithSetAmountEx() throws Exception {
        // No amount is given, so the kernel asks for one with tip 19.
        start("transactionType", "20", "currencyCode", "840");
        tip(19, "");
        expect("onRequestSetAmount");
        // setAmountEx restarts the kernel with 500 and 100 minor units. With no checkCardTimeout
        // in the table, the slot that held 60 in the first test holds 30.
        assertTrue(api.setAmountEx("5.00", "1.00"));
        await(() -> ShadowPayPassApiJni.kernel.started[2] == 500);
        assertArrayEquals(new long[]{0x20, 0x0840, 500, 100, 0, 0, 30, 7, 2}, ShadowPayPassApiJni.kernel.started);
    }
}
