/*
 * Unzips a book archive and serves its image files as pages to a CurlView. openBook must run
 * before any page method. It extracts the archive, keeps the extracted directory and the sorted
 * file names, and then calls onFinishLoading on the owning context. Each curl page holds two
 * images: the front is the file at twice the page index, and the back is the next file, mirrored.
 * getCurrentPages returns the two images visible around a page index, for a zoomed view.
 */
package com.torlazo.qualitytime.call.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.torlazo.qualitytime.utils.DummyCallbacks;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.curl.CurlPage;
import com.torlazo.qualitytime.utils.curl.CurlView;

import java.io.File;
import java.util.Arrays;

public class StoryBookManager implements CurlView.PageProvider {
	
	private File mDir;
	private String[] mFiles;
	
	public interface Callbacks {
		public void onFinishLoading();
	}
	
	private Callbacks mCallbacks = DummyCallbacks.getInstance();
	
	private Context mContext;
	private String mZipFilePath;
	
	public StoryBookManager(Context context, String zipFilePath) {
		mContext = context;
		mZipFilePath = zipFilePath;
		
		// The context doubles as the callback target, so constructing with any context that does
		// not implement Callbacks fails at once.
		if (!(mContext instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement StoryBookManager.Callbacks");
		}

		mCallbacks = (Callbacks) mContext;
	}

	public void openBook() {
		// If unzipping fails, mDir and mFiles stay null and onFinishLoading never fires, so the
		// caller keeps waiting.
		if (Utilities.unzip(mContext, mZipFilePath)) {
			mDir = Utilities.getUnzippedPath(mZipFilePath);
			
			mFiles = mDir.list();
			// Sorting by name sets page order. The sort is lexicographic, so "10.jpg" comes before
			// "2.jpg" unless names are zero-padded.
			Arrays.sort(mFiles);
			
			Utilities.logD(">>> mFiles.length = " + mFiles.length);
			
			for (String file : mFiles) {
				Utilities.logD(">>> " + file);
			}
			
			mCallbacks.onFinishLoading();
		}
	}

	@Override
	public int getPageCount() {
		// Two files make one page, rounding up. For example, 5 files give (5 + 1) >> 1 = 3 pages,
		// and the last page has no back image. Before openBook the count is 0.
		return mFiles != null ? (((mFiles.length + 1) >> 1)) : 0;
	}

	@Override
	public void updatePage(CurlPage page, int width, int height, int index) {
		Utilities.logD("page = " + index);
		Utilities.logD("mFiles[index] = " + mFiles[index]);
		
		// Page index 2 uses file 4 as the front and file 5 as the back.
		int pageNumber = index << 1;
		
		if (pageNumber < mFiles.length) {
			Bitmap bitmap = BitmapFactory.decodeFile(mDir.getAbsolutePath() + "/" + mFiles[pageNumber]);
			Bitmap front = Bitmap.createScaledBitmap(bitmap, width, height, true);
			page.setTexture(front, 1);
		}
		
		if (pageNumber + 1 < mFiles.length) {
			Bitmap bitmap = BitmapFactory.decodeFile(mDir.getAbsolutePath() + "/" + mFiles[pageNumber + 1]);
			
			// mirror horizontally for the back side of the page
			Matrix m = new Matrix();
			m.postScale(-1, 1);
			// The back image is flipped horizontally so it reads correctly once the curled page
			// shows its reverse side.
			Bitmap back = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
			back = Bitmap.createScaledBitmap(back, width, height, true);
			
			page.setTexture(back, 2);
		}
	}

	public Bitmap[] getCurrentPages(int index) {
		Bitmap bmp1 = null, bmp2 = null;
		
		// For index 2, bmp1 is file 3 (the back of page 1, the left page) and bmp2 is file 4 (the
		// front of page 2, the right page). At index 0, pageNumber is -2, so bmp1 stays null. Past
		// the end, bmp2 is null.
		int pageNumber = (index - 1) << 1;
		
		// bmp1
		if (pageNumber >= 0 && pageNumber + 1 < mFiles.length) {
			bmp1 = BitmapFactory.decodeFile(mDir.getAbsolutePath() + "/" + mFiles[pageNumber + 1]);
		}
		
		pageNumber = index << 1;
		
		// bmp2
		if (pageNumber < mFiles.length) {
			bmp2 = BitmapFactory.decodeFile(mDir.getAbsolutePath() + "/" + mFiles[pageNumber]);
		}
		
		return new Bitmap[] { bmp1, bmp2 };
	}
}
