/*
 * Groups the scanner SDK's shared constants as nested interfaces whose fields are implicitly
 * public static final: key strings for scan options, sequential error codes, camera indices and
 * symbology name strings.
 */
package com.selderix.sdk.scanner.utils;

public interface Constant {


    /**
     * Option key names; each value is the same text as its field name, so the key spelled in code
     * matches the stored string.
     */
    interface Scankey {
        String upPromptString = "upPromptString";
        String downPromptString = "downPromptString";
        String title = "title";
        String view_custom = "view_custom";
        String timeOut = "timeOut";
        String cameraId = "cameraId";
        String codeType_disable = "codeType_disable";
    }

    /***
     * 错误码
     */
    interface  ErrorCode{
        int ERROR_INIT_FAIL = 1; // "初始化失败"
        /**
         * Each code is the previous one plus one, giving 1 through 5 in order; inserting a code
         * mid-chain shifts every later value.
         */
        int ERROR_ALREADY_INIT = Constant.ErrorCode.ERROR_INIT_FAIL + 1; //"已经初始化"
        int ERROR_INIT_ENGINE = Constant.ErrorCode.ERROR_ALREADY_INIT + 1; // "初始化引擎失败"
        int ERROR_AUTH_LICENSE = Constant.ErrorCode.ERROR_INIT_ENGINE + 1; //"授权失败"
        int ERROR_OPEN_CAMERA = Constant.ErrorCode.ERROR_AUTH_LICENSE+1; //"打开camera 失败"
    }
    interface CameraID{
        int FRONT=0;
        /**
         * Derived from FRONT, so BACK is 1.
         */
        int BACK = FRONT+1;
    }
    /**
     * Symbology labels; several values differ from their field names, e.g. UPC_EAN_JAN is "UPC"
     * and HANXIN is "HAXIN", so matching must use the string value, not the name.
     */
    interface CodeType{
        /**
         * 1D Symbologies
         */
        String UPC_EAN_JAN = "UPC";
        String CODE39 = "C39";
        String CODE128 ="C128";
        String I25 ="I25";
        String CODE93 = "C93";
        String GS1_DATABAR = "GS1 DATABAR";

        // 1D Symbologies
        String MSI_PLESSEY = "MSI";
        String CODEBLOCK_F = "CODEBLOCK F";

        /**
         * 2D Symbologies
         */
        String PDF417 = "PDF417";
        String MICRO_PDF = "MICROPDF";
        String MAXI_CODE = "MAXICODE";
        String QR_CODE = "QR CODE";
        String DATA_MATRIX = "DATA MATRIX";
        String AZTEC = "AZTEC";
        String HANXIN = "HAXIN";


        //other Symbologies
        String MATRIX2OF5 = "MATRIX 25";
        String TRIOPTIC = "TRIOPTIC";
        String STRT25 = "STRAIGHT 25";
        String TELEPEN = "TELEPEN";
        String CODE_11 = "C11";
    }
}
