package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.device.MagManager;
import android.device.SEManager;
import android.os.Build;

import com.selderix.i9000s.api.emv.ContantPara.CheckCardMode;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.shadows.ShadowPayPassApiJni;
import com.selderix.shadows.ShadowUROPElibJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EmvApiTest {
    private final EmvNfcKernelApi api = EmvNfcKernelApi.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Consumer<Object[]>> answers = new HashMap<>();
    private volatile CountDownLatch done = new CountDownLatch(1);
    private volatile Thread last;

    /** An app's listener: records each callback as "name arg" and answers it from answers. */
    private final EmvListener listener = (EmvListener) Proxy.newProxyInstance(EmvListener.class.getClassLoader(),
            new Class<?>[]{EmvListener.class}, (p, m, a) -> {
                events.add(m.getName() + (a == null ? "" : " " + a[0]));
                if (answers.containsKey(m.getName())) {
                    answers.get(m.getName()).accept(a);
                }
                if (m.getName().equals("onReturnTransactionResult") || m.getName().equals("onReturnCheckCardResult")) {
                    last = Thread.currentThread();
                    done.countDown();
                }
                return null;
            });

    @Before
    public void setUp() {
        ShadowUROPElibJni.reset();
        ShadowPayPassApiJni.reset();
        MagManager.swipe = null;
        SEManager.keys.clear();
        EmvApi.g_CardInterfaceType = 0;
        api.setListener(listener);
    }

    /** Starts the kernel, lets it report an inserted chip card, and waits for the transaction's end. */
    private List<String> insert(String... extra) throws Exception {
        Hashtable<String, Object> p = new Hashtable<>();
        p.put("amount", "12.34");
        p.put("currencyCode", "840");
        p.put("transactionType", "00");
        for (int i = 0; i < extra.length; i += 2) {
            p.put(extra[i], extra[i + 1].equals("true") ? (Object) true : extra[i + 1]);
        }
        api.startKernel(p);
        events.clear();
        done = new CountDownLatch(2);
        PayPassApiJni.callBackRequestTipsConfirm(11, new byte[0]);
        assertTrue(events.toString(), done.await(5, TimeUnit.SECONDS));
        last.join(5000);
        return events;
    }

    private List<String> called(String callback) {
        return events.stream().filter(e -> e.startsWith(callback + " ")).map(e -> e.substring(callback.length() + 1))
                .collect(Collectors.toList());
    }

    private List<String> results() {
        return called("onReturnTransactionResult");
    }

    private void answer(String callback, Runnable r) {
        answers.put(callback, a -> r.run());
    }

    @Test
    public void twoAppsOnlinePinGoOnlineAndApproved() throws Exception {
        ShadowUROPElibJni.apps.addAll(Arrays.asList("VISA CREDIT", "VISA DEBIT"));
        ShadowUROPElibJni.codes.put("CVMStart", 0x32);
        ShadowUROPElibJni.codes.put("ProcRiskActAnalyse", 223);
        answer("onRequestSelectApplication", () -> api.selectApplication(1));
        answer("onRequestConfirmCardno", () -> api.sendConfirmCardnoResult(true));
        answer("onRequestPinEntry", () -> api.sendPinEntry());
        answer("onRequestFinalConfirm", () -> api.sendFinalConfirmResult(true));
        answer("onRequestOnlineProcess", () -> api.sendOnlineProcessResult(true, "8A023030"));
        List<String> ev = insert();

        assertTrue(ev.contains("onRequestSelectApplication [VISA CREDIT, VISA DEBIT]"));
        assertEquals(1, ShadowUROPElibJni.selectedApp);
        List<String> online = called("onRequestOnlineProcess");
        assertEquals(1, online.size());
        assertTrue(online.get(0), online.get(0).contains("9F0206000000001234"));
        assertEquals(Arrays.asList("ONLINE_APPROVAL"), results());
        assertEquals("3030", api.getValByTag(0x8A));
        assertEquals(0, api.getDeviceType() + api.getMstripFlag());
        assertTrue(api.GetField55ForSAMA().contains("5F2A020840"));

        ShadowUROPElibJni.codes.put("CheckPinCnt", 3);
        assertEquals(2, api.getOfflinePinTryTimes());
        assertFalse(api.getIssuerScriptResult());
        ShadowUROPElibJni.kernel.tags.put(0xDF31, new byte[]{0x20, 0, 0, 0, 0});
        assertTrue(api.getIssuerScriptResult());
        assertEquals("onReturnIssuerScriptResult SUCCESS", ev.get(ev.size() - 1));
        events.clear();
        answers.clear();
        api.ProcOnlinePinAgain();
        assertEquals(Arrays.asList("onRequestPinEntry KEYPAD"), events);
    }

    @Test
    public void amountAfterReadRecordOfflinePinAndOfflineApproval() throws Exception {
        ShadowUROPElibJni.apps.add("VISA");
        ShadowUROPElibJni.codes.put("CVMStart", 0x33);
        ShadowUROPElibJni.codes.put("ProcRiskActAnalyse", 203);
        answer("onRequestSetAmount", () -> api.setAmountEx("5.00", "0"));
        answer("onRequestConfirmCardno", () -> api.sendConfirmCardnoResult(true));
        answer("onRequestOfflinePINVerify", () -> api.sendOfflinePINVerifyResult(0));
        answer("onRequestFinalConfirm", () -> api.sendFinalConfirmResult(true));
        List<String> ev = insert("isEnterAmtAfterReadRecord", "true");
        assertEquals(0, ShadowUROPElibJni.selectedApp);
        assertTrue(ev.toString(), ev.get(ev.size() - 2).matches("onReturnBatchData .*9F0206000000000500.*"));
        assertEquals(Arrays.asList("OFFLINE_APPROVAL"), results());
    }

    @Test
    public void cancelsRemovalAndDeclinesEndWithOneResult() throws Exception {
        ShadowUROPElibJni.apps.addAll(Arrays.asList("A", "B"));
        answer("onRequestSelectApplication", () -> api.cancelSelectApplication());
        insert();
        assertEquals(Arrays.asList("CANCELED"), results());

        answer("onRequestSelectApplication", () -> api.selectApplication(5));
        insert();
        assertEquals(Arrays.asList("SELECT_APP_FAIL"), results());

        ShadowUROPElibJni.codes.put("GetManyApps", -201);
        insert();
        assertEquals(Arrays.asList("ICC_CARD_REMOVED"), results());
        ShadowUROPElibJni.codes.clear();

        ShadowUROPElibJni.codes.put("CVMStart", 0x32);
        ShadowUROPElibJni.codes.put("ProcRiskActAnalyse", 223);
        answer("onRequestSelectApplication", () -> api.selectApplication(0));
        answer("onRequestConfirmCardno", () -> api.sendConfirmCardnoResult(true));
        answer("onRequestPinEntry", () -> api.cancelPinEntry());
        insert();
        assertEquals(Arrays.asList("CANCELED"), results());

        answer("onRequestPinEntry", () -> api.bypassPinEntry());
        answer("onRequestFinalConfirm", () -> api.sendFinalConfirmResult(true));
        answer("onRequestOnlineProcess", () -> api.sendOnlineProcessResult(false, "8A023035"));
        insert();
        assertEquals(Arrays.asList("ONLINE_DECLINED"), results());
    }

    @Test
    public void padPinBypassOnlyWhenSupported() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        EmvApi emv = new EmvApi(listener);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        emv.emv_setContext(Robolectric.buildActivity(Activity.class).get());
        ShadowUROPElibJni.apps.add("VISA");
        answers.put("onRequestConfirmCardno", a -> emv.sendConfirmCardnoResult(true));
        for (int cvm : new int[]{0x33, 0x34}) {
            ShadowUROPElibJni.codes.put("CVMStart", cvm);
            for (String support : new String[]{"0", "1"}) {
                Hashtable<String, Object> p = new Hashtable<>(Collections.singletonMap("supportBypass", support));
                boolean bypass = support.equals("1");
                emv.g_PinEntryPro = null;
                emv.startEmv(p);
                SEManager.pedInputListener.onChanged(0, 0, new byte[0]);
                assertEquals(cvm + " " + support, bypass, emv.g_PinEntryPro == ContantPara.PinEntryResult.BYPASS);
                events.clear();
                emv.g_PinEntryPro = null;
                emv.startEmv(p);
                SEManager.pedInputListener.onChanged(1, 0, null);
                assertEquals(bypass, emv.g_PinEntryPro == ContantPara.PinEntryResult.BYPASS);
                assertEquals(bypass ? Collections.emptyList() : Arrays.asList("CANCELED_OR_TIMEOUT"), results());
            }
        }
    }

    @Test
    public void qpbocTapWithoutCvmLimitKeepsTheCardsCvm() {
        ShadowUROPElibJni.apps.add("UNIONPAY");
        ShadowUROPElibJni.kernel.tags.put(0x84, BytesUtil.hexString2Bytes("A000000333010101"));
        ShadowUROPElibJni.codes.put("QPbocFDDA", 45);
        new EmvApi(listener).startEmv(new Hashtable<>(Collections.singletonMap("", (Object) true)));
        assertEquals("NEED_SIGNATURE", called("onNFCrequestTipsConfirm").get(0));
        assertEquals(Arrays.asList("OFFLINE_APPROVAL"), called("onNFCTransResult"));
    }

    @Test
    public void cardOutChecks() throws Exception {
        assertTrue(api.CheckCardIsOut(1000));
        assertTrue(api.CheckCardIsOutDuringTrans(1000));
        ShadowUROPElibJni.codes.put("ICCCheck", 0);
        assertFalse(api.CheckCardIsOut(300));
        assertFalse(ShadowUROPElibJni.iccPowered);
        api.CloseCheckCardIsOutDuringTrans();
        new Thread(() -> {
            while (!api.CloseCheckCardIsOutDuringTrans()) {
                Thread.yield();
            }
        }).start();
        long t = System.currentTimeMillis();
        assertFalse(api.CheckCardIsOutDuringTrans(10000));
        assertTrue(System.currentTimeMillis() - t < 5000);
    }

    @Test
    public void calcMacEveryModeDependsOnTheData() {
        byte[] k1 = BytesUtil.hexString2Bytes("0123456789ABCDEF");
        byte[] k2 = BytesUtil.hexString2Bytes("FEDCBA9876543210");
        SEManager.keys.put("3/1", k1);
        SEManager.keys.put("3/2", k2);
        SEManager.keys.put("3/3", BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210"));
        for (int len : new int[]{8, 20}) {
            byte[] d1 = new byte[len];
            byte[] d2 = new byte[len];
            Arrays.fill(d1, (byte) 0x31);
            Arrays.fill(d2, (byte) 0x32);
            for (int mode = 0; mode <= 4; mode++) {
                byte[] m1 = new byte[8];
                byte[] m2 = new byte[8];
                assertEquals(0, api.calcMac(1, 2, len, d1, m1, mode));
                assertEquals(0, api.calcMac(1, 2, len, d2, m2, mode));
                String at = "mode " + mode + " len " + len;
                assertFalse(at, Arrays.equals(m1, m2));
                assertFalse(at, Arrays.equals(m1, Arrays.copyOf(d1, 8)));
            }
            byte[] mac = new byte[8];
            byte[] ref = new byte[8];
            api.calcMac(1, 2, len, d1, mac, 1);
            new SEManager().pciGetMac((byte) 1, len, d1, ref, (byte) 0);
            assertArrayEquals(ref, mac);
            api.calcMac(1, 2, len, d1, mac, 2);
            new SEManager().pciGetMac((byte) 3, len, d1, ref, (byte) 1);
            assertArrayEquals(ref, mac);
        }
        assertEquals(-2, api.calcMac(1, 2, 8, new byte[8], new byte[8], 5));
    }

    @Test
    public void dukptHelpersLoadAndEncrypt() {
        EmvApi emv = new EmvApi(listener);
        byte[] ksn = BytesUtil.hexString2Bytes("FFFF9876543210E00000");
        assertEquals(0, emv.DukptInitial(5, BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210"), 16, ksn, 10, null, 0));
        assertEquals(0, emv.DukptInitial(6, null, 0, ksn, 10, BytesUtil.hexString2Bytes("6AC292FAA1315B4D858AB3A3D7D5933A"), 16));
        byte[] data = "4012345678909".getBytes();
        byte[][] out = new byte[3][16];
        byte[] ksnOut = new byte[10];
        int[] len = new int[1];
        assertEquals(0, emv.DukptEcryptData(0, 5, data, data.length, out[0], len, ksnOut));
        assertEquals("FFFF9876543210E00001", BytesUtil.bytes2HexString(ksnOut));
        assertEquals(16, len[0]);
        assertEquals(0, emv.DukptEcryptData(0, 6, data, data.length, out[1], len, ksnOut));
        assertArrayEquals(out[0], out[1]);
        assertEquals(0, emv.DukptEcryptData(0, 5, data, data.length, out[2], len, ksnOut));
        assertEquals("FFFF9876543210E00002", BytesUtil.bytes2HexString(ksnOut));
        assertFalse(Arrays.equals(out[0], out[2]));
        assertFalse(Arrays.equals(Arrays.copyOf(data, 16), out[0]));
    }

    @Test
    public void jioField55EncryptsTheTrack() {
        ShadowUROPElibJni.kernel.tags.put(0x57, BytesUtil.hexString2Bytes("4761739001010010D22122011143804400000F"));
        assertTrue(api.getField55ForJIO(7).isEmpty());
        PinPadProviderImpl.getInstance().downloadKeyDukpt(8, new byte[16], 16, new byte[10], 10, new byte[16], 16);
        Hashtable<String, String> jio = api.getField55ForJIO(8);
        assertTrue(jio.containsKey("TRACKDATA"));
        assertNotEquals("4761739001010010D22122011143804400000F", jio.get("TRACKDATA"));
    }

    private static byte[] swipe(String track2) {
        byte[] t = track2.getBytes();
        byte[] r = new byte[t.length + 6];
        r[3] = (byte) t.length;
        System.arraycopy(t, 0, r, 4, t.length);
        return r;
    }

    private List<String> checkCard(CheckCardMode mode, Object... extra) {
        Hashtable<String, Object> p = new Hashtable<>();
        p.put("checkCardMode", mode);
        for (int i = 0; i < extra.length; i += 2) {
            p.put((String) extra[i], extra[i + 1]);
        }
        events.clear();
        done = new CountDownLatch(1);
        new EmvApi(listener).checkCard(p);
        return new ArrayList<>(events);
    }

    @Test
    public void checkCardSwipeInsertTapAndFallback() {
        MagManager.swipe = swipe("4761739001010010=22121011143804400000");
        assertEquals("[onReturnCheckCardResult MSR]", checkCard(CheckCardMode.SWIPE).toString());
        answers.put("onReturnCheckCardResult", a -> events.add(String.valueOf(a[1])));
        MagManager.swipe = swipe("4761739001010010=22121011143804400000");
        assertTrue(checkCard(CheckCardMode.SWIPE).get(1).contains("CardNo=4761739001010010"));
        answers.clear();

        MagManager.swipe = swipe("4761739001010010=22122011143804400000");
        assertEquals("[onReturnCheckCardResult USE_ICC_CARD]", checkCard(CheckCardMode.SWIPE, "supportYSL", true).toString());
        MagManager.swipe = swipe("4761739001010010=22122011143804400000");
        answers.put("onReturnCheckCardResult", a -> MagManager.swipe = swipe("4761739001010010"));
        assertEquals("[onReturnCheckCardResult USE_ICC_CARD, onReturnCheckCardResult BAD_SWIPE]",
                checkCard(CheckCardMode.SWIPE).toString());
        answers.clear();
        MagManager.swipe = null;

        ShadowUROPElibJni.codes.put("ICCCheck", 0);
        ShadowUROPElibJni.atr = BytesUtil.hexString2Bytes("3B021450");
        assertEquals("[onReturnCheckCardResult INSERTED_CARD]", checkCard(CheckCardMode.INSERT).toString());
        ShadowUROPElibJni.atr = BytesUtil.hexString2Bytes("3B0214");
        answers.put("onReturnCheckCardResult", a -> {
            ShadowUROPElibJni.codes.remove("ICCCheck");
            MagManager.swipe = swipe("4761739001010010=22122011143804400000");
        });
        assertEquals("[onReturnCheckCardResult NEED_FALLBACK, onReturnCheckCardResult MSR]",
                checkCard(CheckCardMode.SWIPE_OR_INSERT).toString());
        answers.clear();

        ShadowUROPElibJni.codes.put("PIccCheck", 0);
        assertEquals("[onReturnCheckCardResult TAP_CARD_DETECTED]", checkCard(CheckCardMode.TAP).toString());
        ShadowUROPElibJni.codes.put("PIccCheck", -2);
        assertEquals("[onReturnCheckCardResult MULT_CARD]", checkCard(CheckCardMode.TAP).toString());
    }

    @Test
    public void cancelCheckCardEndsTheWait() throws Exception {
        EmvApi emv = new EmvApi(listener);
        new Thread(() -> emv.checkCard(new Hashtable<>(Collections.singletonMap("checkCardMode",
                (Object) CheckCardMode.SWIPE)))).start();
        while (!EmvApi.isRuningCheckCard) {
            Thread.yield();
        }
        emv.cancelCheckCard();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("onReturnCheckCardResult CANCEL"), events);
    }

    @Test
    public void apduPassThroughTerminalSettingAndAmount() {
        EmvApi emv = new EmvApi(listener);
        Hashtable<String, Object> apdu = new Hashtable<>();
        apdu.put("", "00A404000E315041592E5359532E444446303100");
        apdu.put("apduLength", "40");
        ShadowUROPElibJni.apduResponse = BytesUtil.hexString2Bytes("6F0A8408A0000000031010109000");
        assertNull(emv.sendApdu(apdu));
        emv.powerOnIcc(new Hashtable<>());
        Hashtable<String, Object> resp = emv.sendApdu(apdu);
        assertEquals("00A404000E315041592E5359532E444446303100", BytesUtil.bytes2HexString(ShadowUROPElibJni.apduSent));
        assertEquals("6F0A8408A0000000031010109000", resp.get(""));
        assertEquals(14, resp.get("apduLength"));
        emv.powerOffIcc();
        assertNull(emv.sendApdu(apdu));

        assertTrue(emv.updateTerminalSetting("9F1A0208409C0100"));
        assertEquals("0840", emv.readTerminalSetting("9F1A"));
        assertEquals("00", emv.readTerminalSetting("9C"));

        assertTrue(emv.setAmount("1.00", "0.50", "156", "20"));
        assertEquals(100 + 50 + 0x20, emv.TransAmount + emv.backamt + emv.T9C);
        assertEquals("0156", api.getValByTag(0x5F2A));
    }
}
