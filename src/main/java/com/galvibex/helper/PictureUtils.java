/*
 * Shrinks an image file on disk below a byte limit by decoding it at growing sample sizes (1, 2,
 * 4, 8) and re-encoding it as JPEG at falling quality into the app cache directory. It can also
 * turn the EXIF rotation into real pixel rotation. reducePicture reads the source's EXIF first and
 * returns the first written file that fits the limit, or null when every step fails. setExifData
 * then copies a fixed list of EXIF tags from the source onto that result.
 */
package com.galvibex.helper;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.galvibex.UberSocialApplication;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtils {

	/**
	 * EXIF tags that setExifData copies to the reduced file; orientation is among them but is
	 * skipped unless keepOrientation is set.
	 */
	private static final String[] mKeptData = { 
		ExifInterface.TAG_ORIENTATION,
		ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_MAKE,
		ExifInterface.TAG_MODEL,
		ExifInterface.TAG_FLASH,
		ExifInterface.TAG_WHITE_BALANCE,
		ExifInterface.TAG_ISO,
		ExifInterface.TAG_EXPOSURE_TIME,
		ExifInterface.TAG_APERTURE,
		ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_GPS_ALTITUDE,
		ExifInterface.TAG_GPS_ALTITUDE_REF,
		ExifInterface.TAG_GPS_LATITUDE,
		ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_GPS_PROCESSING_METHOD,
		ExifInterface.TAG_GPS_TIMESTAMP };
	
	private static final String TAG = "PictureUtils";

	/**
	 * Returns fileToReduce itself when it is missing or needs no work, a new cache file on
	 * success, or null. Output names join prefix, sample and quality, e.g. prefix "img" at sample
	 * 2 and quality 86 gives "img-2_86.jpg".
	 */
	public static File reducePicture(final File fileToReduce, final long maxFileSizeBytes,final String outputPrefix, boolean keepOrientation) 
	{
		if(!fileToReduce.exists()){
			UCLogger.e(TAG, fileToReduce.getAbsolutePath()+" doesn't exist!");
			return fileToReduce;
		}
		
		ExifInterface exifData 	= getExifData(fileToReduce);
		String tmpOrientationAsString = (exifData==null)?null:exifData.getAttribute(ExifInterface.TAG_ORIENTATION);
		// Missing EXIF or an empty tag yields 0, which like 1 (normal) needs no rotation.
		int orientation 		= TextUtils.isEmpty(tmpOrientationAsString)? 0 : Integer.parseInt(tmpOrientationAsString);
		
		// Both must hold: the file fits and rotation is either unwanted or not needed. A small but
		// rotated photo is still re-encoded so its pixels can be turned.
		if(fileToReduce.length()<= maxFileSizeBytes &&
				(keepOrientation || orientation==0 || orientation==1)){
			UCLogger.d(TAG, fileToReduce.getAbsolutePath()+" is small enough "+maxFileSizeBytes+" vs "+fileToReduce.length());
			return fileToReduce;
		}
		
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		Bitmap bitmap 	= null;
		// Doubled after each failed pass, so sides shrink by 1, 2, 4 and then 8.
		options.inSampleSize = 1;    // we have to use powers of 2
		options.inInputShareable = true;
		options.inPurgeable = true;
		
		// Each pass decodes the whole file again; an OutOfMemoryError while decoding or encoding
		// just moves on to the next sample size.
		while (options.inSampleSize<=8 ) {
			
			try {
				bitmap = BitmapFactory.decodeFile(fileToReduce.getAbsolutePath(), options);
				if(bitmap!=null){
					FileOutputStream outStream 	= null;
					File outputFile 			= null;
					File reducedFile 			= null;
					int quality 				= 90;
					 
					try{
						// Quality steps down by 4 through 90, 86, 82 and 78. If even 78 is too
						// big, reducedFile stays null and the next sample size is tried.
						while (quality>=78) {
							outputFile = new File(getCacheTempDir(),outputPrefix+"-"+options.inSampleSize+"_"+quality+".jpg");
							
							if(outputFile!=null && outputFile.exists()){
								outputFile.delete();
							}
							
							outStream = new FileOutputStream(outputFile,false); // we override any existing file
							bitmap.compress(CompressFormat.JPEG, quality, outStream);
							outStream.close();
							UCLogger.d(TAG, " output picture: "+outputFile.getAbsolutePath() + " quality:"+quality+ " size:"+outputFile.length()+ " sample:"+options.inSampleSize);
							
							// Equality counts as too big, so a kept file is strictly smaller than
							// maxFileSizeBytes.
							if(outputFile.length()>=maxFileSizeBytes){
								outputFile.delete(); // too big -> delete it and retry
								quality-=4;
							}else{
								// keep the result: it is no longer deleted when a later step fails
								reducedFile = outputFile;
								outputFile = null;
								UCLogger.d(TAG, "reducePicture done using quality:"+quality+ " sample:"+options.inSampleSize);
								break;
							}
						}
						
						if(reducedFile != null){
							
							// Rotation happens only after the size was met. The rotated image is
							// written into the same file at the same quality, and its new size is
							// not checked against the limit again.
							if(!keepOrientation && orientation != 0 && orientation != 1){
								
								// check if rotation support is required; orientation now holds the rotation in degrees
								switch (orientation) {
									case ExifInterface.ORIENTATION_ROTATE_90 : 
		                    			orientation = 90; 
		                    			break;
		                    			
			                    	case ExifInterface.ORIENTATION_ROTATE_180 : 
			                    		orientation = 180; 
			                    		break;
			                    		
			                    	case ExifInterface.ORIENTATION_ROTATE_270 : 
			                    		orientation = 270; 
			                    		break;
			                    		
			                    	default : 
			                    		UCLogger.i(TAG, "rotation "+tmpOrientationAsString+" is not supported in:"+fileToReduce);
			                    		orientation = 0;// no rotation
			                    		break;
								}
			                   
			                   if(orientation != 0 ){
			                	   
		                		   UCLogger.d(TAG, "we need to adjust the rotation of "+orientation+" in:"+fileToReduce);
		                		   
		                		   Matrix transformationMatrix = new Matrix();
		                   		   transformationMatrix.postRotate(orientation);
		                   		   
		                   		   // A 90 or 270 degree turn swaps width and height; the source
		                   		   // bitmap is recycled right away so both are not held together.
		                   		   Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transformationMatrix, true);
		                		   bitmap.recycle();
		                		   bitmap = null;
		                		   
		                		   reducedFile.delete();
		                		   outStream = new FileOutputStream(reducedFile,false); // we override any existing file
		                		   rotatedBitmap.compress(CompressFormat.JPEG, quality, outStream);
		                		   outStream.close();
		                		   rotatedBitmap.recycle();
		                		   
			                   } // if rotation supported          	
			                   
							} // if rotation support is requested
							
							// the output file is the modified file, we can update Exif data and return it
							setExifData(reducedFile, exifData, keepOrientation);
							
							if(bitmap!=null){
								bitmap.recycle();
								bitmap=null;
							}
							
							options.inSampleSize = options.inSampleSize <<1;// increase sample
							return reducedFile;
						}
													
					}catch(FileNotFoundException fnfex) {
						UCLogger.e(TAG, "reduce file error", fnfex);
						
					}catch(IOException ioe){
						UCLogger.e(TAG, "reduce file i/o error",ioe);
						
					}catch(OutOfMemoryError ofx){
						UCLogger.d(TAG, "failed to encode "+fileToReduce+" with sampleSize:"+options.inSampleSize);
						
					}finally{
                       	// Closes any open stream and deletes an output not handed to reducedFile.
                       	// After a success outputFile is null, so the returned file survives.
                       	if (outStream != null)
                       		try {
                       			outStream.close();
                       		} catch (IOException e) {
								// ignored
                       		}
                       		
                       	if(outputFile !=null)
                       		outputFile.delete();
                       		
                       	if(bitmap!=null){
                       		bitmap.recycle();
                       		bitmap=null;
                       	}
					}
				}else{
					UCLogger.e(TAG,"Bitmap resize loading failed, source exists:"+fileToReduce.exists());
				}
				
			}catch(OutOfMemoryError ofx){
				UCLogger.d(TAG, "failed to decode "+fileToReduce+" with sampleSize:"+options.inSampleSize);
				
			}finally{
				// Frees a bitmap left over when decoding succeeded but the inner block threw
				// before it could recycle it.
				if(bitmap!=null){
					bitmap.recycle();
					bitmap=null;
				}
			}
			
			options.inSampleSize = options.inSampleSize <<1; // increase sample size 1,2,4 etc
		}
		
		UCLogger.d(TAG, "reducePicture failed sample:"+options.inSampleSize);
		return null;
	} // reducePicture
	
	/**
	 * transfer a subset of the exif data from sourceExif to targetFile
	 * @param targetFile - the file receiving the exif data
	 * @param sourceExif - the exif data to copy from, may be null
	 * @param keepOrientation - whether the Orientation is copied too
	 */
	private static void setExifData(File targetFile, ExifInterface sourceExif, boolean keepOrientation){
		// Without source EXIF the target keeps whatever EXIF the encoder wrote.
		if (sourceExif != null) {
			try
			{
				ExifInterface destExif = new ExifInterface(targetFile.getAbsolutePath());
				boolean hasData = false;
				for(String currentKeptData : mKeptData){
					String temp = sourceExif.getAttribute(currentKeptData);
					if(temp !=null){
						if(ExifInterface.TAG_ORIENTATION.equals(currentKeptData) && !keepOrientation){
							UCLogger.d(TAG,"skip orientation:"+temp+" in:"+targetFile);
							
						}else{
							destExif.setAttribute(currentKeptData, temp);
						}
						// Set for any tag found in the source, even a skipped orientation, so the
						// Software tag and save can happen with only that tag present.
						hasData = true;
					}
				}
				
				if(hasData){
					// Written only when some kept tag was found; saveAttributes then rewrites the
					// target file's EXIF.
					destExif.setAttribute("Software", "Plume");
					destExif.saveAttributes();
					UCLogger.d(TAG, " copied ExifData:"+destExif+" in:"+targetFile);
				}
				
			} catch (IOException ioe) {
				// An EXIF failure is only logged; the reduced file is still returned by
				// reducePicture.
				UCLogger.i(TAG, "failed to copy ExifData in "+targetFile);
			}
		}
	}
	
	private PictureUtils() {
	}
	
	private static File getCacheTempDir() {
		// All outputs share the app cache directory, so a later call with the same prefix, sample
		// and quality replaces an earlier file.
		return UberSocialApplication.getApp().getCacheDir();
	}
	
	/**
	 * Returns null instead of throwing when EXIF can't be read. reducePicture then treats the
	 * orientation as 0 and copies no tags.
	 */
	private static ExifInterface getExifData(File file) {
		try {
			return new ExifInterface(file.getAbsolutePath());
		} catch (IOException ex) {
			return null;
		}
	}
}
