/*
 * Runs a long-exposure camera screen as an Android View. It takes camera preview frames, passes
 * them to native code through a ring of frame slots, and draws stacked widget screens on top. The
 * run loop ticks about every 15 ms. Each tick it animates, refreshes the displayed picture, starts
 * consumer threads once frames are queued, and ends timed or delayed shots. Touches and widget
 * commands go through onTouchInput and navigate, which switch screens with showScreen and move the
 * state field through preview, delay, recording, shot-finish, tuning and done. openCamera must set
 * the camera before initSession, which reads its parameters, builds the UI and sizes native
 * memory.
 */
package com.dalvatix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.braridor.ButtonPanel;
import com.braridor.CpuInfo;
import com.braridor.FileBrowser;
import com.braridor.FloatSlider;
import com.braridor.FpsCounter;
import com.braridor.ImageFilters;
import com.braridor.ImageWidget;
import com.braridor.LabeledButton;
import com.braridor.MemoryUtil;
import com.braridor.OnSelectListener;
import com.braridor.PathSelectListener;
import com.braridor.ProgressPanel;
import com.braridor.SliderListener;
import com.braridor.TargetBrackets;
import com.braridor.TextBitmapButton;
import com.braridor.TextLabel;
import com.braridor.WheelMenu;
import com.braridor.WidgetGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollationGameView extends View implements Camera.AutoFocusCallback, Camera.PreviewCallback, PathSelectListener, OnSelectListener, SliderListener, Runnable {

	static {
		// Runs once when the class is initialized, before any of the native methods below can be
		// called; if the library cannot be found, class loading fails with UnsatisfiedLinkError.
		System.loadLibrary("akingjni");
	}
	
	/**
	 * Saves fullBitmap at the preview's full resolution. savePicture returns either the written
	 * path or an error message, and both are stored in lastPicturePath. When it is a message,
	 * writeExifTags cannot open it, and its IOException is swallowed, so nothing else happens.
	 */
	private void saveCurrentPicture(){
		lastPicturePath = savePicture(fullBitmap);
		writeExifTags(lastPicturePath);
		showToast(lastPicturePath);		
	}
	
	/**
	 * Builds a downscaled copy of fullBitmap for saving. The width is fixed at 800 and the height
	 * keeps the preview's aspect ratio. Caption text is drawn at the top-left only when GetLock()
	 * does not return 1. A collection runs first because a new ARGB bitmap is allocated next.
	 */
	private void saveWatermarkedPicture(){
		System.gc();
		Paint p = new Paint();
		p.setAntiAlias(true);
		// For a 640x480 preview the height is 800*480/640 = 600, so the file is 800x600. Integer
		// division truncates odd ratios, so 800*1080/1920 gives 450 exactly, but 800*479/640 gives
		// 598.
		resultBitmap = Bitmap.createBitmap(800, 800*previewHeight/previewWidth, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(resultBitmap);
		Canvas largeCanvas = new Canvas(fullBitmap);
		c.drawBitmap(fullBitmap,
                new Rect(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight()),
                new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()),
                p);		
		p.setTextSize(12);
		p.setColor(0xFFFFFFFF);
		// The caption is drawn onto resultBitmap only, after the scaled copy, so it overlays the
		// image and fullBitmap stays unchanged.
		if(GetLock()!=1){
		  c.drawText("Powered by AAASDREAM", 0, 20, p);
		}
		lastPicturePath = savePicture(resultBitmap);
		writeExifTags(lastPicturePath);
		showToast(lastPicturePath);
	}	
	
    /**
     * Writes the bitmap only when saveFolder is writable. The file name comes from the current
     * time at one-second resolution, so two saves within the same second produce the same name.
     * The media-scanner broadcast is sent whether or not saveBitmap succeeded, and any exception
     * from it is ignored. The return value is the full path on success or a human-readable error
     * text otherwise.
     */
    private String savePicture(Bitmap bmp){
        String toast;
        if (ImageFileUtils.canWriteToDir(saveFolder))
        {
            {
                Time now = new Time();
                now.setToNow();
                // Time counts months from 0, hence month+1. Fields are not zero-padded, so
                // single-digit values make shorter names.
                String picFileName = "Pic_" + String.valueOf(now.year) + "_" + String.valueOf(now.month+1) + "_" + String.valueOf(now.monthDay)
                        +"_"+String.valueOf(now.hour)+"_"+String.valueOf(now.minute)+"_"+String.valueOf(now.second)+".jpg";
                boolean ok = ImageFileUtils.saveBitmap(bmp, saveFolder, picFileName);
                // The path is built separately from the toast text so the scan intent gets the
                // file URI even when the save failed.
                String picturePath = saveFolder.toString() + "/" + picFileName;
                // let the media scanner pick up the new picture
                try {
                    activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(picturePath))));
                } catch (Exception e) {
                }
                if (ok)
                    toast = saveFolder.toString() + "/" + picFileName;
                else
                    toast ="Save Error.Please chang save folder or disk.";
            }
        }
        else{
            toast = "Disk Error!.Save fail.";
        }
        return  toast;
    }
	
	
	/**
	 * Parses the bytes as an X.509 certificate and returns the toString of its public key. A
	 * CertificateException is printed and yields null instead of propagating.
	 */
	private static String getPublicKeyString(byte[] bp)
	{
	  String publicKey;
	  try
	  {
	    publicKey = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bp))).getPublicKey().toString();
	  }
	  catch (CertificateException localCertificateException)
	  {
	    localCertificateException.printStackTrace();
	    publicKey = null;
	  }
	  return publicKey;
	}	
	
	/**
	 * Makes only the given screen visible among allScreens; if w is not in that array, every
	 * screen ends up hidden. It also sets rotationAngle to 40, which onDraw uses as a Y-axis tilt
	 * and the run loop decays toward 0. It sets each registered wheel menu's rotation to -150.
	 */
	private void showScreen(WidgetGroup w) {
		rotationAngle = 40;
		for (int i = 0; i < menuPanels.size(); i++) {
			menuPanels.get(i).rotation = -150;
		}
		for (int i = 0; i < allScreens.length; i++) {
			if (w == allScreens[i]) {
				allScreens[i].visible = true;
			} else {
				allScreens[i].visible = false;
			}
		}
	}

	/**
	 * Places buttons on a 4-column grid centred on the screen; index 5 is column 1, row 1. With
	 * buttonIconSize 128 and buttonHeight 90 on a 1280x720 screen, x = 640 - 256 + 128 = 512 and y
	 * = 360 - 180 + 90 = 270. Text size is five eighths of the button height.
	 */
	private void addMenuButton(WidgetGroup screen, int index, String command,
			String text, int buttonIconSize, int buttonHeight) {
		LabeledButton lb = new LabeledButton();
		int col = index % 4;
		int row = index / 4;
		lb.configure(text, buttonHeight * 5 / 8, command, screenWidth / 2 - 2
				* buttonIconSize + col * buttonIconSize, screenHeight / 2 - 2
				* buttonHeight + row * buttonHeight, buttonIconSize,
				buttonHeight, buttonBackBitmap);
		lb.listener = this;
		screen.children.add(lb);
	}
	
	/**
	 * Divides the memory budget by the bytes of one frame at 1.5 bytes per pixel. At 640x480 a
	 * frame is 460800 bytes, so a 200 MiB budget gives 209715200 / 460800 = 455 slots and a 32 MiB
	 * budget gives 72. The result is truncated toward zero.
	 */
	private int calcBufferCount(int pw,int ph){
		return (int) (freeMemory / (pw * ph * 3 / 2));
	}

	/**
	 * Scales the preview to fit inside a box that leaves 10 pixels of width and the bottom eighth
	 * of the screen plus 10 pixels free. The picture is centred horizontally and starts 5 pixels
	 * from the top. It also resets the source rectangles for halfBitmap and fullBitmap, which must
	 * already exist.
	 */
	private void layoutFullPreview(int pw, int ph) {
		sourceRect = new Rect(0, 0, halfBitmap.getWidth(),
				halfBitmap.getHeight());
		previewSourceRect = MemoryUtil.fitRect(halfBitmap.getWidth(),
				halfBitmap.getHeight(), screenWidth, screenHeight);
		fullRect.left = 0;
		fullRect.top = 0;
		fullRect.right = fullBitmap.getWidth();
		fullRect.bottom = fullBitmap.getHeight();

		int nw, nh, x, y;

		// Example on a 1280x720 screen with a 640x480 preview: lx = 1270/640 ≈ 1.98 and ly =
		// (630-10)/480 ≈ 1.29. The smaller factor ly wins, giving 826x620 at x = 640 - 413 = 227,
		// top 5, bottom 625. Both branches set y to 0, so the vertical position depends only on
		// the fixed 5-pixel margins.
		float lx = (float) (screenWidth - 10) / (float) pw;
		float ly = (float) (screenHeight * 7 / 8 - 10) / (float) ph;
		if (lx < ly) {
			nw = (int) (pw * lx);
			nh = (int) (ph * lx);
			x = screenWidth / 2 - nw / 2;
			y = 0;
		} else {
			nw = (int) (pw * ly);
			nh = (int) (ph * ly);
			x = screenWidth / 2 - nw / 2;
			y = 0;
		}
		previewRect.left = x;
		previewRect.right = x + nw;
		previewRect.top = 5;
		previewRect.bottom = y + nh + 5;
	}

	/**
	 * Fits the whole preview into the full screen using the smaller of the two scale factors and
	 * centres it along the other axis. It also refreshes the source rectangles for halfBitmap and
	 * fullBitmap, so both bitmaps must already be allocated.
	 */
	private void layoutHalfPreview(int pw, int ph) {
		sourceRect = new Rect(0, 0, halfBitmap.getWidth(),
				halfBitmap.getHeight());
		previewSourceRect = MemoryUtil.fitRect(halfBitmap.getWidth(),
				halfBitmap.getHeight(), screenWidth, screenHeight);
		fullRect.left = 0;
		fullRect.top = 0;
		fullRect.right = fullBitmap.getWidth();
		fullRect.bottom = fullBitmap.getHeight();

		int nw, nh, x, y;

		// Example on a 1280x720 screen with a 640x480 preview: lx = 2.0 and ly = 1.5, so the else
		// branch scales by 1.5 to 960x720 at x = 640 - 480 = 160, y = 0. A wider preview such as
		// 1280x480 gives lx = 1 < ly = 1.5, a 1280x480 picture centred at y = 360 - 240 = 120.
		float lx = (float) screenWidth / (float) pw;
		float ly = (float) screenHeight / (float) ph;
		if (lx < ly) {
			nw = (int) (pw * lx);
			nh = (int) (ph * lx);
			x = 0;
			y = screenHeight / 2 - nh / 2;
		} else {
			nw = (int) (pw * ly);
			nh = (int) (ph * ly);
			x = screenWidth / 2 - nw / 2;
			y = 0;
		}
		previewRect.left = x;
		previewRect.right = x + nw;
		previewRect.top = y;
		previewRect.bottom = y + nh;
	}
	
	/**
	 * Tags the saved JPEG with fixed make and model strings, the aperture and the measured
	 * exposure time. An IOException, for example from an error message passed as the path, is
	 * swallowed, so the file is left untouched.
	 */
	private void writeExifTags(String path){
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute("Make", "AAASDREAM");
			exif.setAttribute("Model", "Long Exposure Camera2");
			
			// This rewrites the field itself, so after the first save "f5.6" is stored as "5.6".
			// Later calls are unaffected because no "f" remains, but the button label keeps its
			// own copy from apertureLabels.
			apertureValue = apertureValue.replace("f", "");
			exif.setAttribute("FNumber", apertureValue);
			// exposureTime is the seconds string set by stopShooting, for example "12.345"; before
			// any shot it keeps the initial "0.0".
			exif.setAttribute("ExposureTime", exposureTime);
			exif.saveAttributes();
		} catch (IOException e) {
		}

		
	}
	
    /**
     * Chooses a DCIM subfolder when external storage is mounted, even read-only. Otherwise it uses
     * the system root directory, and if that is null it warns and falls back to "/". The
     * canWriteToExternalDir result is not used; writability is checked separately by callers
     * through canWriteToDir.
     */
    private String getSaveDirectory(){
    	String storageStatus = Environment.getExternalStorageState();
        boolean hasSD = Environment.MEDIA_MOUNTED.equals(storageStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageStatus);
        String saveDirectory = "/";
        if (hasSD)
        {
        	ImageFileUtils.canWriteToExternalDir("DCIM/LongExposureCamera");
        	saveDirectory = Environment.getExternalStorageDirectory() + "/DCIM/LongExposureCamera";
        }
        else if (Environment.getRootDirectory() != null)
        {
            saveDirectory = Environment.getRootDirectory().toString();
        }
        else{
        	 showToast("Not find Storage.");
        }
        return saveDirectory;
    }
	
	/**
	 * Resets everything a new shot needs: state back to preview, the double-mode stage back to the
	 * light-trace pass, and consumerStarted cleared so the run loop starts fresh consumer threads
	 * on the next recording. It also restores the full-screen layout and refreshes the folder
	 * thumbnail so a just-saved file can appear.
	 */
	private void returnToPreview(){
    	state = STATE_PREVIEW;
    	doubleStage = 0;
  		showScreen(mainScreen);
		layoutHalfPreview(previewWidth, previewHeight);
		consumerStarted = false;
		folderButton.renderBitmap();    						
	}	
	
	
	/**
	 * Begins recording. It labels the mode, moves the live camera view to a small corner thumbnail
	 * through the activity, blanks halfBitmap, resets the native ring, and switches to the capture
	 * screen. startTime is read by updateProgress, by the timed stop in run, and by stopShooting
	 * to compute the exposure duration.
	 */
	private void startShooting(){
		shootPending = false;
		
		if (shootMode == modeLightTrace){
			statusLabel.text = "Light Trace";
		}
		else if (shootMode == modeExposure){
			statusLabel.text = "Exposure";
		}
		else if (shootMode == modeDouble){
			statusLabel.text = "Light Trace";
		}
		
		int pw = previewWidth;
		int ph = previewHeight;
		// Sizes the thumbnail to a fifth of the screen along the tighter axis. On a 1280x720
		// screen with a 640x480 preview, scale = 256/640 = 0.4 and scale2 = 144/480 = 0.3. The
		// smaller 0.3 gives 192x144, placed at left 80, top 45. The size is stored in right and
		// bottom, and the offset in left and top.
		float scale = activity.screenWidth / 5.0f / (float) pw;
		float scale2 = activity.screenHeight / 5.0f / (float) ph;
		int right, bottom;
		if (scale < scale2) {
			right = (int) (pw * scale);
			bottom = (int) (ph * scale);
		} else {
			scale = scale2;
			right = (int) (pw * scale);
			bottom = (int) (ph * scale);
		}
		activity.previewRect.right = right;
		activity.previewRect.bottom = bottom;
		activity.previewRect.left = activity.screenWidth / 16;
		activity.previewRect.top =  activity.screenHeight / 16;		
		activity.runOnUiThread(new PreviewPositionTask(activity));
		
		// Clearing to opaque black keeps the previous result from showing until the run loop
		// copies the first new preview into halfBitmap.
		Canvas canvas = new Canvas(halfBitmap);
		canvas.drawColor(0xFF000000);
		// Both ring indices restart at 0 so equal indices mean an empty ring for the new shot.
		// This comes before the state change, so the run loop never starts consumers on the
		// previous shot's indices.
		SetFactoryIndex(0);
		SetConsumerIndex(0);
		consumerStarted = false;
		startTime = System.currentTimeMillis();
		state = STATE_RECORDING;
		progressLabel.text = "0";
		// The bar starts full with "N/N" because updateProgress reports free ring slots, and the
		// ring is empty at this point.
		progressBar.setProgress(1,String.valueOf(bufferCount) + "/" + String.valueOf(bufferCount));
		postInvalidate();
		showScreen(captureScreen);
	}
	
	/**
	 * Ends a recording. It is called from touch handling and from the run loop, so it is
	 * synchronized, and the early return makes a second call after the state change do nothing. It
	 * stops the consumers, merges the native result into a half-size preview, sizes the tuning
	 * layout, applies neutral color settings and enters the tuning state.
	 */
	private synchronized void stopShooting(){
		if (state != STATE_RECORDING) return;
		// The exposure time is elapsed wall-clock time in seconds, so 12345 ms becomes "12.345".
		// In bulb mode it covers the whole time until the stopping touch.
		long diff = System.currentTimeMillis() - startTime;
		exposureTime = String.valueOf(diff/1000.0f);
		// Consumer loops are told to stop before the state change and the joins. Each join waits
		// at most 3 seconds, so a stuck thread delays the UI by that much rather than forever.
		// Joining a thread that was never started, as consumerThread can be in exposure mode,
		// returns at once.
		consumerTask.running = false;
		for (int i = 0; i < workerTasks.length; i++){
			workerTasks[i].running = false;
		}
		state = STATE_SHOT_FINISH;
		try {
			consumerThread.join(3000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		if (captureThreads != null){
			for (int i = 0; i < captureThreads.length; i++) {
				try {
					captureThreads[i].join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The merge runs for plain light-trace and for double mode still in its first stage; in
		// double mode, the touch that moved to stage 1 already called it.
		if (shootMode == modeLightTrace){
			LightBufferToExpBuffer();
		}
		else if (shootMode == modeDouble){
			if (doubleStage == 0){
				LightBufferToExpBuffer();
			}
		}

		int pw = previewWidth;
		int ph = previewHeight;
		// Centres the live camera view full-screen again. For 1280x720 and 640x480, scale = 2 and
		// scale2 = 1.5, so 1.5 gives 960x720 with left = 640 - 480 = 160 and top = 0.
		float scale = (float) activity.screenWidth / (float) pw;
		float scale2 = (float) activity.screenHeight / (float) ph;
		int right, bottom;
		if (scale < scale2) {
			right = (int) (pw * scale);
			bottom = (int) (ph * scale);
		} else {
			scale = scale2;
			right = (int) (pw * scale);
			bottom = (int) (ph * scale);
		}
		activity.previewRect.right = right;
		activity.previewRect.bottom = bottom;
		activity.previewRect.left = activity.screenWidth / 2
				- right / 2;
		activity.previewRect.top = activity.screenHeight / 2
				- bottom / 2;
		activity.runOnUiThread(new OverlayPositionTask(activity));
		showScreen(tuningScreen);
		// These values match the defaults given to the ButtonPanel sliders in buildUi, so each
		// shot starts tuning from an unchanged image; saturation's neutral value is 1, not 0.
		exposureSlider.setValue(0);
		hueSlider.setValue(0);
		saturationSlider.setValue(1);
		brightnessSlider.setValue(0);
		// The tuning preview is a 400-pixel-wide bitmap with the preview's aspect ratio; 640x480
		// gives 400x300.
		resultBitmap = Bitmap.createBitmap(400, 400 * previewHeight
				/ previewWidth, Bitmap.Config.ARGB_8888);
		sourceRect = new Rect(0, 0, halfBitmap.getWidth(),
				halfBitmap.getHeight());
		previewSourceRect = MemoryUtil.fitRect(halfBitmap.getWidth(),
				halfBitmap.getHeight(), screenWidth, screenHeight);
		int pw2 = resultBitmap.getWidth();
		int ph2 = resultBitmap.getHeight();
		fullRect.left = 0;
		fullRect.top = 0;
		fullRect.right = resultBitmap.getWidth();
		fullRect.bottom = resultBitmap.getHeight();

		int nw, nh, x, y;

		// The preview box is two thirds of the screen on each axis, anchored 5 pixels from the
		// top-left. On 1280x720, lx = 853/400 ≈ 2.13 and ly = 480/300 = 1.6, so the box is 640x480
		// at (5, 5).
		float lx = (float) (screenWidth * 2 / 3) / (float) pw2;
		float ly = (float) (screenHeight * 2 / 3) / (float) ph2;
		if (lx < ly) {
			nw = (int) (pw2 * lx);
			nh = (int) (ph2 * lx);
		} else {
			nw = (int) (pw2 * ly);
			nh = (int) (ph2 * ly);
		}
		x = 5;
		y = 5;
		previewRect.left = x;
		previewRect.right = x + nw;
		previewRect.top = y;
		previewRect.bottom = y + nh;
		// Renders the native result into pixelBuffer at half resolution with the neutral exposure
		// factor, then copies it into halfBitmap. applyColorMatrix then fills resultBitmap from
		// it. state changes to tuning only afterwards, so onDraw's tuning branch first draws a
		// filled resultBitmap, not the blank one just allocated.
		ExpHelfToRGBMulitThreadAndTurn(pixelBuffer, 0, previewHeight,
				exposureSlider.value);
		halfBitmap.setPixels(pixelBuffer, 0, previewWidth / 2, 0, 0,
				previewWidth / 2, previewHeight / 2);
		applyColorMatrix();
		state = STATE_TUNING;
		System.gc();		
	}	
	
	/**
	 * Switches to the save screen, whose two save buttons show the output sizes. For a 640x480
	 * preview the low button reads 800x600 and the high button 640x480. The buy button is hidden
	 * when GetLock() returns 1. In the done state onDraw draws fullBitmap into previewRect, which
	 * layoutHalfPreview has just made full-screen.
	 */
	private void confirmSave(){
		showScreen(saveScreen);
		saveLowButton.setTexts("SAVE", "800", String.valueOf(800 * previewHeight
				/ previewWidth));
		saveHighButton.setTexts("SAVE", String.valueOf(previewWidth),
				String.valueOf(previewHeight));
		if (GetLock() == 1) {
			saveBuyButton.visible = false;
		}
		layoutHalfPreview(previewWidth, previewHeight);
		state = STATE_DONE;		
	}

	/**
	 * Recolors halfBitmap into resultBitmap with brightness, saturation and hue taken from the
	 * tuning sliders. The brightness slider runs from -1 to 1 and is scaled by 255, so 0.5 adds
	 * about 127.5 to each color channel. The draw scales halfBitmap to resultBitmap's size.
	 */
	private void applyColorMatrix() {
		Paint paint = new Paint();
		// postConcat applies each later matrix after the earlier ones. So the order is the
		// brightness matrix, then saturation, then hue, and changing the order changes the
		// result.
		ColorMatrix mBrightness = ImageFilters.brightnessMatrix(brightnessSlider.value * 255);
		ColorMatrix mSaturation = ImageFilters
				.saturationMatrix(saturationSlider.value);
		ColorMatrix mHue = ImageFilters.hueMatrix(hueSlider.value);
		mBrightness.postConcat(mSaturation);
		mBrightness.postConcat(mHue);
		paint.setColorFilter(new ColorMatrixColorFilter(mBrightness));
		paint.setAntiAlias(true);

		Canvas c = new Canvas(resultBitmap);
		c.drawBitmap(halfBitmap,
				new Rect(0, 0, halfBitmap.getWidth(), halfBitmap.getHeight()),
				new Rect(0, 0, resultBitmap.getWidth(),
						resultBitmap.getHeight()), paint);
	}	
	
	/**
	 * Shows elapsed whole seconds and refills the progress bar with the count of free slots in the
	 * native ring. With bufferCount 100, factory index 30 and consumer index 10, 20 slots are used
	 * and 80 are reported. After wrap-around, factory 5 and consumer 90 give 100 - (105 - 90) =
	 * 85.
	 */
	private void updateProgress() {
		progressLabel.text = String.valueOf((System.currentTimeMillis() - startTime) / 1000);
		factoryIndex = GetFactoryIndex();
		consumerIndex = GetConsumerIndex();
		if (factoryIndex >= consumerIndex) {
			queuedFrames = bufferCount - (factoryIndex - consumerIndex);
		} else {
			queuedFrames = bufferCount - ((factoryIndex + bufferCount) - consumerIndex);
		}
		progressBar.setProgress((float) queuedFrames / (float) bufferCount,String.valueOf(queuedFrames) + "/" + String.valueOf(bufferCount));			
	}
	
	/**
	 * Loads icon bitmaps, then creates every widget screen and registers this view as listener or
	 * callback for each. The command strings given to buttons and menus are what navigate later
	 * splits at the comma, so their spelling, including "Memu", must match navigate exactly. Menus
	 * for zoom, white balance and effects are built only when the camera reports support.
	 */
	private void buildUi(){
		Camera.Parameters params = camera.getParameters();
		scrollBackBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.scollback);
		scrollButtonBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.scollbutton);
		textBackBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.textback);
		buttonBackBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.button);
		cameraIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.camera);
		focusIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.focus);
		gearIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.gear);
		resolutionIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.resoluation);
		evIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.evico);
		effectIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.magic);
		whiteBalanceIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.wbico);
		hueIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.hico);
		saturationIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.sico);
		brightnessIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.vico);
		buyIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.buy);
		waitIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.wait);	
		folderIconBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.folder);
		// All sizes are fractions of the screen. On 1280x720 a small button is 128 wide, a button
		// row 90 high and a slider 60 high.
		int previewButtonSize = screenWidth / 10;
		int previewButtonHeight = screenHeight / 8;
		int sliderHeight = screenHeight / 12;
		
			
	focusIndicator.setup(previewButtonSize / 2, screenWidth / 2, screenHeight / 2);
	focusIndicator.visible = false;
	// Main 
		LabeledButton lb = new LabeledButton();
		lb.configure("", 30, "Shoot,Memu", screenWidth
				- previewButtonHeight - 10 - previewButtonSize / 2, 20,
				previewButtonSize, previewButtonSize, gearIconBitmap);
		lb.listener = this;
		mainScreen.children.add(lb);

		shootTimeButton.configure(String.valueOf(shootSeconds)+"s", previewButtonHeight
				* 5 / 10, "Shoot,ShootTime", 20, 20,
				previewButtonSize * 3 / 2,previewButtonHeight, buttonBackBitmap);
		shootTimeButton.listener = this;
		mainScreen.children.add(shootTimeButton);

		lb = new LabeledButton();
		lb.configure("", 30, "Shoot,Shoot", screenWidth
				- previewButtonHeight * 2 - 10, screenHeight / 2
				- previewButtonHeight, previewButtonHeight * 2,
				previewButtonHeight * 2, cameraIconBitmap);
		lb.listener = this;
		mainScreen.children.add(lb);

		// The mode button sits right of the shoot-time button. Its offset is that button's width
		// plus two 20-pixel gaps, 128*3/2 + 40 = 232 on a 1280-wide screen. The aperture button
		// then follows one mode-button width plus 20 further right.
		int offset = previewButtonSize * 3 / 2 + 20 + 20;
		int textSize = previewButtonHeight * 4 / 10;
		modeButton = new LabeledButton();
		modeButton.configure("", textSize, "Shoot,Mode", offset, 20, previewButtonSize * 2, previewButtonHeight,
		buttonBackBitmap);
		modeButton.listener = this;	
		if (shootMode == modeLightTrace){
			modeButton.setPrimaryText("LightTrace");
		}
		else if (shootMode == modeExposure){
			modeButton.setPrimaryText("Exposure");
		}
		else if (shootMode == modeDouble){
			modeButton.setPrimaryText("Double");
		}
				
		mainScreen.children.add(modeButton);
		offset = offset + previewButtonSize*2 + 20;
		apertureButton = new LabeledButton();
		apertureButton.configure("f5.6", textSize, "Shoot,SelectAperture", offset, 20, previewButtonSize*15/10, previewButtonHeight,
		buttonBackBitmap);
		apertureButton.listener = this;			
		mainScreen.children.add(apertureButton);
		
		//Buy Button
		mainBuyButton = new LabeledButton();
		mainBuyButton.configure("", 30, "Show,Buy", offset + previewButtonSize, 20, previewButtonHeight, previewButtonHeight, buyIconBitmap);
		mainBuyButton.visible = false;
		mainScreen.children.add(mainBuyButton);
		
		// The aperture button is shown only in modes that use the exposure pass; navigate applies
		// the same rule when the mode changes.
		if (shootMode == modeLightTrace){
			apertureButton.visible = false;
		}
		else if (shootMode == modeExposure){
			apertureButton.visible = true;
		}
		else if (shootMode == modeDouble){
			apertureButton.visible = true;
		}
		
		
		folderButton.configure("Shoot,Watch", screenWidth - previewButtonHeight + previewButtonSize / 2 - 10, screenHeight - 10, previewButtonSize);
		folderButton.listener = this;
		mainScreen.children.add(folderButton);
		folderButton.setFile(saveFolder);
		folderButton.renderBitmap();
		
		mainScreen.children.add(focusIndicator);
				
		if (params.isZoomSupported()) {
		
		// Camera zoom ratios are in hundredths, so 150 becomes "1.5x". Slider values are the
		// integer zoom steps 0 to getMaxZoom, so step i is shown with the i-th ratio label.
		List<Integer> zoomValues = params.getZoomRatios();

		List<String> zoomStrings = new ArrayList<String>();
		for (int i = 0; i < zoomValues.size(); i++) {
			zoomStrings.add(String.valueOf(zoomValues.get(i) / 100f) + "x");
		}
		List<Float> values = new ArrayList<Float>();
		for (int i = 0; i <= params.getMaxZoom(); i++) {
			values.add((float) i);
		}
		zoomSlider.setValues(values, zoomStrings);
		zoomSlider.configure("ZOOM", screenWidth * 1 / 8, screenHeight
				- previewButtonHeight, screenWidth * 4 / 8, 40, scrollBackBitmap,
				scrollButtonBitmap, 0, params.getMaxZoom());
		zoomSlider.listener = this;
		mainScreen.children.add(zoomSlider);

		TextLabel label = new TextLabel();
		label.configure("ZOOM", 20, 10, screenHeight - previewButtonHeight,
				screenWidth * 1 / 8 - 10, 40, textBackBitmap);

		zoomLabel.configure("1x", 20, screenWidth * 5 / 8, screenHeight
				- previewButtonHeight, screenWidth * 1 / 8 - 10, 40, textBackBitmap);

		mainScreen.children.add(label);
		mainScreen.children.add(zoomLabel);

		// The zoom slider and both labels are added to the main screen but start hidden, so they
		// take no space until something makes them visible.
		zoomSlider.visible = false;
		zoomLabel.visible = false;
		label.visible = false;		
		}

		// Menu
		WheelMenu wm = new WheelMenu();
		wm.setup(screenWidth, screenHeight);
		// Each wheel item carries a "Memu,..." command; navigate opens the matching sub-screen, so
		// new items need a branch there too.
		wm.addItemResource("Auto Shoot", activity.context, R.drawable.wait,
				"Memu,Delay");
		wm.addItemResource("EV", activity.context, R.drawable.evico,
				"Memu,EV");
		wm.addItemResource("White Balance", activity.context, R.drawable.wbico,
				"Memu,WhiteBlance");
		wm.addItemResource("Effect", activity.context,
				R.drawable.magic, "Memu,Effect");
		wm.addItemResource("Resolution", activity.context, R.drawable.resoluation,
				"Memu,Res");
		wm.addItem("Path", folderIconBitmap, "Memu,SetPath");
		menuScreen.children.add(wm);
		
		wm.callback = this;
		menuPanels.add(wm);

		// Each supported preview size becomes a "Res,width,height" command, for example
		// "Res,640,480", which navigate parses to reallocate buffers for that size.
		List<Camera.Size> ls = params.getSupportedPreviewSizes();
		WheelMenu resWm = new WheelMenu();
		resWm.setup(screenWidth, screenHeight);
		for (int i = 0; i < ls.size(); i++) {
			resWm.addItem(
					String.valueOf(ls.get(i).width) + " * "
							+ String.valueOf(ls.get(i).height),
					resolutionIconBitmap,
					"Res," + String.valueOf(ls.get(i).width) + ","
							+ String.valueOf(ls.get(i).height));
		}
		resolutionScreen.children.add(resWm);
		resWm.callback = this;

		// Offers one slider step per integer compensation index from the camera's minimum to its
		// maximum. Because i is a float, labels read like "Ev+1.0" or "Ev-2.0", and the slider
		// starts at the camera's current value.
		int evSliderMax = params.getMaxExposureCompensation();
		int evSliderMin = params.getMinExposureCompensation();
		List<String> evStrings = new ArrayList<String>();
		List<Float> values = new ArrayList<Float>();
		for (float i = evSliderMin; i <= evSliderMax; i++) {
			values.add(i);
			if (i >= 0) {
				evStrings.add("Ev+" + String.valueOf(i));
			} else {
				evStrings.add("Ev" + String.valueOf(i));
			}
		}
		evSlider.setValues(values, evStrings);
		evSlider.configure("EV", screenWidth * 2 / 8, screenHeight
				- previewButtonHeight * 2 , screenWidth * 4 / 8, sliderHeight,
				scrollBackBitmap, scrollButtonBitmap, evSliderMin,
				evSliderMax);
		evSlider.listener = this;
		evSlider.setValue(params.getExposureCompensation());

		TextLabel evText = new TextLabel();
		evText.configure("Exposure", (int) (sliderHeight * 0.4f), 10,
				screenHeight - previewButtonHeight * 2, screenWidth * 2 / 8 - 10,
				sliderHeight, textBackBitmap);
		evLabel.configure("Ev+0", (int) (sliderHeight * 0.4f), screenWidth * 6 / 8,
				screenHeight - previewButtonHeight * 2, screenWidth * 2 / 8 - 10,
				sliderHeight, textBackBitmap);

		LabeledButton evButton = new LabeledButton();
		evButton.configure("Defaulf", previewButtonHeight * 8 / 10,
				"EV,Default", screenWidth * 4 / 8, screenHeight
						- previewButtonHeight, screenWidth * 2 / 8,
				previewButtonHeight, buttonBackBitmap);
		evButton.listener = this;
		LabeledButton evButton2 = new LabeledButton();
		evButton2.configure("OK", previewButtonHeight * 8 / 10, "EV,OK",
				screenWidth * 6 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		evButton2.listener = this;

		evScreen.children.add(evSlider);
		evScreen.children.add(evText);
		evScreen.children.add(evLabel);
		evScreen.children.add(evButton);
		evScreen.children.add(evButton2);

		// Not every camera reports white-balance or effect lists; a null list leaves that screen
		// empty, and only its back navigation works.
		List<String> l = params.getSupportedWhiteBalance();
		if (l != null) {
			WheelMenu wbWm = new WheelMenu();
			wbWm.setup(screenWidth, screenHeight);
			for (int i = 0; i < l.size(); i++) {
				wbWm.addItem(l.get(i), whiteBalanceIconBitmap, "WB," + l.get(i));
			}
			whiteBalanceScreen.children.add(wbWm);
			wbWm.callback = this;

			LabeledButton wbButton = new LabeledButton();
			wbButton.configure("OK", previewButtonHeight * 8 / 10, "WB,OK",
					screenWidth * 6 / 8, screenHeight - previewButtonHeight,
					screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
			wbButton.listener = this;
			whiteBalanceScreen.children.add(wbButton);
		}

		l = params.getSupportedColorEffects();
		if (l != null) {
			WheelMenu effectWm = new WheelMenu();
			effectWm.setup(screenWidth, screenHeight);
			for (int i = 0; i < l.size(); i++) {
				effectWm.addItem(l.get(i), effectIconBitmap, "EF," + l.get(i));
			}
			effectScreen.children.add(effectWm);
			effectWm.callback = this;

			LabeledButton effectButton = new LabeledButton();
			effectButton.configure("OK", previewButtonHeight * 8 / 10, "EF,OK",
					screenWidth * 6 / 8, screenHeight - previewButtonHeight,
					screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
			effectButton.listener = this;
			effectScreen.children.add(effectButton);
		}

		// The four delay choices fill row 0, columns 0 to 3, of the centred button grid. Their
		// "Delay,n" commands set delaySeconds to n.
		menuIndex = 0;
		// Delay Screen
		addMenuButton(delayScreen, menuIndex, "Delay,0", "None",
				previewButtonSize, previewButtonHeight);
		menuIndex++;
		addMenuButton(delayScreen, menuIndex, "Delay,1", "1s",
				previewButtonSize, previewButtonHeight);
		menuIndex++;
		addMenuButton(delayScreen, menuIndex, "Delay,2", "2s",
				previewButtonSize, previewButtonHeight);
		menuIndex++;
		addMenuButton(delayScreen, menuIndex, "Delay,10", "10s",
				previewButtonSize, previewButtonHeight);

		// Shoot time
		List<Float> shootTimeValues = new ArrayList<Float>();
		List<String> shootTimeStrings = new ArrayList<String>();
		// Timed exposures range from 1 to 300 seconds in one-second steps; the slider starts at
		// shootSeconds, 10 by default.
		for (int i = 1; i <= 300; i++) {
			shootTimeValues.add((float) i);
			shootTimeStrings.add(String.valueOf(i) + "s");
		}
		shootTimeSlider.setValues(shootTimeValues, shootTimeStrings);
		shootTimeSlider.configure("ShootTime", screenWidth * 2
				/ 8, screenHeight / 2 - sliderHeight*2, screenWidth * 4 / 8, sliderHeight,
				scrollBackBitmap, scrollButtonBitmap, 1, 300);
		shootTimeSlider.setValue(shootSeconds);
		shootTimeSlider.listener = this;
		shootTimeScreen.children.add(shootTimeSlider);
		
		shootBuyButton = new LabeledButton();
		shootBuyButton.configure("", 30, "Show,Buy", screenWidth * 2 / 8- previewButtonHeight/2, screenHeight / 2 - sliderHeight*2, previewButtonHeight, previewButtonHeight, buyIconBitmap);		
		
		TextLabel shootTimeText = new TextLabel();
		shootTimeText.configure("Expsure Time", (int) (sliderHeight * 0.4f), 10,
				screenHeight / 2 - sliderHeight*2, screenWidth * 2 / 8 - 10,
				sliderHeight, textBackBitmap);
		shootTimeLabel.configure("10s", (int) (sliderHeight * 0.4f), screenWidth * 6 / 8,
				screenHeight / 2 - sliderHeight*2, screenWidth * 2 / 8 - 10,
				sliderHeight, textBackBitmap);
		shootTimeScreen.children.add(shootTimeText);
		shootTimeScreen.children.add(shootTimeLabel);
		LabeledButton lb3 = new LabeledButton();
		// The "B" button selects an untimed exposure; navigate accepts it only when GetLock()
		// returns 1 and otherwise shows the purchase dialog.
		lb3.configure("B", previewButtonHeight * 8 / 10, "ShootTime,B",
				screenWidth * 3 / 8, screenHeight/2, screenWidth * 2 / 8,
				previewButtonHeight, buttonBackBitmap);
		lb3.listener = this;
		timeBuyButton = new LabeledButton();
		timeBuyButton.configure("", 30, "Show,Buy", screenWidth * 3 / 8- previewButtonHeight/2, screenHeight / 2,previewButtonHeight, previewButtonHeight, buyIconBitmap);
		timeBuyButton.listener = this;
		
		shootTimeScreen.children.add(lb3);
		shootTimeScreen.children.add(timeBuyButton);		
		
		LabeledButton okButton = new LabeledButton();
		okButton.configure("OK", previewButtonHeight * 8 / 10,
				"ShootTime,OK", screenWidth * 6 / 8, screenHeight
						- previewButtonHeight, screenWidth * 2 / 8,
				previewButtonHeight, buttonBackBitmap);
		okButton.listener = this;
		shootTimeScreen.children.add(okButton);

		// countdownScreen
		ImageWidget countdownPic = new ImageWidget();
		countdownPic.setImage(screenWidth * 20 / 320, screenHeight * 180 / 240,
				previewButtonSize, previewButtonSize, waitIconBitmap);
		countdownScreen.children.add(countdownPic);
		countdownLabel.configure("10", (int) (previewButtonHeight * 0.5f),
				previewButtonSize * 6, (int) (screenHeight - previewButtonHeight
						* 1.5f), previewButtonSize, previewButtonHeight,
				textBackBitmap);
		countdownScreen.children.add(countdownLabel);

		// progress shoot
		TextLabel shootingText = new TextLabel();
		shootingText.configure("Shooting.", (int) (previewButtonHeight * 0.5f),
				previewButtonSize, (int) (screenHeight - previewButtonHeight
						* 1.5f), previewButtonSize * 4, previewButtonHeight,
				textBackBitmap);
		statusLabel = shootingText;
		progressLabel.configure("10", (int) (previewButtonHeight * 0.5f),
				previewButtonSize * 6, (int) (screenHeight - previewButtonHeight
						* 1.5f), previewButtonSize, previewButtonHeight,
				textBackBitmap);
		// The progress bar is created hidden and is shown only when the debug overlay is on,
		// either here or later through the three-finger gesture.
		progressBar.configure(previewButtonHeight * 5 / 10, screenWidth * 200
				/ 320, 20, screenWidth * 100 / 320, (int) (previewButtonHeight * 0.8));
		captureScreen.children.add(progressBar);
		progressBar.visible = false;
		if (debugOverlay)
			progressBar.visible = true;
		captureScreen.children.add(progressLabel);
		captureScreen.children.add(shootingText);

		// wait Screen
		TextLabel waitText = new TextLabel();
		waitText.configure("Please Wait...", 30, 10, screenHeight - 120,
				screenWidth * 4 / 8, 40, textBackBitmap);
		waitScreen.children.add(waitText);

		LabeledButton lb2 = new LabeledButton();
		lb2.configure("NG", previewButtonHeight * 6 / 10, "Show,NG",
				screenWidth * 2 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		lb2.listener = this;
		saveScreen.children.add(lb2);
		// The "320"/"240" labels are placeholders; confirmSave replaces them with the real output
		// sizes before the save screen is shown.
		saveLowButton.configureTriple("SAVE", "320", "240",
				previewButtonHeight * 5 / 10, "Show,SaveLow",
				screenWidth * 4 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		saveLowButton.listener = this;
		saveScreen.children.add(saveLowButton);
		saveHighButton.configureTriple("SAVE", "320", "240",
				previewButtonHeight * 5 / 10, "Show,SaveHigh",
				screenWidth * 6 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		saveHighButton.listener = this;
		saveScreen.children.add(saveHighButton);
		
		saveBuyButton.configure("", 30, "Show,Buy",
				screenWidth * 7 / 8- previewButtonHeight/2, screenHeight - previewButtonHeight*2, previewButtonHeight, previewButtonHeight, buyIconBitmap);
		saveBuyButton.listener = this;
		
		saveScreen.children.add(saveBuyButton);
		LabeledButton sb = new LabeledButton();
		sb.configure("Share", previewButtonHeight * 6 / 10, "Show,Share",
				screenWidth * 4 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		sb.listener = this;
		shareScreen.children.add(sb);
		

		LabeledButton cr = new LabeledButton();
		cr.configure("Camera", previewButtonHeight * 6 / 10, "Show,NG",
				screenWidth * 6 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);		
		cr.listener = this;
		shareScreen.children.add(cr);

		// Preview Screen
		LabeledButton okp = new LabeledButton();
		okp.configure("OK", previewButtonHeight * 6 / 10, "PreSol,OK",
				screenWidth * 6 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		okp.listener = this;
		previewSolScreen.children.add(okp);
		
		LabeledButton ngp = new LabeledButton();
		ngp.configure("Change", previewButtonHeight * 6 / 10, "PreSol,NG",
				screenWidth * 4 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		ngp.listener = this;
		previewSolScreen.children.add(ngp);
		
		//Slider
		List<Float> rotationSliderValues = new ArrayList<Float>();
		List<String> rotationSliderStrings = new ArrayList<String>();
		for (int i = -180; i < 181; i++) {
			rotationSliderStrings.add(String.valueOf(i));
			rotationSliderValues.add((float) i);
		}
		List<Float> exposureSliderValues = new ArrayList<Float>();
		List<String> exposureSliderStrings = new ArrayList<String>();
		for (float i = -1f; i <= 2; i+=0.01f) {
			exposureSliderStrings.add(String.valueOf(i));
			exposureSliderValues.add(i);
		}
		List<Float> saturationSliderValues = new ArrayList<Float>();
		List<String> saturationSliderStrings = new ArrayList<String>();
		for (float i = 0; i <= 2; i+=0.01f) {
			saturationSliderStrings.add(String.valueOf(i));
			saturationSliderValues.add(i);
		}
		List<Float> brightnessSliderValues = new ArrayList<Float>();
		List<String> brightnessSliderStrings = new ArrayList<String>();
		for (float i = -1; i <= 1; i+=0.01f) {
			brightnessSliderStrings.add(String.valueOf(i));
			brightnessSliderValues.add(i);
		}		

		
		// The order of the four addButton calls fixes the slider indices read just below. It also
		// fixes the index passed to onSelect, where 0 means the exposure slider.
		ButtonPanel bp = new ButtonPanel();
		bp.setBounds(previewButtonSize, (int)(screenHeight - previewButtonHeight * 2.5f), screenWidth - previewButtonSize * 2,
				previewButtonHeight * 2, BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.tableback),
				previewButtonHeight, (int) (previewButtonSize * 1.2f));

		tuningBuyButton = new LabeledButton();
		tuningBuyButton.configure("", 30, "Show,Buy",
				0, (int) (screenHeight - previewButtonHeight * 2.5f), previewButtonHeight, previewButtonHeight, buyIconBitmap);
		
		tuningScreen.children.add(tuningBuyButton);		
		
		bp.addButton(
				BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.exp), exposureSliderValues,
				exposureSliderStrings, -1, 2, 0, scrollBackBitmap, scrollButtonBitmap);
		bp.addButton(hueIconBitmap, rotationSliderValues, rotationSliderStrings,
				-180, 180, 0, scrollBackBitmap, scrollButtonBitmap);
		bp.addButton(saturationIconBitmap, saturationSliderValues,
				saturationSliderStrings, 0, 2, 1, scrollBackBitmap, scrollButtonBitmap);
		bp.addButton(brightnessIconBitmap, brightnessSliderValues,
				brightnessSliderStrings, -1, 1, 0, scrollBackBitmap, scrollButtonBitmap);

		// The public slider fields alias the panel's sliders, so reading exposureSlider.value
		// elsewhere reads the panel's current setting.
		exposureSlider = bp.sliders.get(0);
		hueSlider = bp.sliders.get(1);
		saturationSlider = bp.sliders.get(2);
		brightnessSlider = bp.sliders.get(3);

		tuningScreen.children.add(bp);
		bp.listener = this;

		LabeledButton colorTunningOk = new LabeledButton();
		colorTunningOk.configure("OK", previewButtonHeight * 6 / 10,
				"ColorTuning,OK", screenWidth * 220 / 320, screenHeight * 20
						/ 240, screenWidth * 80 / 320, previewButtonHeight,
				buttonBackBitmap);
		colorTunningOk.listener = this;
		tuningScreen.children.add(colorTunningOk);

		LabeledButton colorTunningNG = new LabeledButton();
		colorTunningNG.configure("NG", previewButtonHeight * 6 / 10,
				"ColorTuning,NG", screenWidth * 220 / 320, screenHeight * 60
						/ 240, screenWidth * 80 / 320, previewButtonHeight,
				buttonBackBitmap);
		colorTunningNG.listener = this;
		tuningScreen.children.add(colorTunningNG);
		
		tuningPanel.configure(previewButtonHeight * 5 / 10, screenWidth * 40 / 320, screenHeight * 3 /4 - previewButtonHeight / 2, screenWidth * 240 / 320, previewButtonHeight / 2);
		progressScreen.children.add(tuningPanel);

		// Function select
		
		WheelMenu functionWm = new WheelMenu();
		functionWm.setup(screenWidth, screenHeight);
		functionWm.addItemResource("LightTrace", activity.context, R.drawable.resoluation,
		"Function,0");
		functionWm.addItemResource("Exposure", activity.context, R.drawable.resoluation,
		"Function,1");
		modeScreen.children.add(functionWm);
		functionWm.callback = this;
		menuPanels.add(functionWm);

		
	    // Item indices 0 to 10 are passed to navigate as "Aperture,n" and index apertureLabels,
	    // whose order must stay the same as this list.
	    WheelMenu apertureWm = new WheelMenu();
	    apertureWm.setup(screenWidth, screenHeight);
	    apertureWm.addItemResource("f1", activity.context, R.drawable.camera, "Aperture,0");
	    apertureWm.addItemResource("f1.4", activity.context, R.drawable.camera, "Aperture,1");
	    apertureWm.addItemResource("f2", activity.context, R.drawable.camera, "Aperture,2");
	    apertureWm.addItemResource("f2.8", activity.context, R.drawable.camera, "Aperture,3");
	    apertureWm.addItemResource("f4", activity.context, R.drawable.camera, "Aperture,4");
	    apertureWm.addItemResource("f5.6", activity.context, R.drawable.camera, "Aperture,5");
	    apertureWm.addItemResource("f8", activity.context, R.drawable.camera, "Aperture,6");
	    apertureWm.addItemResource("f11", activity.context, R.drawable.camera, "Aperture,7");
	    apertureWm.addItemResource("f16", activity.context, R.drawable.camera, "Aperture,8");
	    apertureWm.addItemResource("f22", activity.context, R.drawable.camera, "Aperture,9");
	    apertureWm.addItemResource("f32", activity.context, R.drawable.camera, "Aperture,10");
	    apertureScreen.children.add(apertureWm);
	    apertureWm.callback = this;
	    menuPanels.add(apertureWm);		
		// folder picker
		folderPicker.init(activity, screenWidth, screenHeight, saveFolder, folderIconBitmap, textBackBitmap);
		pathScreen.children.add(folderPicker);
		LabeledButton pathOKButton = new LabeledButton();
		pathOKButton.configure("OK", previewButtonHeight * 8 / 10, "Path,OK",
				screenWidth * 6 / 8, screenHeight - previewButtonHeight,
				screenWidth * 2 / 8, previewButtonHeight, buttonBackBitmap);
		pathOKButton.listener = this;
		pathScreen.children.add(pathOKButton);
		
		mainBuyButton.visible = false;
		tuningBuyButton.visible = false;
	}
	
	/**
	 * Set the first time showPaidDialog runs; while it stays true, later calls return without
	 * showing the dialog.
	 */
	boolean paidDialogShown = false;
	private void showPaidDialog() {
		if (paidDialogShown == false) {
			paidDialogShown = true;
			dialogBuilder.setTitle("Paid Full version");
			dialogBuilder.setMessage("If you buy full version, will use all function. Would you like to purchase it?");
			dialogBuilder.setPositiveButton("Paid", new QuitDialogListener(this));
			dialogBuilder.setNegativeButton("No", new CancelDialogListener(this));
			dialogBuilder.show();
		}
	}	
		
	/**
	 * Picks the supported preview size with the largest pixel count and returns it as a Rect whose
	 * right and bottom hold width and height. It falls back to the first entry when no size has a
	 * positive area.
	 */
	private Rect getLargestPreviewSize() {

		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		int maxIndex = -1;
		int maxCount = 0;
		for (int i = 0; i < sizes.size(); i++) {
			if (sizes.get(i).width * sizes.get(i).height > maxCount) {
				maxCount = sizes.get(i).width * sizes.get(i).height;
				maxIndex = i;
			}
		}
		int w, h;
		if (maxIndex == -1) {
			w = sizes.get(0).width;
			h = sizes.get(0).height;
		} else {
			w = sizes.get(maxIndex).width;
			h = sizes.get(maxIndex).height;
		}
		Rect result = new Rect();
		result.right = w;
		result.bottom = h;
		return result;
	}
	
	/**
	 * Looks through the installed package list for this app's package and takes the first
	 * signature's bytes. It returns getPublicKeyString of those bytes, or the literal text "null"
	 * when the package is not found.
	 */
	private String getSignatureString(){
		  Iterator<PackageInfo> iterator = activity.getPackageManager().getInstalledPackages(64).iterator();  // 获取所有已安装程序的包信息
		  byte[] arrayOfByte = null;
		  while (iterator.hasNext())
		  {
		    PackageInfo pi = iterator.next(); 
		    if (pi.packageName.equals("com.dalvatix")){		    
		      arrayOfByte = pi.signatures[0].toByteArray();
		      break;
		    }
		  }
		  if (arrayOfByte != null)
		    return getPublicKeyString(arrayOfByte);
		  return "null";
	}		
	
	/**
	 * These start as an unstarted thread and an empty worker array, so stopShooting can run its
	 * stop loop and join before any recording. The run loop replaces them when consumers start.
	 * captureThreads stays null until then, which stopShooting checks.
	 */
	BufferConsumerLoop consumerTask = new BufferConsumerLoop(this);
	Thread consumerThread = new Thread(consumerTask);
	Thread[] captureThreads;
	BufferConsumerLoop[] workerTasks = new BufferConsumerLoop[0];

	Paint framePaint = new Paint(0xFFFFFFFF);
	WidgetGroup mainScreen = new WidgetGroup();
	public WidgetGroup menuScreen = new WidgetGroup();
	WidgetGroup resolutionScreen = new WidgetGroup();
	WidgetGroup evScreen = new WidgetGroup();
	WidgetGroup whiteBalanceScreen = new WidgetGroup();
	WidgetGroup sceneScreen = new WidgetGroup();
	WidgetGroup effectScreen = new WidgetGroup();
	WidgetGroup delayScreen = new WidgetGroup();
	WidgetGroup shootTimeScreen = new WidgetGroup();
	WidgetGroup countdownScreen = new WidgetGroup();
	WidgetGroup captureScreen = new WidgetGroup();
	WidgetGroup waitScreen = new WidgetGroup();
	WidgetGroup saveScreen = new WidgetGroup();
	WidgetGroup previewSolScreen = new WidgetGroup();
	WidgetGroup progressScreen = new WidgetGroup();
	WidgetGroup modeScreen = new WidgetGroup();
	WidgetGroup apertureScreen = new WidgetGroup();
	WidgetGroup sceneModeScreen = new WidgetGroup();
	WidgetGroup pathScreen = new WidgetGroup();
	FileBrowser folderPicker = new FileBrowser();
	public FloatSlider exposureSlider = new FloatSlider();
	public FloatSlider hueSlider = new FloatSlider();
	public FloatSlider saturationSlider = new FloatSlider();
	public FloatSlider brightnessSlider = new FloatSlider(); 
	WidgetGroup tuningScreen = new WidgetGroup();
	LabeledButton saveLowButton = new LabeledButton();
	LabeledButton saveHighButton = new LabeledButton();
	WidgetGroup shareScreen = new WidgetGroup();
	/**
	 * Screen order here is also draw order in onDraw and the order touches are offered in
	 * onTouchInput, so later screens paint over earlier ones.
	 */
	WidgetGroup[] allScreens = { mainScreen, menuScreen, resolutionScreen,
			evScreen, whiteBalanceScreen, effectScreen, delayScreen,
			shootTimeScreen, countdownScreen, captureScreen, waitScreen,
			saveScreen, previewSolScreen, tuningScreen, shareScreen,progressScreen,modeScreen,apertureScreen,sceneModeScreen,pathScreen};
	Bitmap scrollBackBitmap, scrollButtonBitmap, textBackBitmap,
			buttonBackBitmap;
	Bitmap cameraIconBitmap, focusIconBitmap, gearIconBitmap,
			resolutionIconBitmap, evIconBitmap, whiteBalanceIconBitmap;
	Bitmap effectIconBitmap, buyIconBitmap, hueIconBitmap,
			saturationIconBitmap;
	Bitmap brightnessIconBitmap, waitIconBitmap,folderIconBitmap;

	LabeledButton shootBuyButton;
	LabeledButton timeBuyButton;
	LabeledButton tuningBuyButton;
	LabeledButton mainBuyButton;
	LabeledButton backupButton = new LabeledButton();
	LabeledButton fallbackButton = new LabeledButton();
	FloatSlider evSlider = new FloatSlider();
	TextLabel evLabel = new TextLabel();
	FloatSlider zoomSlider = new FloatSlider();
	TextLabel zoomLabel = new TextLabel();
	FloatSlider shootTimeSlider = new FloatSlider();
	TextLabel shootTimeLabel = new TextLabel();

	ProgressPanel progressBar = new ProgressPanel();
	public ProgressPanel tuningPanel = new ProgressPanel();

	TargetBrackets focusIndicator = new TargetBrackets();
	public LabeledButton saveBuyButton = new LabeledButton();
	public TextLabel statusLabel = new TextLabel();
	public LabeledButton modeButton = new LabeledButton();
	public LabeledButton apertureButton = new LabeledButton();
	TextLabel countdownLabel = new TextLabel();
	TextLabel progressLabel = new TextLabel();
	/**
	 * Byte budget for the native frame ring, set once in the constructor. calcBufferCount divides
	 * it by the size of one frame.
	 */
	long freeMemory = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public boolean debugOverlay = false;
	public long delaySeconds = 0;
	public long countdownStart = 0;
	/**
	 * Duration of a timed shot in seconds; -1 means no limit, and only a touch ends the recording.
	 */
	public long shootSeconds = 10;
	public boolean cameraReady = true;
	LabeledButton shootTimeButton = new LabeledButton();
	
	public String license = "";
	
	public native int ReSizeBuffer(int w, int h);
	public native byte[] OC();
	
	public native void ExpBufferToRGBAndTurn(int[] out,float factor);
		public native void PreviceBufferToRGB(int[] out);
	public native void ConsumerMix();
	public native void ExpConsumerMix();
	
	public native void IB(byte[] dat,int len);
	public native void IIS(byte[] dat,int len);
	public native void IM(byte[] dat,int len);
	public native void IL(byte[] dat,int len);

	public native int GetLock();

	
	public native void LightBufferToExpBuffer();
	public native void ExpHelfToRGBMulitThreadAndTurn(int[] out,int offset,int h,float factor);
	public native void ExpHelfToRGBMulitThread(int[] out,int offset,int h);
	public native void Dec2BufferYUV444(byte[] dat);
	public native void SmallBufferToRGB(int[] out);
	public native void FreeAll();
	
	/**
	 * onPreviewFrame and the run loop read these two ring positions to measure how many slots hold
	 * frames. Equal values mean the ring is empty.
	 */
	public native void SetFactoryIndex(int index);
	public native void SetConsumerIndex(int index);
	public native int GetFactoryIndex();
	public native int GetConsumerIndex();
	
	public native int AddtoMem(byte[] bytes);
	public native void ConsunerDecToBase(int index);
	public native void ExpConsunerDecToBase(int index);
	public native void SaveFull();
	public native void SaveSmall();
	public native void GoFreeMem();
	public native int InitMem(int pictureCount,int pictureMemorySize);
	public native void ReDimMem(int pictureCount,int pictureMemorySize);
	
	public native int InitBuffer(int length, int size);
	public native void SetAperture(int value);
	
	/**
	 * Prepares the session after openCamera has set the camera. It restores saved preview size,
	 * save path and stored string from preferences, or picks the largest size on first run. Then
	 * it starts the preview, builds the UI, and sizes the native memory and bitmaps for that
	 * preview size. If the save folder is not writable, it opens the folder picker instead of the
	 * main screen.
	 */
	public final void initSession() {
		byte[] signatureBytes = getSignatureString().getBytes();
		signatureKey = getSignatureString();
		IIS(signatureBytes,signatureKey.length());
		String deviceId = activity.getDeviceIdentifier();
		IM(deviceId.getBytes(),deviceId.length());
		SharedPreferences prefs = activity.getSharedPreferences("Setting.pref",
				Context.MODE_PRIVATE);
		// The stored preview width marks whether settings were ever saved; saveSettings writes it
		// together with height, path and the stored string.
		if (prefs.contains("CameraW") == false) {
			firstRun = true;
		} else {
			firstRun = false;
			previewWidth = prefs.getInt("CameraW", 320);
			previewHeight = prefs.getInt("CameraH", 240);
			license = prefs.getString("license", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA");
			String path = prefs.getString("Path", getSaveDirectory());
			saveFolder = new File(path);
		}
		IL(license.getBytes(),license.length());
		if (firstRun) {
			Rect result = getLargestPreviewSize();
			previewWidth = result.right;
			previewHeight = result.bottom;
			String dir = getSaveDirectory();
			saveFolder = new File(dir);
		}
		// startPreview applies the chosen preview size to the camera before buildUi reads camera
		// parameters for its menus.
		activity.scanMediaFiles(saveFolder);
		startPreview(previewWidth, previewHeight);
		buildUi();
		int pw = previewWidth;
		int ph = previewHeight;
		
		// The ring gets as many frames as the budget allows. halfBufferCount is the free-slot
		// level below which the run loop itself calls ConsumerMix during light-trace recording.
		bufferCount = calcBufferCount(pw, ph);
		halfBufferCount = bufferCount/2;
		// Each slot holds pw*ph*1.5 bytes, the same per-pixel size used for the preview callback
		// buffer in startPreview.
		InitMem(bufferCount, (int) (pw * ph * 1.5));
		InitBuffer(pw, ph);
		fullBitmap = Bitmap.createBitmap(pw, ph,
				Bitmap.Config.ARGB_8888);
		halfBitmap = Bitmap.createBitmap(pw / 2,
				ph / 2, Bitmap.Config.ARGB_8888);
		// pixelBuffer holds one int per pixel of the half-size bitmap, so 640x480 needs 320*240 =
		// 76800 entries.
		pixelBuffer = new int[previewWidth * previewHeight / 2 / 2];
		layoutFullPreview(pw, ph);
		activity.fitPreview(previewWidth, previewHeight);
		if(GetLock()==1){
			lockButtons();
		}
		state = STATE_PREVIEW;
		
		// An unwritable folder, for example a removed card, is replaced by the default directory,
		// and the user is sent to the folder picker to choose another.
		if(!ImageFileUtils.canWriteToDir(saveFolder)){
			String dir = getSaveDirectory();
			saveFolder = new File(dir);
			showToast("Error!Save folder is error! \n,You will not be able to save photos.\nPlease set new archive folder.");
			folderPicker.setDirectory(saveFolder);			
			showScreen(pathScreen);
		}
		else{
		showScreen(mainScreen);
		}		
	}	
	
	/**
	 * Stores the screen size and sets the memory budget for the frame ring. The budget is three
	 * quarters of total memory minus what is already used, clamped to between 32 MiB and 200 MiB.
	 * When total memory is reported as 0, it uses the app memory limit plus 64 MiB instead, with
	 * no clamp. The camera is not touched here.
	 */
	public CollationGameView(HighSpeedCameraActivity act, int sw, int sh) {
		super(act);
		textPaint.setTextSize(30);
		activity = act;
		state = STATE_INITIALIZE;
		screenWidth = sw;
		screenHeight = sh;
		System.gc();
		System.gc();
		System.gc();
		long totalMem = MemoryUtil.totalMemory();
		long freeMem = MemoryUtil.freeMemory(activity);
		long usedMem = totalMem - freeMem;
		long newMem = 0L;
		if (totalMem == 0){
			newMem = MemoryUtil.appMemoryLimit(activity)+64*1024*1024;
		}
		else {
			// With 2 GiB total and 1 GiB free, used is 1 GiB and 1.5 GiB - 1 GiB gives 512 MiB,
			// which the upper clamp cuts to 200 MiB. With 1 GiB total and 200 MiB free, used is
			// 824 MiB, 768 - 824 is negative, and the second formula is tried before the clamps.
			newMem = totalMem*3/4 - usedMem;
			if (newMem < 0){
				newMem = freeMem - (MemoryUtil.appMemoryLimit(activity)+32*1024*1024);
			}
			if (newMem < 32*1024*1024){
				newMem = 32*1024*1024;
			}
			if (newMem > 200*1024*1024){
				newMem = 200*1024*1024;
			}
		}
		freeMemory = newMem;
		// A 10x10 placeholder so resultBitmap is never null before the first shot allocates its
		// real size.
		resultBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		cpuCount =  CpuInfo.countCores();
		dialogBuilder = new AlertDialog.Builder(activity);
	}

	Bitmap resultBitmap;

	/**
	 * Called by the tuning ButtonPanel after a slider changes. Index 0 is the exposure slider,
	 * which changes the native render, so halfBitmap is regenerated first. Hue, saturation and
	 * brightness only need the color matrix reapplied to the existing halfBitmap.
	 */
	@Override
	public final void onSelect(int selectIndex) {
		if (selectIndex == 0) {
			ExpHelfToRGBMulitThreadAndTurn(pixelBuffer, 0, previewHeight, exposureSlider.value);
			halfBitmap.setPixels(pixelBuffer, 0, previewWidth / 2, 0,
					0, previewWidth / 2, previewHeight / 2);
		}
		applyColorMatrix();
	}
	
	/**
	 * Sets the preview size and autofocus mode. If setParameters rejects that combination, it
	 * retries with only the size. One callback buffer is registered; onPreviewFrame hands it back
	 * after each frame, which keeps frames arriving.
	 */
	public final void startPreview(int pw,int ph){
		boolean previewSizeSuccess = false;
		Camera.Parameters params = camera.getParameters();
		try{
			params.flatten();
			params.setPreviewSize(pw, ph);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(params);
			previewSizeSuccess = true;
		}
		catch(Exception ex){
		}				
		
		if (!previewSizeSuccess) {
			
			params = camera.getParameters();
			params.setPreviewSize(pw, ph);
			camera.setParameters(params);
		}
		Rect bestSize = getLargestPreviewSize();
		// The buffer is sized for the largest supported preview, so 1920x1080 gives 3110400 bytes,
		// enough for any smaller size chosen later without re-registering.
		byte[] buffer = new byte[bestSize.width() * bestSize.height() * 3 / 2];
		camera.setPreviewCallbackWithBuffer(this);
		camera.addCallbackBuffer(buffer);
		camera.startPreview();
		previewing = true;		
	}
	
	public boolean previewing = false;
	/**
	 * Opens the first camera that both opens and accepts the preview surface. A camera that fails
	 * is released before the next index is tried. Camera.getNumberOfCameras is not available on
	 * Froyo, so that version uses the default Camera.open path instead. Either way a failure
	 * leaves camera null and shows a toast.
	 */
	public final void openCamera(SurfaceHolder holder) {
		boolean cameraFound = false;
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
			int cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				try {
					camera = Camera.open(i);
					camera.setPreviewDisplay(holder);
					cameraFound = true;
					break;
				} catch (Exception cameraNotFoundException) {
					if (camera != null)
						camera.release();
					camera = null;
					continue;
				}
			}
			if (!cameraFound) {
				showToast("Camera Open Fail.");
			}
			return;
		}

		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);

		} catch (Exception cameraNotFoundException) {
			if (camera != null)
				camera.release();
			camera = null;
			showToast("Camera Open Fail.");
		}
	}

	/**
	 * Handles every widget command, written as "Group,Action" or "Group,arg1,arg2". For example
	 * "Res,640,480" changes the resolution and "Aperture,5" selects the sixth aperture label.
	 * Unknown groups or actions are ignored, but a command without a comma or with a non-numeric
	 * argument throws.
	 */
	@Override
	public final void navigate(String command) {
		String[] cmds = command.split(",");
		if (cmds[0].equalsIgnoreCase("Shoot")) {
			if (cmds[1].equalsIgnoreCase("Shoot")) {
				// With a delay set, the run loop counts down from countdownStart and calls
				// startShooting when the time has passed.
				if (delaySeconds == 0) {
					startShooting();
				} else {
					countdownStart = System.currentTimeMillis();
					state = STATE_DELAY;
					showScreen(countdownScreen);
				}
			} else if (cmds[1].equalsIgnoreCase("Memu")) {
				showScreen(menuScreen);
			} else if (cmds[1].equalsIgnoreCase("Delay")) {
				showScreen(delayScreen);
			} else if (cmds[1].equalsIgnoreCase("ShootTime")) {
				showScreen(shootTimeScreen);
			} else if (cmds[1].equalsIgnoreCase("Focus")) {
				// A new autofocus is requested only if the focus brackets are hidden or the last
				// request is over 2 seconds old, so repeated taps do not queue focus calls.
				if (focusIndicator.visible == false || (System.currentTimeMillis() - focusIndicator.startTime) > 2000){
					camera.autoFocus(this);
					focusIndicator.reset();
				}
			} else if (cmds[1].equalsIgnoreCase("Watch")) {
				activity.setUiState(0);
			} else if (cmds[1].equalsIgnoreCase("Mode")) {
				showScreen(modeScreen);
			} else if (cmds[1].equalsIgnoreCase("SelectAperture")) {
				showScreen(apertureScreen);
			}
		} else if (cmds[0].equalsIgnoreCase("Memu")) {
			if (cmds[1].equalsIgnoreCase("Res")) {
				showScreen(resolutionScreen);
			} else if (cmds[1].equalsIgnoreCase("EV")) {
				showScreen(evScreen);
			} else if (cmds[1].equalsIgnoreCase("WhiteBlance")) {
				showScreen(whiteBalanceScreen);
			} else if (cmds[1].equalsIgnoreCase("Effect")) {
				showScreen(effectScreen);
			} else if (cmds[1].equalsIgnoreCase("Delay")) {
				showScreen(delayScreen);
			} else if (cmds[1].equalsIgnoreCase("SceneMode")) {
				showScreen(sceneModeScreen);
			}
			else if (cmds[1].equalsIgnoreCase("SetPath")) {
		    	if (!ImageFileUtils.canWriteToDir(saveFolder)){
		    		String dir = getSaveDirectory();
		    		saveFolder = new File(dir);		    		
					showToast("Error!Save folder is error! \n,You will not be able to save photos.\nPlease set new archive folder.");					
					folderPicker.setDirectory(saveFolder);
 				}			
				showScreen(pathScreen);
			}
		} else if (cmds[0].equalsIgnoreCase("Res")) {
			int neww = Integer.parseInt(cmds[1]);
			int newh = Integer.parseInt(cmds[2]);
			// The flag is raised before the camera stops, so onPreviewFrame and the run loop skip
			// their work while native memory and bitmaps are freed and rebuilt. It is cleared only
			// after the new preview has started.
			changingResolution = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			camera.stopPreview();
			Camera.Parameters params = camera.getParameters();
			params.setPreviewSize(neww, newh);
			// The slot count is recomputed for the new size from the same budget, so smaller
			// resolutions get more slots. For example 320x240 gets four times as many as 640x480.
			bufferCount = calcBufferCount(neww, newh);
			halfBufferCount = bufferCount/2;
			Log.e("Aking", "Start ReDim");
			// Native frame memory is freed and collected before ReDimMem allocates the new ring,
			// which keeps old and new buffers from being held at once.
			GoFreeMem();
			System.gc();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ReDimMem(bufferCount, (int) (neww * newh * 1.5));
			Log.e("Aking", "Start ReSizeBuffer");
			ReSizeBuffer(neww, newh);
			previewWidth = neww;
			previewHeight = newh;
			Log.e("Aking", "Start setParameters");
			camera.setParameters(params);
			// The old full-size bitmap is recycled before its replacement is allocated for the
			// same reason.
			fullBitmap.recycle();
			System.gc();
			fullBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
			halfBitmap = Bitmap.createBitmap(previewWidth/2, previewHeight/2,
					Bitmap.Config.ARGB_8888);
			pixelBuffer = new int[previewWidth * previewHeight / 2 / 2];
			layoutFullPreview(previewWidth, previewHeight);

			camera.startPreview();
			Log.e("Aking", "S.ChangResolution");
			activity.fitPreview(neww, newh);
			changingResolution = false;
			Log.e("Aking", "Out");

			// In this state onPreviewFrame decodes each frame into fullBitmap so the user sees a
			// sample at the new resolution. "PreSol,OK" saves settings and "PreSol,NG" goes back
			// to the list.
			showScreen(previewSolScreen);
			state = STATE_CHANGEING_RESO;
		} else if (cmds[0].equalsIgnoreCase("EV")) {
			if (cmds[1].equalsIgnoreCase("Default")) {
				evSlider.resetValue();
			} else if (cmds[1].equalsIgnoreCase("OK")) {
				showScreen(mainScreen);
			}
		} else if (cmds[0].equalsIgnoreCase("WB")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
				showScreen(mainScreen);
			} else {
				Camera.Parameters p = camera.getParameters();
				p.setWhiteBalance(cmds[1]);
				camera.setParameters(p);
			}
		} else if (cmds[0].equalsIgnoreCase("EF")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
				showScreen(mainScreen);
			} else {
				Camera.Parameters p = camera.getParameters();
				p.setColorEffect(cmds[1]);
				camera.setParameters(p);
			}
		} else if (cmds[0].equalsIgnoreCase("Delay")) {
			delaySeconds = Integer.parseInt(cmds[1]);
			showScreen(mainScreen);
		} else if (cmds[0].equalsIgnoreCase("ShootTime")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
				// The chosen duration takes effect at the next recording, through the timed check
				// in the run loop.
				shootSeconds = (long) shootTimeSlider.value;
				shootTimeButton.primaryText = String.valueOf(shootSeconds) + "S";
				showScreen(mainScreen);
			}
			else if (cmds[1].equalsIgnoreCase("B")) {
				if (GetLock() == 1){
					shootSeconds = -1;
					shootTimeButton.primaryText = "B";
					showScreen(mainScreen);
				}
				else{	
					showPaidDialog();
				}
			}
		}
		else if (cmds[0].equalsIgnoreCase("Show")) {
			// SaveLow is always allowed. SaveHigh and the buy button save at full size only when
			// GetLock() returns 1, and otherwise show the purchase dialog.
			if (cmds[1].equalsIgnoreCase("SaveLow")) {
				
				SaveSmall();
				returnToPreview();
							
			} else if (cmds[1].equalsIgnoreCase("SaveHigh")) {
				if(GetLock()==1){
					SaveFull();
					returnToPreview();
				}
				else{
					showPaidDialog();
				}
			}
			else if (cmds[1].equalsIgnoreCase("Buy")) {
				if(GetLock()==1){
					SaveFull();
					returnToPreview();
				}
				else{
					showPaidDialog();
				}
			} 
			else if (cmds[1].equalsIgnoreCase("Share")) {							
					// Shares the last saved file through the system chooser. Because
					// lastPicturePath may hold an error message, the shared URI can point to a
					// file that does not exist.
					if (lastPicturePath != null){
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(lastPicturePath)));	
						activity.startActivity(Intent.createChooser(shareIntent, "Send your picture using:"));
					}
					returnToPreview();
			}
			else if (cmds[1].equalsIgnoreCase("NG")) {

				returnToPreview();
			}
		}
		else if (cmds[0].equalsIgnoreCase("PreSol")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
				saveSettings();
				returnToPreview();
			}
			else if (cmds[1].equalsIgnoreCase("NG")) {
				state = STATE_PREVIEW;
				showScreen(resolutionScreen);
			}
		} else if (cmds[0].equalsIgnoreCase("ColorTuning")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
				// Renders the native result at full resolution with the chosen exposure factor; a
				// 640x480 preview allocates a 307200-int array here. ImageFilters.drawTiled then
				// receives fullBitmap, resultBitmap and the three color slider values.
				int[] fullBuffer = new int[previewWidth * previewHeight];
				ExpBufferToRGBAndTurn(fullBuffer, exposureSlider.value);
				fullBitmap.setPixels(fullBuffer, 0, previewWidth, 0, 0, previewWidth, previewHeight);
				ImageFilters.drawTiled(fullBitmap, resultBitmap,hueSlider.value, saturationSlider.value,brightnessSlider.value);
				confirmSave();
			} else if (cmds[1].equalsIgnoreCase("NG")) {
				returnToPreview();
			}
		} else if (cmds[0].equalsIgnoreCase("Function")) {
			if (cmds[1].equalsIgnoreCase("0")) {
				shootMode = modeLightTrace;
				modeButton.setPrimaryText("LightTrace");
				apertureButton.visible = false;
				mainBuyButton.visible = false;
				returnToPreview();
			}
			else if (cmds[1].equalsIgnoreCase("1")) {
				shootMode = modeExposure;
				modeButton.setPrimaryText("Exposure");
				apertureButton.visible = true;
				mainBuyButton.visible = false;
				returnToPreview();
			}
			else if (cmds[1].equalsIgnoreCase("2")) {
				shootMode = modeDouble;
				modeButton.setPrimaryText("Double");
				apertureButton.visible = true;
				mainBuyButton.visible = false;
				returnToPreview();
			}
		}
		else if (cmds[0].equalsIgnoreCase("Aperture")) {
			// The index selects both the label and the value passed to SetAperture. "Aperture,5"
			// gives "f5.6" and index 5; an index past 10 throws.
			int index = Integer.parseInt(cmds[1]);
			apertureValue = apertureLabels[index];
			SetAperture(index);
			apertureButton.setPrimaryText(apertureLabels[index]);
			returnToPreview();
		}
		else if (cmds[0].equalsIgnoreCase("SceneMode")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
				returnToPreview();
			} else if (cmds[1].equalsIgnoreCase("30")) {
				Camera.Parameters p = camera.getParameters();
				camera.setParameters(p);
			} else if (cmds[1].equalsIgnoreCase("01")) {
				Camera.Parameters p = camera.getParameters();
				camera.setParameters(p);
			} else {
				Camera.Parameters p = camera.getParameters();
				p.setSceneMode(cmds[1]);
				camera.setParameters(p);
			}
		}
		else if (cmds[0].equalsIgnoreCase("Path")) {
			if (cmds[1].equalsIgnoreCase("OK")) {
		    	// The picked directory is accepted only if writable. It is then saved in
		    	// preferences and rescanned, and the picker stays open with a toast otherwise.
		    	if (ImageFileUtils.canWriteToDir(folderPicker.currentDir)){
		    		saveFolder = folderPicker.currentDir;
				    folderButton.setFile(saveFolder);
				    folderButton.renderBitmap();				    
					saveSettings();
					activity.scanMediaFiles(saveFolder);
					showScreen(mainScreen);
		    	}
		    	else{
					Toast.makeText(activity, "No write permissions!", Toast.LENGTH_SHORT).show();
		    	}
			
			}
		}
	}

    /**
     * Offers the event to every screen and records whether any widget consumed it. A press during
     * recording stops the shot, or in double mode first moves from the light-trace stage to the
     * exposure stage, so double mode needs two presses. In preview, a press on the main screen
     * that no widget took triggers the same debounced autofocus as the focus command. The method
     * always returns true.
     */
    public final boolean onTouchInput(MotionEvent e) {
    	boolean gs = false;
    	for (int i = 0; i < allScreens.length; i++) {
            gs |= allScreens[i].onTouch(e);
        }
        float x = e.getX();
        float y = e.getY();
    	if (e.getAction() == MotionEvent.ACTION_DOWN) {    
    		if (state == STATE_RECORDING) {	        	
	        	if (shootMode == modeLightTrace || shootMode == modeExposure){
	        		stopShooting();
	        	}
	        	else if (shootMode == modeDouble){
	        		if (doubleStage == 0){
	        			LightBufferToExpBuffer();
	        			doubleStage = 1;	
	        			if (shootMode == modeDouble){
	        				statusLabel.text = "Exposure";
	        			}
	        		}
	        		else if (doubleStage == 1){
	        			stopShooting();
	        		}
	        		       		
	        	}
	        }
	        else if (state == STATE_PREVIEW){
	        	if (mainScreen.visible && gs == false) {
	        		if (focusIndicator.visible == false || (System.currentTimeMillis() - focusIndicator.startTime) > 2000){
	        			camera.autoFocus(this);
	        			focusIndicator.reset();
	        		}
	        	}
	        }			
		}
		// threeFingerCount grows on each event whose third pointer is in the corner and resets
		// when it is outside. Events with other pointer counts leave it unchanged, so the overlay
		// appears on the eleventh qualifying event.
		int pointCount = e.getPointerCount();
		// holding three fingers in the bottom-left corner turns on the debug overlay
		if (pointCount == 3){
			float x3 = e.getX(2);
			float y3 = e.getY(2);
			if (x3 <= screenWidth / 10 && y3 > screenHeight * 9 / 10){
			threeFingerCount++;
			if (threeFingerCount > 10){
				debugOverlay = true;
				progressBar.visible = true;
				}
			}
			else{
				threeFingerCount = 0;
			}
		}
        return true;
    }
	
	
	
	/**
	 * Writes the keys initSession reads back: preview size, save path, and the bytes returned by
	 * OC stored as a string under "license". commit writes synchronously on the calling thread.
	 */
	public final void saveSettings() {
		SharedPreferences prefs = activity.getSharedPreferences("Setting.pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CameraW", previewWidth);
		editor.putInt("CameraH", previewHeight);
		byte[] b = OC();
		editor.putString("license", new String(b));
		editor.putString("Path", saveFolder.toString());
		editor.commit();
	}
	
	/**
	 * Applies zoom and exposure compensation to the camera at once and mirrors the slider label.
	 * The shoot-time slider only updates its label; the value is read when "ShootTime,OK" is
	 * pressed.
	 */
	@Override
	public final void onValueChanged(String name) {
		if (name == "ZOOM") {
			Camera.Parameters p = camera.getParameters();
			p.setZoom((int) zoomSlider.value);
			camera.setParameters(p);
			zoomLabel.text = zoomSlider.label;
		} else if (name == "EV") {
			Camera.Parameters p = camera.getParameters();
			p.setExposureCompensation((int) evSlider.value);
			camera.setParameters(p);
			evLabel.text = evSlider.label;
		} else if (name != "ISO" && name == "ShootTime") {
			shootTimeLabel.text = shootTimeSlider.label;
		}
	}
	
	/**
	 * Stops the preview, waits 2 seconds on the calling thread, then releases the camera. The
	 * camera field is not cleared, so later calls on it would use the released object.
	 */
	public final void releaseCamera() {
	    if(camera != null) {
	    	camera.stopPreview();
	    	previewing = false;
	    
	    	try{
	    		Thread.sleep(2000);
	    	}
	    	catch(InterruptedException ex){
	    		ex.printStackTrace();
	    	}
	    
	    	camera.release();
	    }
	}
	
	public final void showToast(String text){
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Hides every purchase button; initSession calls it when GetLock() returns 1.
	 */
	public final void lockButtons(){
		shootBuyButton.visible = false;
		timeBuyButton.visible = false;
		tuningBuyButton.visible = false;
		mainBuyButton.visible = false;
		saveBuyButton.visible = false;
	}

	/**
	 * Values of the state field that run, onDraw, onTouchInput and onPreviewFrame branch on; they
	 * only need to be distinct.
	 */
	final static int STATE_INITIALIZE = -1;
	final static int STATE_PREVIEW = 0;
	final static int STATE_RECORDING = 1;
	final static int STATE_PREPARE = 2;
	final static int STATE_DONE = 3;
	final static int STATE_DELAY = 4;
	final static int STATE_CHANGEING_RESO = 7;
	final static int STATE_SHOT_FINISH = 6;
	final static int STATE_TUNING = 8;



	Camera camera;
	public int previewWidth = 0;
	public int previewHeight = 0;
	Bitmap fullBitmap;
	Bitmap halfBitmap;
	Rect sourceRect = new Rect();
	Rect previewSourceRect = new Rect();
	Rect fullRect = new Rect();
	Rect previewRect = new Rect();
	Paint textPaint = new Paint();
	FpsCounter previewFps = new FpsCounter();
	FpsCounter playbackFps = new FpsCounter();

	

	boolean firstRun = false;
	int state = 0;
	long startTime = 0;
	/**
	 * Defaults only; initSession and resolution changes replace both from the memory budget.
	 */
	int bufferCount = 120;
	int halfBufferCount = 60;
	/**
	 * Cleared by startShooting and returnToPreview; the run loop sets it once it has launched
	 * consumer threads for the current shot.
	 */
	boolean consumerStarted = false;
	int queuedFrames = 0;

	HighSpeedCameraActivity activity;
	AlertDialog.Builder dialogBuilder;
	public String signatureKey = "";
	public String pendingKey = "";

	/**
	 * Background loop that runs until running is cleared. Each pass sleeps 15 ms and does nothing
	 * else while a resolution change is in progress. It decays the screen tilt, refreshes the
	 * displayed picture at a rate set by state and mode, launches consumer threads once the first
	 * frame is queued, and ends timed recordings and delay countdowns.
	 */
	@Override
	public void run(){
	
	while (running){
		try{
			Thread.sleep(15);	
		}
		catch (InterruptedException e){}
		if (!changingResolution){
			// The tilt shrinks by 20% per pass and snaps to 0 below 1. Starting from 40 it needs
			// about 17 passes, roughly a quarter second, since 40*0.8^17 ≈ 0.9.
			if (rotationAngle > 0){
				rotationAngle *= 0.8f;
			}
			if (rotationAngle < 1){
				rotationAngle = 0;
			}
			if (state == STATE_PREVIEW || state == STATE_CHANGEING_RESO){
				// The counter is reset at once, so preview redraws on every pass.
				frameCounter++;
				frameCounter = 0;	
				focusIndicator.update();
				postInvalidate();
			}
			else if (state == STATE_RECORDING){
				if (shootMode == modeLightTrace){
				frameCounter++;
				
				// Light-trace recording renders the small buffer and redraws on every second pass,
				// about every 30 ms plus processing time.
				if (frameCounter >= 2){
					
						updateProgress();
					SmallBufferToRGB(pixelBuffer);
					halfBitmap.setPixels(pixelBuffer, 0, previewWidth / 2, 0,
							0, previewWidth / 2, previewHeight / 2);					
				frameCounter = 0;
				
				postInvalidate();
				
				}
				}
				else if (shootMode == modeExposure){
					frameCounter++;
					if (frameCounter >= 2){
						updateProgress();
						ExpHelfToRGBMulitThread(pixelBuffer, 0, previewHeight);					
						halfBitmap.setPixels(pixelBuffer, 0, previewWidth / 2, 0,
								0, previewWidth / 2, previewHeight / 2);					
						frameCounter = 0;					
						postInvalidate();
					}
				}				
				else if (shootMode == modeDouble){
					if (doubleStage == 0){ // LightTrace
						frameCounter++;
						if (frameCounter >= 2){
							updateProgress();
							SmallBufferToRGB(pixelBuffer);
							halfBitmap.setPixels(pixelBuffer, 0, previewWidth / 2, 0,
									0, previewWidth / 2, previewHeight / 2);
							frameCounter = 0;
							postInvalidate();
						
						}
					}
					else{ // Exposure
						frameCounter++;
						// The test is always true after the increment, so the exposure stage of
						// double mode refreshes on every pass.
						if (frameCounter > 0){
							updateProgress();
							ExpHelfToRGBMulitThread(pixelBuffer, 0, previewHeight);					
							halfBitmap.setPixels(pixelBuffer, 0, previewWidth / 2, 0,
									0, previewWidth / 2, previewHeight / 2);	
							frameCounter = 0;
							postInvalidate();
						}
					}
				}	
				
			}
			else if (state == STATE_PREPARE || state == STATE_DONE || state == STATE_DELAY || state == 9) {
				frameCounter++;
				if (frameCounter >= 2) {
					frameCounter = 0;
					postInvalidate();					
				}
			}
			else if (state == STATE_SHOT_FINISH) {
				frameCounter++;
				if (frameCounter > 0){
					frameCounter = 0;
					postInvalidate();
				}
			}
			else if (state == STATE_TUNING) {
				frameCounter++;
				if (frameCounter > 0){
					frameCounter = 0;
					postInvalidate();
				}
			}			
			
			// Buffer consumer
			if ((state == STATE_RECORDING || state == STATE_PREPARE) && GetFactoryIndex() != GetConsumerIndex()) {
				
					if (consumerStarted == false) {
						if (shootMode == modeLightTrace){				
							ConsunerDecToBase(0);
							consumerStarted = true;
							consumerTask = new BufferConsumerLoop(this);
							consumerThread = new Thread(consumerTask);
							consumerThread.setPriority(Thread.NORM_PRIORITY);
							consumerThread.start();					
							// Light-trace and double modes use one consumer thread plus one worker
							// per extra core, so 4 cores give 1 + 3 threads. Double mode runs them
							// at maximum priority and light-trace at normal priority.
							if (cpuCount > 1){
							int workerCount = cpuCount - 1;
							workerTasks = new BufferConsumerLoop[workerCount];
							captureThreads = new Thread[workerCount];
							for (int i = 0; i < workerCount; i++) {
								workerTasks[i] = new BufferConsumerLoop(this);
								captureThreads[i] = new Thread(workerTasks[i]);
								captureThreads[i].setPriority(Thread.NORM_PRIORITY);
								captureThreads[i].start();
							}
							}
						}
						else if (shootMode == modeExposure){
							// Exposure mode starts a single worker at maximum priority and leaves
							// consumerThread as it was. stopShooting's join on consumerThread
							// therefore waits only if that thread is still alive from an earlier
							// shot.
							ExpConsunerDecToBase(0);
							consumerStarted = true;
							int workerCount = 1;
							workerTasks = new BufferConsumerLoop[workerCount];
							captureThreads = new Thread[workerCount];
							for (int i = 0; i <= 0; i++) {
								workerTasks[0] = new BufferConsumerLoop(this);
								captureThreads[0] = new Thread(workerTasks[0]);
								captureThreads[0].setPriority(Thread.MAX_PRIORITY);
								captureThreads[0].start();
							}
							
						}			
						else if (shootMode == modeDouble){							
							ConsunerDecToBase(0);
							consumerStarted = true;
							consumerTask = new BufferConsumerLoop(this);
							consumerThread = new Thread(consumerTask);
							consumerThread.setPriority(Thread.MAX_PRIORITY);
							consumerThread.start();					
							if (cpuCount > 1){
							int workerCount = cpuCount - 1;
							workerTasks = new BufferConsumerLoop[workerCount];
							captureThreads = new Thread[workerCount];
							for (int i = 0; i < workerCount; i++) {
								workerTasks[i] = new BufferConsumerLoop(this);
								captureThreads[i] = new Thread(workerTasks[i]);
								captureThreads[i].setPriority(Thread.MAX_PRIORITY);
								captureThreads[i].start();
							}
						}
						}
					} else if (shootMode == modeLightTrace || (shootMode == modeDouble && doubleStage == 0)) {
						factoryIndex = GetFactoryIndex();
						consumerIndex = GetConsumerIndex();				
						if (factoryIndex >= consumerIndex) {
							queuedFrames = bufferCount - (factoryIndex - consumerIndex);
						} else {
							queuedFrames = bufferCount - ((factoryIndex + bufferCount) - consumerIndex);
						}
						if (queuedFrames < halfBufferCount) {
							ConsumerMix();
						}
						if (state == STATE_PREPARE){
							ConsumerMix();
						}
					}
			}

			if (state == STATE_RECORDING) {						
				// A timed shot ends on the first pass after shootSeconds*1000 ms. With 10 seconds
				// that is just past 10000 ms; -1 skips the check.
				if (shootSeconds != -1 && System.currentTimeMillis() - startTime > 1000 * shootSeconds) {
					stopShooting();
					}					
				}				
			else if (state == STATE_DELAY) {
				// Adding 500 ms rounds the remaining time to the nearest second. With a 10 s delay
				// the label shows 10 at start and 9 after 600 ms, and it shows 0 during the last
				// 500 ms.
				long diff = ((delaySeconds*1000+countdownStart+500)-System.currentTimeMillis())/1000;
				countdownLabel.text = String.valueOf(diff);
				if (System.currentTimeMillis() - countdownStart > delaySeconds*1000){
					startShooting();
					}
				}
			
		}
	}
}

	int threeFingerCount = 0;
	/**
	 * Y-axis tilt in degrees that onDraw applies in preview. showScreen sets it to 40 and the run
	 * loop decays it.
	 */
	float rotationAngle = 0;
	int tickCount = 0;

	int frameCounter = 0;
	boolean running = true;
	int factoryIndex = 0;
	int consumerIndex = 0;
	
	int cpuCount = 1;
	/**
	 * Current capture mode, compared against the three mode fields below; navigate's "Function"
	 * commands change it.
	 */
	int shootMode = 0;
	int modeLightTrace = 0;
	int modeExposure = 1;
	int modeDouble = 2;
	/**
	 * Stage of double mode: 0 while light-trace frames are taken, 1 after the first touch switches
	 * to the exposure pass.
	 */
	int doubleStage = 0;

	/**
	 * A one-element placeholder; initSession and resolution changes size it to a quarter of the
	 * preview's pixels.
	 */
	int[] pixelBuffer = new int[1];

	boolean changingResolution = false;
	boolean shootPending = false;
	public File saveFolder = new File("/");
	/**
	 * Holds either the last saved file path or the error text returned by savePicture; sharing and
	 * EXIF tagging read it.
	 */
	String lastPicturePath="";
	public String apertureValue = "f5.6";
	public String exposureTime ="0.0";
	String[] apertureLabels = { "f1", "f1.4", "f2", "f2.8", "f4", "f5.6", "f8", "f11", "f16","f22","f32" };
	
	ArrayList<WheelMenu> menuPanels = new ArrayList<WheelMenu>();
	TextBitmapButton folderButton = new TextBitmapButton();
	int menuIndex = 0;
	/**
	 * Runs on the camera callback thread; the success flag is passed straight to the focus
	 * brackets, which the preview loop then updates.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera cam) {
        if (success) {
        	focusIndicator.setResult(true);
		} else {
			focusIndicator.setResult(false);
		}		
	}	
	/**
	 * In preview, tilts the whole canvas around the Y axis by rotationAngle, and the matching
	 * restore at the end depends on the same state test. During a resolution change it shows the
	 * sample frame in a red border. While recording or finishing it shows the half-size result,
	 * and in tuning it draws resultBitmap in a white border after the screens. The debug overlay
	 * draws at fixed pixel positions.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (state == STATE_PREVIEW) {
			android.graphics.Camera camera2 = new android.graphics.Camera();
			camera2.rotateY(-rotationAngle);
			Matrix transformMatrix = new Matrix();
			camera2.getMatrix(transformMatrix);
			canvas.save();
			canvas.concat(transformMatrix);
	      }
		else if (state == STATE_CHANGEING_RESO){
			canvas.drawColor(0xFFFFFFFF);
		}
		
		if (state == STATE_DONE || state == 9){
			framePaint.setColor(0xFFFFFFFF);
			canvas.drawBitmap(fullBitmap, fullRect, previewRect, null);
		}
		else if (state == STATE_CHANGEING_RESO){
			framePaint.setColor(0xFFFF0000);
			canvas.drawRect(previewRect.left-5, previewRect.top-5, previewRect.right+5, previewRect.bottom+5, framePaint);
			if (fullBitmap != null)
				canvas.drawBitmap(fullBitmap, fullRect, previewRect, null);
		}
		else if (state == STATE_RECORDING || state == STATE_SHOT_FINISH) {
			canvas.drawBitmap(halfBitmap, sourceRect, previewSourceRect, null);
		}

		for (int i = 0; i < allScreens.length; i++) {
			allScreens[i].draw(canvas);
		}			
		
		if (state == STATE_TUNING){
			framePaint.setColor(0xFFFFFFFF);
			canvas.drawRect(previewRect.left-5, previewRect.top-5, previewRect.right+5, previewRect.bottom+5, framePaint);
			canvas.drawBitmap(resultBitmap, fullRect, previewRect, null);
		}		
		if (debugOverlay) {
			textPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
			textPaint.setTextSize(30);
			if (state == STATE_PREVIEW || state == STATE_CHANGEING_RESO) {
				canvas.drawText("FPS=" + String.valueOf(previewFps.fps), 1330,
						120, textPaint);
			}
			if (state == STATE_RECORDING) {
				canvas.drawText("FPS=" + String.valueOf(playbackFps.fps), 1330,
						120, textPaint);
			}
			canvas.drawText(
					String.valueOf(queuedFrames) + "/"
							+ String.valueOf(bufferCount), 30, 160, textPaint);
			canvas.drawText("Mem=" + String.valueOf(freeMemory >> 20) + "M PicMaxCount="
					+ String.valueOf(bufferCount) + " W=" + String.valueOf(previewWidth) + " H=" + String.valueOf(previewHeight), 30, 210,
					textPaint);
			canvas.drawText("FreeMem=" + String.valueOf((MemoryUtil.freeMemory(activity) >> 20)) + "M TotalMem=" + String.valueOf((MemoryUtil.totalMemory() >> 20))+"M", 30,
					250, textPaint);
			canvas.drawText("Lock=" + String.valueOf(GetLock()), 30,
					280, textPaint);
			try{
			canvas.drawText("CPU=" + String.valueOf(cpuCount), 30,
					310, textPaint);
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
			canvas.drawText("Key=" + String.valueOf(cpuCount), 30,
					330, textPaint);
		}
		if (state == STATE_PREVIEW) {
			canvas.restore();
		}
	}
	/**
	 * Handles the back key as a two-level menu. First-level screens return to the main screen, and
	 * sub-screens return to the menu screen. On the main screen it returns false so the activity
	 * handles the key, and on any other screen the key is consumed without action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (menuScreen.visible == true || shootTimeScreen.visible == true|| modeScreen.visible == true){
			showScreen(mainScreen);
			return true;
		}
		else if (resolutionScreen.visible == true
	          || evScreen.visible == true
	          || whiteBalanceScreen.visible == true
	          || effectScreen.visible == true
	          || delayScreen.visible == true
	          || apertureScreen.visible == true
		) {
			showScreen(menuScreen);
			return true;
			} else if(mainScreen.visible == true) {
			return false;
			} else
				return true;
	}
	/**
	 * Runs for each preview frame. While recording it copies the frame into the native ring unless
	 * fewer than three slots are free; in preview it copies every frame. During a resolution
	 * change it decodes the frame into fullBitmap. The single registered buffer is handed back to
	 * the camera in every case, including while the resolution changes.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (!this.changingResolution) {
        if (state == STATE_RECORDING) {
        	int factoryIndex = GetFactoryIndex();
			int consumerIndex = GetConsumerIndex();			
			int blockCount = 0;
			// With bufferCount 100, factory 5 and consumer 90, the used count is 100 - 85 = 15, so
			// the frame is added because 15 < 98.
			if (factoryIndex >= consumerIndex) {
				blockCount = factoryIndex - consumerIndex;
			} else {
				blockCount = bufferCount - (consumerIndex - factoryIndex);
			}
			// drop the frame when the ring buffer is nearly full
			if (blockCount < bufferCount - 2)
              AddtoMem(data);
            playbackFps.tick();
        }
        else if (state == STATE_PREVIEW) {
        	AddtoMem(data);
            previewFps.tick();
        }
        else if (state == STATE_CHANGEING_RESO){
        	System.gc();        	
        	playbackFps.tick();
			// A new full-size int array is allocated for every frame in this state, 307200 ints
			// for 640x480, which is why collections run around it.
			int[] fullBuffer = new int[previewWidth * previewHeight];
        	Dec2BufferYUV444(data);
        	PreviceBufferToRGB(fullBuffer);
        	fullBitmap.setPixels(fullBuffer, 0, previewWidth, 0, 0, previewWidth, previewHeight);
        	System.gc();        	
        }
			
        }  
		cam.addCallbackBuffer(data);		
	}
	
}
