/*
 * Wraps a file for a Retrofit upload and reports progress while the body is written. writeTo
 * copies the file to the request stream in 4096-byte chunks and calls the listener after each
 * chunk with the bytes sent so far and the file length.
 */
package com.ixretro.api.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

public class ProgressiveTypedFile extends TypedFile {
	private static final int BUFFER_SIZE = 4096;
	private final ProgressListener mListener;

	public ProgressiveTypedFile(String mimeType, File file, ProgressListener listener) {
		super(mimeType, file);
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		FileInputStream in = null;
		int total = 0;
		// The length is read once, before the copy starts, and is passed to every progress call as
		// the maximum.
		long fileLength = file().length();
		try {
			in = new FileInputStream(file());
			byte[] buffer = new byte[BUFFER_SIZE];
			// read returns -1 only at end of file, so a zero-length file writes nothing and never
			// calls the listener.
			for (int i; (i = in.read(buffer)) != -1;) {
				total += i;
				out.write(buffer, 0, i);
				// The listener must be non-null. It is called after each chunk is written, so its
				// first value is the first chunk size, for example 4096 of 10000, then 8192, then
				// 10000.
				mListener.onProgress(total, fileLength);
			}
		}
		finally {
			// Only the input file is closed here; the caller's output stream is left open.
			if (in != null) {
				in.close();
			}
		}
	}

	public static interface ProgressListener {
		void onProgress(long progress, long max);
	}
}
