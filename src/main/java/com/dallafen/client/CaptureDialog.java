/*
 * Shows a full-screen camera scanning dialog and reports each barcode, or the user's exit, through
 * a DecodeCallback. The constructor copies settings from a Bundle, and onCreate builds the message
 * handler. Each onStart rebuilds the views, configures the decode engine and decoder library, then
 * posts a delayed decode message. When that message arrives, the handler attaches the camera
 * preview and starts decoding; receivedDecodedData stops scanning and posts the text back to the
 * handler, which calls the callback. dismiss detaches the preview, closes the camera and clears
 * the decoder and handler, so later decoder callbacks are dropped.
 */
package com.dallafen.client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyboardShortcutGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.selderix.file.logfile;
import com.selderix.sdk.scanner.utils.Constant;
import com.selderix.urovosdklibs.R;

import java.util.List;

/*****************************************************************************************
*
*  Usage
*
****************************************************************************************/

/* <Step 1>  Dialog declaration
 * CaptureDialog mDialog = new CaptureDialog(MainActivity.this, MainActivity.this, data);
 * mDialog.show();
  */


/* <Step 2> 
*
* Scanning parameters interpretation
* Bundle data = new Bundle();
*
* data.putInt("cameraId", 1); //  1―rear camera; 0―front camera
*
* data.putInt("scannerType",0);
* 
* data.putLong("timeOut", 3000);default 50s
*
* data.putString("title", "scan");    title of scanning screen
* data.putString("upPromptString", "Please align the code to be scanned with the red line");   upper prompt message
* data.putString("downPromptString", "Wait.."); lower prompt message
*
* String[] codeTypeList = {"Micro QR","USPS"};code types to disable
* data.putStringArray("codeType_disable",codeTypeList);
*/


/* <Step 3> 
*
* Scan Decoding Results Interpretation
*  public void onDecodeComplete(int error, Result obj) {
*/

public class CaptureDialog extends Dialog implements DecoderLibrary.DecoderLibraryCallBack
{

	/**
	 * Receives each scan outcome: error 0 with a Result built from the decoded text, -1 with null
	 * when no text came back, and -2001 with null when the exit button is pressed.
	 */
	public  interface DecodeCallback{
		void onDecodeComplete(int error, Result obj); 
	}
	
	private static final String TAG="SELDERIX_printLog===>CaptureDialog";
	/**
	 * Gates the license branch of the handler; onCreate resets it to true each time the dialog is
	 * created.
	 */
	private boolean hasLicense = true ;
	
	private Context mContext;
	private View mView;
	DecodeCallback mDecodeCallback;

	private Button exitScan;
	private Button switchScan;
	private CheckBox lightCheckBox;
	
	//camera-scanning
	private DecoderLibrary mDecodeLibrary;
	private LinearLayout captureView;
	private View cameraPreview;
	private ViewfinderView viewfinderView;
	/**
	 * Read from the bundle; the value 4 selects the longer 800 ms delay before the first decode
	 * message in setupView.
	 */
	private int scannerType = 0;
	private int cameraId = Constant.CameraID.BACK;
	private TextView titleTextView, upTextView, downTextView;
	private String  title, upString,downString;
	/**
	 * The constructor overwrites this with the bundle's "timeOut" value, or 50000 when the key is
	 * absent.
	 */
	private long timeOut=30000;
	/**
	 * Names switched off in the decode engine after every reported code type has been switched on;
	 * null leaves all types enabled.
	 */
	private String[] codeTypeList_disable ;
	
	public CaptureDialog(Context context, DecodeCallback callBack,Bundle bundle) 
	{
		super(context, R.style.captureDialogStyle);
		mContext = context;
		mDecodeCallback = callBack;
		
		// The bundle must be non-null, since each setting is read from it directly; missing string
		// keys leave title and prompts null.
		cameraId = bundle.getInt("cameraId", Constant.CameraID.BACK);
		scannerType = bundle.getInt("scannerType",0);
		title = bundle.getString("title");
		upString = bundle.getString("upPromptString");
		downString = bundle.getString("downPromptString");
		timeOut= bundle.getLong("timeOut", 50000);
		codeTypeList_disable = bundle.getStringArray("codeType_disable");
		logfile.printLog("cameraId="+cameraId+", scannerType="+scannerType+", title="+title+", upString="+upString+", downString="+downString+", timeOut="+timeOut);
	}
	
	@Override
    public void cancel() {
		logfile.printLog(TAG+"===cancel ");
    	
    	super.cancel();
    }
	
	@Override
	public void dismiss()
	{
		logfile.printLog(TAG+"===dismiss cameraId = " + cameraId);
		// Removes the preview from the layout before the camera is closed below; skipped when no
		// preview was ever attached.
		if(captureView!=null && cameraPreview != null){
			captureView.removeAllViews();
		}
		if(handler!=null){
			// Drops pending restart requests so none runs after the decoder reference is cleared.
			handler.removeMessages(R.id.restart_preview);
		}

		closeCamera();

		logfile.printLog(TAG+"===dismiss");
		// With these cleared, receivedDecodedData drops late results and the torch listener skips
		// its call; onStart builds a new handler if the dialog is shown again.
		cameraPreview = null;
		mDecodeLibrary = null;
		handler=null;
		
		super.dismiss();
	}
	
