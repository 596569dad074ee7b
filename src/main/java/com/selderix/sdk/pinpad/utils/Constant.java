/*
 * Holds the named integer and string codes used by the pinpad layer: error results, device names,
 * key slot types, cipher modes, key algorithms and encrypt/decrypt direction. Ped tests
 * KeyAlgorithm.SM4 to choose between its SM4 and DES paths, and passes Algorithm values as the
 * mode argument of its device cipher calls.
 */
package com.selderix.sdk.pinpad.utils;

public interface Constant {

    interface ErrorCode{
        int ERROR_ABOLISH = 27;
        int ERROR_NO_SUCH_PINPAD = 32;
        int ERROR_INVALID_ARGUMENT = 33;
        int ERROR_TIME_OUT = 35;
        int ERROR_COMM_ERR = 36;
        int ERROR_UNSUPPORTED_FUNC = 37;
        int ERROR_NO_SUCH_KEY = 39;
        int ERROR_BAD_STATUS = 46;
        int ERROR_NO_SUCH_KAP = 50;
        int ERROR_KAP_ALREADY_EXIST = 51;
        int ERROR_WRONG_KAP_MODE = 64;

        int EXTEND_ERR_INPUT_TIMEOUT = 0xFF01;
        int EXTEND_ERR_INPUT_COMM_ERR = 0xFF02;
        int EXTEND_ERR_INPUT_UNKNOWN = 0xFF03;

    }
    interface DeviceName{

        String INNER = "IPP";
        String EXTERNAL = "COM_EPP";
    }
    interface KeyType{

        int MAIN_KEY = 0;
        int MAC_KEY = 1;
        int PIN_KEY = 2;
        int TD_KEY = 3;
        int ENCDEC_KEY = 4;

    }
    interface Algorithm{

        int ECB = 1;
        int CBC = 2;
        int SM4 = 3;
    }
    interface KeyAlgorithm{
        int DES = 0;
        int SM4 = 1;
    }

    interface DesMode{

        int ENC = 0;
        int DEC = 1;
    }
}
