/*
 * Static helpers that close readers, writers, streams and channels while swallowing IOException,
 * and that drain an InputStream in fixed-size chunks, either into a byte array or through an
 * IOCallback. Both draining methods close the input when they finish and rethrow an IOException as
 * the unchecked ResourceException.
 */
package com.lanrotor.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channel;

public class IOUtils {

	/**
	 * Chunk size used when the caller passes null or 0.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	public static void closeQuietly(Reader reader) {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {

		}
	}

	public static void closeQuietly(Writer writer) {
		try {
			if (writer != null)
				writer.close();
		} catch (IOException e) {

		}
	}

	public static void closeQuietly(InputStream inputSteam) {
		try {
			if (inputSteam != null)
				inputSteam.close();
		} catch (IOException e) {

		}
	}

	public static void closeQuietly(OutputStream outputStream) {
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (IOException e) {

		}
	}

	public static void closeQuietly(Channel channel) {
		try {
			if (channel != null)
				channel.close();
		} catch (IOException e) {

		}
	}

	public static byte[] toBytes(InputStream input) {
		return toBytes(input, null, null);
	}

	public static byte[] toBytes(InputStream input, Integer bufferSize) {
		return toBytes(input, bufferSize, null);
	}

	public static byte[] toBytes(InputStream input, Integer bufferSize,
			IOCallback ioCallback) {
		bufferSize = getBufferSize(bufferSize);
		byte[] buf = new byte[bufferSize];
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		try {
			int len;
			// A read that returns 0 ends the loop just as the end-of-stream value -1 does.
			while ((len = input.read(buf)) > 0) {
				byteArrayOutput.write(buf, 0, len);
				if (ioCallback != null)
					ioCallback.doInIO(buf, len, byteArrayOutput.size(), 0);
			}
			return byteArrayOutput.toByteArray();
		} catch (IOException e) {
			throw new ResourceException(e);
		} finally {
			closeQuietly(byteArrayOutput);
			closeQuietly(input);
		}
	}

	public static int read(InputStream input, Integer bufferSize,
			int totalLength, IOCallback ioCallback) {
		bufferSize = getBufferSize(bufferSize);
		byte[] buf = new byte[bufferSize];
		int total = 0;
		try {
			int len;
			while ((len = input.read(buf)) > 0) {
				// Without a callback the data is read and discarded, and total stays 0 because it
				// is only counted inside this branch.
				if (ioCallback != null) {
					total += len;
					// A false return ends reading at once: after three full 1024-byte chunks, for
					// example, 3072 is returned.
					if (!ioCallback.doInIO(buf, len, total, totalLength))
						return total;
				}
			}
			return total;
		} catch (IOException e) {
			throw new ResourceException(e);
		} finally {
			closeQuietly(input);
		}
	}

	private static int getBufferSize(Integer bufferSize) {
		return ((bufferSize != null) && (bufferSize != 0)) ? bufferSize
				: DEFAULT_BUFFER_SIZE;
	}
}
