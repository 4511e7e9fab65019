/*
 * Handler bound to the reader thread's looper; it ignores every message and keeps no reference to
 * the reader it is given.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ReaderThreadHandler extends Handler {
	ReaderThreadHandler(SerialCardReader reader, Looper looper) {
		super(looper);
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		default:
			return;
		}
	}
}
