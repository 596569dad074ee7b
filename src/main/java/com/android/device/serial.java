/*
 * Exposes a native UART library to Java, loaded once by the static block when the class is first
 * used. The instance methods forward their arguments unchanged to the matching static native
 * method and return its int result as is. A caller opens a port to get an int handle, passes that
 * handle to read, write, flush and isEmpty, and finally to close.
 */
package com.android.device;

public class serial {

	public static final String TAG = "Sirius_serial";
	static {
		// Loading in the static initializer means a missing native library fails the first use of
		// the class, not a later call.
		System.loadLibrary("ICBC_UART");        
	}	

	public native static int icbc_uartopen(String PortID, int BaudRate, int flow_ctrl, int databit, int stopbit, int parity);
	
	public native static  int   icbc_uartclose(int handle);   
	
	public native static int  icbc_uartflush_io(int handle);

	public native static int icbc_uartread(int  handle, byte []data_buffer, int ipdata_length, int timeout_sec);
	
	public native static int icbc_uartwrite(int  handle, byte []data_buffer, int data_length);

    public native static int icbc_uartisempty(int  handle,int input);

    public native static int uart_test();
	
	public serial() {
		
	}

	public int open(String PortName, int nBaudrate, int flow_ctrl, int databits,
			int stopbits, int parity) {
		return icbc_uartopen(PortName, nBaudrate, flow_ctrl, databits, stopbits, parity);
	}

	public int close(int fd) {
		return icbc_uartclose(fd);
	}
	public int read(int fd, byte[] byDataBuffer, int iExpectedDataLength,
			int iTimeout_S) {
		return icbc_uartread(fd, byDataBuffer, iExpectedDataLength,
			 iTimeout_S);
	}
	
	public int write(int fd, byte[] byDataBuffer, int iDataLength) {
		return icbc_uartwrite(fd, byDataBuffer, iDataLength);
	}

	public int flush(int fd) {
	    return icbc_uartflush_io(fd);
	}

    public int isEmpty(int fd, int input) {
        return icbc_uartisempty(fd, input);
    }
}
