package com.android.device;

public class serial {

	public static final String TAG = "Sirius_serial";
	static {
		// Runs when the class is first loaded. If the native library cannot be found, loading
		// fails with UnsatisfiedLinkError and none of these methods can be used.
		System.loadLibrary("ICBC_UART");        
	}	

	public native static int icbc_uartopen(String PortID, int BaudRate, int flow_ctrl, int databit, int stopbit, int parity);
	
	public native static  int   icbc_uartclose(int handle);   
	
	public native static int  icbc_uartflush_io(int handle);

	public native static int icbc_uartread(int  handle, byte []data_buffer, int ipdata_length, int timeout_msec);
	
	public native static int icbc_uartwrite(int  handle, byte []data_buffer, int data_length);

    public native static int icbc_uartisempty(int  handle,int tmo);

    public native static int uart_test();
	
	public serial() {
		
	}

	/**
	 * Returns the native result unchanged and unchecked. Later calls take this value as fd.
	 */
	public int open(String PortName, int nBaudrate, int flow_ctrl, int databits,
			int stopbits, int parity) {
		int comm_eff_fd = 0;

		comm_eff_fd = icbc_uartopen(PortName, nBaudrate, flow_ctrl, databits, stopbits, parity);
		return comm_eff_fd;
	}

	public int close(int fd) {
		int err_code = 0;	
		err_code = icbc_uartclose(fd);
		return err_code;
	}
	/**
	 * Returns the native read result unchanged.
	 */
	public int read(int fd, byte[] byDataBuffer, int iExpectedDataLength,
			int iTimeout_MS) {
		int i = 0;
		i = icbc_uartread(fd, byDataBuffer, iExpectedDataLength,
			 iTimeout_MS);
		return i;
	}
	
	public int write(int fd, byte[] byDataBuffer, int iDataLength) {
		int i = 0;
		i = icbc_uartwrite(fd, byDataBuffer, iDataLength);
		return i;
	}

	public int flush(int fd) {
	    int ret = 0;
	    ret = icbc_uartflush_io(fd);
	    return ret;
	}

    public int isEmpty(int fd, int input) {
        int ret = 0;
        ret = icbc_uartisempty(fd, input);
        return ret;
    }
}
