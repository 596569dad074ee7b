package com.selderix.i9000s.api.emv;

/**
 * One AID loaded into a contactless kernel, as getNfcAIDDetail reads it back (hex text). kernelId
 * is the DF02 the AID was loaded with; Mir AIDs carry none.
 */
public class ContactlessAidData {
    public String aid;
    public String kernelId;
}
