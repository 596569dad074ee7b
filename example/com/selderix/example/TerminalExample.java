package com.selderix.example;

import android.device.IccManager;
import android.device.MagManager;
import android.device.SEManager;
import android.os.Bundle;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.Operation;
import com.selderix.i9000s.api.emv.EmvNfcKernelApi;
import com.selderix.sdk.beeper.BeeperImpl;
import com.selderix.sdk.insertcard.InsertCardHandlerImpl;
import com.selderix.sdk.magcard.MagCardReaderImpl;
import com.selderix.sdk.magcard.listener.MagCardListener;
import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run under Robolectric: it takes the library's classes as an app would, and gives
 * the terminal's stand-ins what a person at the terminal would give (a swipe, a contact card, keys).
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

    @Test
    public void run() throws Exception {
        // A beep.
        BeeperImpl.getInstance().startBeep(1, 200);
        print("beeper (count, 0xFF, ms)", SEManager.beeper[0] + ", " + SEManager.beeper[1] + ", " + SEManager.beeper[2]);

        // A swipe: track 2 of a card passes the reader.
        final BlockingQueue<Object> swiped = new LinkedBlockingQueue<>();
        MagCardReaderImpl.getInstance().searchCard(30, new MagCardListener() {
            public void onSuccess(Bundle cardInfo) {
                swiped.add(cardInfo);
            }

            public void onError(int code, String msg) {
                swiped.add("error " + code);
            }

            public void onTimeout() {
                swiped.add("timeout");
            }
        });
        String track2 = "6222000011112222=25121010000";
        byte[] record = new byte[5 + track2.length()];
        record[3] = (byte) track2.length();
        System.arraycopy(track2.getBytes(), 0, record, 4, track2.length());
        MagManager.swipe = record;
        Object card = swiped.poll(5, TimeUnit.SECONDS);
        MagCardReaderImpl.getInstance().stopSearch();
        if (card instanceof Bundle) {
            print("swiped PAN", ((Bundle) card).getString("PAN"));
            print("swiped expiry (YYMM)", ((Bundle) card).getString("EXPIRED_DATE"));
        } else {
            print("swipe", String.valueOf(card));
        }

        // A contact card in the IC slot answers a SELECT.
        IccManager.atr[0] = BytesUtil.hexString2Bytes("3B6500002063CBA000");
        IccManager.answers.get(0).put("00A404000E315041592E5359532E444446303100", BytesUtil.hexString2Bytes("6A82"));
        InsertCardHandlerImpl icc = InsertCardHandlerImpl.getInstance();
        print("IC card ATR length", String.valueOf(icc.powerUp((byte) 0, new byte[64])));
        print("IC card answer to SELECT PSE",
                Funs.bytesToHexString(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00A404000E315041592E5359532E444446303100"))));
        icc.powerDown((byte) 0);

        // Keys: a main key, then a MAC key sent encrypted under it, each with its check value.
        PinPadProviderImpl pinPad = PinPadProviderImpl.getInstance();
        pinPad.loadMainKey(1, BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210"), BytesUtil.hexString2Bytes("08D7B4FB"));
        pinPad.loadWorkKey(1, 1, 2, BytesUtil.hexString2Bytes("4230EF1CB268495597F4494DD23D8A72"), BytesUtil.hexString2Bytes("EB7A8DF9"));
        print("MAC of \"PAY 12.34 TO SHOP 1\" (mode 1)", Funs.bytesToHexString(pinPad.calcMAC(2, "PAY 12.34 TO SHOP 1".getBytes(), 1)));

        // The EMV front: one contact AID loaded, then the AID list read back.
        EmvNfcKernelApi emv = EmvNfcKernelApi.getInstance();
        Hashtable<String, String> aid = new Hashtable<>();
        aid.put("CardType", "IcCard");
        aid.put("", "A0000000031010");
        aid.put("appVersion", "008C");
        aid.put("contactTACDefault", "D84000A800");
        aid.put("contactTACDenial", "0010000000");
        aid.put("contactTACOnline", "D84004F800");
        aid.put("defaultDDOL", "9F3704");
        aid.put("terminalFloorLimit", "00000000");
        print("EMV AID loaded", String.valueOf(emv.updateAID(Operation.ADD, aid)));
        print("EMV contact AID list", String.valueOf(emv.getAIDList(CardSlot.ICC)));
    }

    private static void print(String what, String value) {
        System.out.println(what + ": " + value);
    }
}
