/*
 * Shows the subdirectories of one folder as a list, with a path label, and moves between folders
 * when an entry is chosen. init sizes the list and label from the screen size and makes this
 * object the list's callback, so the list calls navigate with an entry's payload. navigate
 * resolves that payload against currentDir and calls setDirectory, which rebuilds the entries and
 * the label. The list must be set up before the first setDirectory, which is why init calls it
 * last.
 */
package com.braridor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;

public final class FileBrowser extends Widget implements PathSelectListener {

	public File currentDir;
	WheelMenu list = new WheelMenu();
	TextLabel pathLabel = new TextLabel();
	float scrollOffset = 0;

	Context context;
	Bitmap background;

	public final void init(Context context, int width, int height, File startDir,
			Bitmap listBitmap, Bitmap textBitmap) {
		left = 0;
		top = 0;
		this.width = width;
		this.height = height;
		// Twelve rows fit the height: a height of 1200 gives 100-pixel rows, and the label text
		// size is 40% of that, 40.
		int itemHeight = height / 12;
		this.context = context;

		this.background = listBitmap;
		list.setupWithInset(width, height, itemHeight);
		list.callback = this;

		// configure path text label
		pathLabel.configure("Dir:", (int) (itemHeight * .4f), 10, 0, width - 20,
				itemHeight, textBitmap);

		// open the start directory
		setDirectory(startDir);
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			list.draw(g);
			pathLabel.draw(g);
		}
	}

	public final void setDirectory(File file) {
		currentDir = file;
		File[] flist = currentDir.listFiles();
		list.items.clear();
		// The '..' entry appears only when a parent exists, so a root folder has none; its payload
		// '..' is what navigate treats as going up.
		if (currentDir.getParentFile() != null)
			list.addItem("..", background, "..");

		// listFiles gives null when the folder cannot be listed, and the list then holds at most
		// the '..' entry; plain files are skipped.
		if (flist != null) {
			for (int d = 0; d < flist.length; d++) {
				if (flist[d].isDirectory())
					list.addItemSized(flist[d].getName(), background,
							flist[d].getName(), 18);
			}
		}

		pathLabel.text = currentDir.toString();
	}

	@Override
	public final void navigate(String path) {
		// A target that cannot be read is not opened and a toast is shown instead, so currentDir
		// and the list keep their old contents.
		File newFile = path.equals("..") ? currentDir.getParentFile() : new File(
				currentDir, path);
		if (newFile.canRead()) {
			setDirectory(newFile);
		} else
			Toast.makeText(context, "No permissions!", Toast.LENGTH_SHORT)
					.show();
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		if (visible) {
			// forward touch to the list
			list.onTouch(event);
		}
		// Reports the touch as not consumed, whatever the list did with it.
		return false;
	}

}
