package com.selderix.i9000s.api.emv;

/**
 * A CA public key as hex text: given to EmvNfcKernelApi.updateCAPK, and read back from the kernels
 * by getCAPKDetail.
 */
public class CAPK {
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
}