	/**
     * add a message handler
     */
    private static final int MSG_INNER_TIMEOUT = 0x01;
    private static final int DELAY_License      = 1000;
    private static final long BULK_MODE_SCAN_DELAY_MS = 100L;
    private CaptureDialogHandler handler;
    /**
     * Created with Handler's no-argument constructor, so it is bound to the looper of the thread
     * that runs onCreate, and the view changes below run there.
     */
    public final class CaptureDialogHandler extends Handler{
        @Override
        public void handleMessage(Message message) {

            // Re-shows the viewfinder and resumes decoding on the camera that is already
            // previewing.
            if (message.what== R.id.restart_preview) {
                viewfinderView.setVisibility(View.VISIBLE);
                if (null != mDecodeLibrary) {
                    mDecodeLibrary.startDecoding();
                }
            } else if (message.what == R.id.decode_succeeded) {
                viewfinderView.setVisibility(View.INVISIBLE);
            	if (mDecodeCallback != null) {            		
            		Bundle  bundle =  message.getData();
        		    String text = bundle.getString("data");
        		    
            	if (text != null) {
            		// Wraps the text in a ZXing Result with its default-charset bytes and no
            		// points or format; for example, text "ABC" gives raw bytes 65, 66, 67.
            		Result rawResult = new Result(text,text.getBytes(),null,null);
					mDecodeCallback.onDecodeComplete(0, rawResult);
				}else{
					mDecodeCallback.onDecodeComplete(-1, null);
					}
            	}
					

            }else if(message.what == DELAY_License)
            {
            	// Acts only after a failed license check: if the license file exists, it is pushed
            	// into the key store, and the write result becomes the new flag.
            	if( !hasLicense )
            	{
            		if( LicenseHelper.checkFileExists() )
            			hasLicense = LicenseHelper.updateLicenseToCAStrore();
            	}
            	
            	if( hasLicense ){
            	}
            	else{
            	}
        		
            }else if( message.what == R.id.quit ){
            	// Dialog.cancel ends in dismiss, so this path also closes the camera.
            	cancel();
            }else if(message.what == R.id.decode){
                // Second stage of start-up, posted by setupView: the torch toggle is shown only
                // for the back camera, the decoder's preview view is added to the layout, and
                // scanning begins.
                if(mDecodeLibrary!=null){
                    if(cameraId == Constant.CameraID.BACK){
                        lightCheckBox.setVisibility(View.VISIBLE);
                    }else{
                        lightCheckBox.setVisibility(View.GONE);
                    }
                    cameraPreview=mDecodeLibrary.getCameraPreview();
                    if (captureView!=null){
                        if(cameraPreview!=null){
                            captureView.addView(cameraPreview);
                        }
                    }


                    switchScan.setEnabled(true);
                    startScanning();
                }
            }else if(message.what == MSG_INNER_TIMEOUT){
            }
        }
    };


    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, @Nullable Menu menu, int deviceId) {

    }


    /**
     * Called when the pointer capture enabled state changes.
     */
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // Keeps the screen on for as long as the dialog window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		hasLicense = true ;


		// Created before onStart runs, so setupView finds a handler to post the delayed decode
		// message to.
		handler=new CaptureDialogHandler();
        logfile.printLog( TAG+"===onCreate" );
	}
	
	@Override
	protected void onStart()
	{
        logfile.printLog(TAG+"===onStart ");

		// dismiss clears the handler, so a dialog shown again makes a new one here.
		if (handler == null) {
			handler = new CaptureDialogHandler();
		}

		// Views and decoder setup are rebuilt on every start, so a dialog shown again gets fresh
		// ones.
		setupView();
		
		super.onStart();
	}

	private void setupView() {
		/*******************************************Capture View*************************************************************/

		LayoutInflater inflater = LayoutInflater.from(mContext);
		mView = inflater.inflate(R.layout.dialog_capture, null);   //设置扫描界面的布局
		setContentView(mView);

		captureView = (LinearLayout) findViewById(R.id.capture_preview_scan);
		viewfinderView = (ViewfinderView) mView.findViewById(R.id.viewfinder_view);
		lightCheckBox = (CheckBox) mView.findViewById(R.id.light);
		titleTextView =  (TextView) mView.findViewById(R.id.title_tv);
		upTextView =  (TextView) mView.findViewById(R.id.up_tv);
		downTextView =  (TextView) mView.findViewById(R.id.down_tv);
		titleTextView.setText(title);
		upTextView.setText(upString);
		downTextView.setText(downString);

		exitScan = (Button) mView.findViewById(R.id.scan_exit);//exit camera scan
		switchScan = (Button) mView.findViewById(R.id.scan_switch);
		exitScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only reports the exit to the caller; closing the dialog is left to the callback.
				mDecodeCallback.onDecodeComplete(-2001, null);                 //-2001: scan exited by the user
			}
		});
        if(cameraId == Constant.CameraID.FRONT) lightCheckBox.setVisibility(View.GONE);
		lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( mDecodeLibrary != null ){
					mDecodeLibrary.switchTorch(isChecked);
				}
			}
		});


		// The engine is initialised before setSymbologySettings asks it for its code-type list.
		DecodeEngine.init(mContext, "DECODE_ENGINE_LICENSE_KEY");
        setSymbologySettings();

		try {
			// If getting the shared decoder throws, the error is printed and mDecodeLibrary stays
			// unset, so the null checks below and in the handler skip camera work.
			mDecodeLibrary = DecoderLibrary.sharedObject(mContext);
			if( cameraId == Constant.CameraID.FRONT ){
				mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.FrontFacing);
			}else{
				mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.BackFacing);
			}			
		} catch (Exception e) { 
			e.printStackTrace();
		} 

		if (mDecodeLibrary != null) {
			mDecodeLibrary.setCallback(this);
		}
		
		if( !hasLicense ){
			if (cameraId == 1) {
			}
		}

        // A black viewfinder covers the area until startScanning makes it transparent once the
        // preview runs.
        viewfinderView.setVisibility(View.VISIBLE);
        viewfinderView.setBackgroundResource(R.color.black);
        
        if( handler!=null ){
        	// For the back camera, the torch is switched off and the camera closed first, so the
        	// delayed decode stage starts from a closed camera; for the front camera, only a
        	// pending timeout message is dropped.
        	if(cameraId == Constant.CameraID.BACK)
			{
				if (lightCheckBox.isChecked())
				{
					mDecodeLibrary.switchTorch(false);
					lightCheckBox.setChecked(false);
				}
				closeCamera();
			}else
			{
				handler.removeMessages(MSG_INNER_TIMEOUT);
			}
			// scannerType 4 waits 800 ms before the decode stage; any other type waits 100 ms.
			handler.sendEmptyMessageDelayed(R.id.decode, (scannerType == 4? 800 : BULK_MODE_SCAN_DELAY_MS));
        }
	}
	
	/**
	 * startScanning, stopScanning and closeCamera all synchronize on the dialog, so concurrent
	 * callers cannot interleave these start and stop sequences.
	 */
	synchronized void startScanning(){
		if (mDecodeLibrary != null) {
            viewfinderView.setVisibility(View.VISIBLE);
            viewfinderView.setBackgroundResource(R.color.transparent);
			mDecodeLibrary.startCameraPreview();

			mDecodeLibrary.startDecoding();
		}
	}
	
	synchronized void stopScanning(){
		if (mDecodeLibrary != null) {
			mDecodeLibrary.stopDecoding();
			mDecodeLibrary.stopCameraPreview();
		}
	}

	/**
	 * Stops decoding, then the preview, before releasing the camera, and does nothing when the
	 * decoder is null, as it is after dismiss.
	 */
	public synchronized void closeCamera() {
		if (mDecodeLibrary != null) {
			mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
			mDecodeLibrary.closeCamera();
		}
	}


	@Override
	public void receivedDecodedData(SymbologyData barcodeData) {
		int length;
		logfile.printLog(TAG+"===receivedDecodedData");
		stopScanning();
		if (handler != null) {
			byte[] byteBarcodeData  = barcodeData.getBytes();				
			if (byteBarcodeData != null) {
				length = barcodeData.getByteCount();				
				int[] unsignedBytes = new int[byteBarcodeData.length];
				for(int j=0;j<byteBarcodeData.length;j++) 
				{ 
					// Masks each signed byte into 0..255 before the text conversion; for example,
					// byte -56 (0xC8) becomes 200.
					unsignedBytes[j] =byteBarcodeData[j]&0xFF; 
				} 
				String result = ChineseHandle.chineseBarcode(unsignedBytes);
				
				// Posting to the handler moves delivery of the result onto the handler's thread.
				Message message = Message.obtain(handler, R.id.decode_succeeded);
				Bundle bundle = new Bundle();
				bundle.putString("data", result);
				bundle.putInt("length", length);
				message.setData(bundle);
				message.sendToTarget();
				
			}
		}
	}
	
	
	private void setSymbologySettings(){
    	
		
    	// Every code type the engine reports is switched on (1) first, so each setup starts from
    	// all types enabled before the disable list is applied.
    	SymbologySettingItem[] symItem = DecodeEngine.GetCodeTypeList();
    	if( symItem == null )	return;
		for( int i=0; i<symItem.length; i++ ){
			if( symItem[i] != null ){
				String symName = symItem[i].getName();

				DecodeEngine.setCodeTypeOnAndOff(symName, 1);
				
			}
		}
		
        logfile.printLog(TAG+"===codeTypeList_disable");
  
        // Listed names are switched off (0) after the enable pass, so a listed type ends up off
        // even though the loop above turned it on; names go to the engine exactly as given.
        if(codeTypeList_disable!=null && codeTypeList_disable.length>=0)
        {
            for(int i=0; i<codeTypeList_disable.length; i++)
            {
                String symName = codeTypeList_disable[i];
                logfile.printLog(TAG+"===codeTypeList_disable: "+symName);
                DecodeEngine.setCodeTypeOnAndOff(symName, 0);
		    }   
        }         
    }

}
