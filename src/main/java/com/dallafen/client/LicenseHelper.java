/*
 * Keeps a decode-engine license in two places, a file on external storage and a record in the
 * KeyMaster key store, and copies it between them. The record is a 0x02 byte, a two-byte
 * big-endian length, the license bytes and a 0x03 byte, stored at BLOCK_OFFSET. Every reader
 * checks the length range and both marker bytes before using the payload. syncLicenseStrore
 * rewrites the record only when it differs from the file, updateLicenseToCAStrore rewrites it
 * unconditionally, and updateLicensFromCAStrore restores the file from the record. Each key-store
 * access is bracketed by KeyMaster.init and KeyMaster.release.
 */
package com.dallafen.client;

import android.content.Context;
import android.device.KeyMaster;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseHelper 
{
	private static final String TAG = "UPOSLicenseHelper";

	/**
	 * Both paths are resolved once, when the class loads, from the external storage directory
	 * reported at that moment.
	 */
	static String filePath = String.format("%s/decodeEngine/lic.data", Environment.getExternalStorageDirectory());
	static String dirFilePath = String.format("%s/decodeEngine/", Environment.getExternalStorageDirectory());
	 /************************************************************************
    * *
    * Function:         isNetworkAvailable
    * *
    * Description:      Check whether network is connected
    * *
    * Parameter:        Context mContext
    * *
    * Return:           true if there is an active network
    * *
    ************************************************************************/
   public static boolean isNetworkAvailable(Context mContext) {
		  
		   ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				              .getSystemService(Context.CONNECTIVITY_SERVICE);
				
		   // Returns true whenever the system reports an active network, without checking whether
		   // it is connected; the context must be non-null.
		   NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		   if (activeNetworkInfo != null) {
			   return true;
		   } else {
			   return false;
		   }
	   }
   
	//Check the existence of File.   
    public static boolean  checkFileExists ()
    {
    	boolean result = false;
    	 File file = new File( filePath );
              
         result = file.exists();
         Log.d(TAG, "checkFileExists=" + result);
         return result;
    }

    
    /**
     * 2040 << 9 = 2040 * 512 = 1044480, the offset used by every KeyMaster read and write in this
     * class.
     */
    static final int BLOCK_OFFSET =  (2040<<9);

        
  public static void  syncLicenseStrore()
  {    	
	  	byte [] inFileData = new byte[4096];
	  	int fileLicLength = 0;
	       try {
	             FileInputStream fileInStream = new FileInputStream(filePath);
	             // A single read of at most 4096 bytes; an empty file returns -1, which the check
	             // below skips, and a longer file is cut to what this call returns.
	             fileLicLength = fileInStream.read(inFileData, 0, 4096);
	             fileInStream.close();
	             
	             Log.d(TAG, "License length="+fileLicLength);
	           
	             if( fileLicLength>0 )
	             {
	            	 byte [] flashKEYData = null;
	            	 byte keyData[] = new byte[4096];

	             	int ret = KeyMaster.init();
	             	ret = KeyMaster.readKey(BLOCK_OFFSET, keyData);
	             	ret = KeyMaster.release();

	            	 // The length is the big-endian pair at indices 1 and 2; for example, bytes
	            	 // 0x01 and 0x2C give 256 + 44 = 300, so the payload is keyData[3..302] and
	            	 // the end marker is read from index 303.
	            	 int bitlength =(keyData[1]&0xff)*256 + (keyData[2]&0xff); 
	            	 Log.d(TAG, "Licens bitlength="+bitlength); 
	            	 if( bitlength<4096 && bitlength>0 ) //Break this condition if nothing is loaded
	            	 {
	            		 int STX = keyData[0] ;
	            		 int ETX = keyData[3+bitlength];
	            		 if( STX == 0x02 && ETX == 0x03 ) 
	            		 {
	            			 flashKEYData =  new  byte  [bitlength];
	            			 System.arraycopy(keyData, 3, flashKEYData, 0, bitlength);
	            			
	            			 String newLicese = new String(inFileData, 0, fileLicLength); //两个数据进行比较是否更新了license
		                		 String StoreLicese = new String(flashKEYData, 0, bitlength); 
		                		 // Both sides are decoded with the platform charset; matching text
		                		 // keeps flashKEYData set and skips the rewrite, while any
		                		 // difference clears it.
		                		 if( !newLicese.equals(StoreLicese))
		                		 {
		                			 Log.d(TAG,"Licens up");
		                			 flashKEYData =  null;
		                		 }	                		
	            		 }
	            		 Log.d(TAG, "Licens STX="+STX+" ETX = "+ETX); 
	            	 }
		         
	            	 if( flashKEYData == null  )  //Need to reload the License	            
	            	 {
	            		 // Builds the record: for a 300-byte file, caKEY has 304 bytes, with [1] =
	            		 // 0x01, [2] = 0x2C, the license at 3..302 and 0x03 at 303.
	            		 byte []caKEY =  new  byte  [fileLicLength + 4];
	            		 caKEY[0] = 0x02; 
	            		 caKEY[1] = (byte)(fileLicLength>>8);
	            		 caKEY[2] = (byte)(fileLicLength&0xff);
	            		 System.arraycopy(inFileData, 0, caKEY, 3, fileLicLength);
	            		 caKEY[3+fileLicLength] = 0x03;
	            		 
	                	 ret = KeyMaster.init();
	                	 ret = KeyMaster.writeKey( BLOCK_OFFSET, caKEY, caKEY.length);		                	
	                	
	                	 ret = KeyMaster.release();
	            	 }
	             } 
	        }
	       catch (Exception e) {
	    	   // A missing license file or any key-store error is logged, and the method returns
	    	   // without writing.
	    	   e.printStackTrace();
	    	   Log.e(TAG, e.getLocalizedMessage());
	       } 
  }
  
  public static boolean  updateLicenseToCAStrore()
  {
	  boolean updateOK = false;
      int ret = -1;    	
  		byte [] inFileData = new byte[4096];
  		int fileLicLength = 0;
     try {
           FileInputStream fileInStream = new FileInputStream(filePath);
           fileLicLength = fileInStream.read(inFileData, 0, 4096);               
           Log.d(TAG, "License length="+fileLicLength);
           if( fileLicLength>0 )
           {
        	  //Loading File will update the caStore data forcibly        	  
        	  byte [] caKEY =  new  byte  [fileLicLength + 4];
     
     		  caKEY[0] = 0x02; 
     		  caKEY[1] = (byte)(fileLicLength>>8);
     		  caKEY[2] = (byte)(fileLicLength&0xff);
     		  System.arraycopy(inFileData, 0, caKEY, 3, fileLicLength);
     		  caKEY[3+fileLicLength] = 0x03;
     		  
          	  ret = KeyMaster.init();
          	  // Success is a writeKey return of 0; any other code yields false, while release
          	  // still runs afterwards.
          	  ret = KeyMaster.writeKey( BLOCK_OFFSET, caKEY, caKEY.length);
         	 
              if( ret == 0 )
              {
              	updateOK = true;         	
              }
              else
            	updateOK = false;                         
          	  ret = KeyMaster.release();
           }
           fileInStream.close();
	     
      }
    catch (Exception e) {
 	   e.printStackTrace();
 	   Log.e(TAG, e.getLocalizedMessage());
 	   // A missing file or any other exception makes the method report false.
 	   updateOK = false;
    } 
      return updateOK;
  }


	public static boolean  updateLicensFromCAStrore()
	{
		int ret = -1;
		boolean updateOK = false;

		byte flashKEYData[] = new byte[4096];
		ret = KeyMaster.init();
		ret = KeyMaster.readKey(BLOCK_OFFSET, flashKEYData);
		ret = KeyMaster.release();

		int bitlength =(flashKEYData[1]&0xff)*256 + (flashKEYData[2]&0xff);
		Log.d(TAG, "Licens bitlength="+bitlength);
		// Only a record with length 1..4095 and both markers is copied to the file; otherwise the
		// file is left as it is and false is returned.
		if( bitlength<4096 && bitlength>0 ) //Break this condition if nothing is loaded
		{
			int STX = flashKEYData[0] ;
			int ETX = flashKEYData[3+bitlength];
			if( STX == 0x02 && ETX == 0x03 )
			{
				byte flashKey[] =  new byte[bitlength];
				System.arraycopy(flashKEYData, 3, flashKey, 0, bitlength);

				// The result is writeFile's, so a write error on external storage turns a valid
				// record into false.
				updateOK = writeFile(flashKey);
				return updateOK;
			}
			Log.d(TAG, "Licens STX="+STX+" ETX = "+ETX);
		}

		return updateOK;
	}

	private static boolean writeFile(byte[] data)
	{
		boolean result = true;
		BufferedOutputStream bos  = null ;
		FileOutputStream   fos   = null ;
		File file = null ;
		try{


			File  fileDir =  new  File (dirFilePath);
			// The results of mkdirs and createNewFile are not checked; an existing file is
			// truncated by the FileOutputStream opened next.
			fileDir.mkdirs();
			file =  new  File (filePath);
			file.createNewFile();
			// write file
			fos = new   FileOutputStream(file);
			bos = new  BufferedOutputStream(fos);
			bos.write(data);
			bos.flush();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result =   false ;
		}
		finally  {
			// bos is closed before fos; closing the buffered stream flushes it and also closes
			// fos, so the second close finds it already closed.
			if  (bos !=  null ){
				try {
					bos.close();
				} catch  (IOException e) {
					e.printStackTrace();
				}
			}
			if  (fos !=  null ){
				try {
					fos.close();
				} catch  (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return  result;
	}

}
