package com.selderix.i9000s.api.emv;

/**
 * A CA public key for the contactless kernel, held as hex strings. formTLVFormat() serializes it
 * into one flat hex TLV: 9F06 RID, DF33 index, DF34 modulus, DF35 exponent.
 */
public class CapkData {
    private String strRid_9F06 = null;
    private String strIndex_DF33 = null;
    private String strMode_DF34 = null;
    private String strExp_DF35 = null;

    public CapkData() {
    }

    public void setStrRid_9F06(String strRid_9F06) {
        this.strRid_9F06 = strRid_9F06;
    }

    public void setStrIndex_DF33(String strIndex_DF33) {
        this.strIndex_DF33 = strIndex_DF33;
    }

    /**
     * The modulus.
     */
    public void setStrMode_DF34(String strMode_DF34) {
        this.strMode_DF34 = strMode_DF34;
    }

    public void setStrExp_DF35(String strExp_DF35) {
        this.strExp_DF35 = strExp_DF35;
    }

    public String formTLVFormat() {
        return Funs.TLV_Form("9F06", strRid_9F06) + Funs.TLV_Form("DF33", strIndex_DF33)
                + Funs.TLV_Form("DF34", strMode_DF34) + Funs.TLV_Form("DF35", strExp_DF35);
    }
}
