package com.veldetix.sdk.packet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives a finished packet on the main looper. AFHttpUrlConnectionPacket.process sends it a
 * Message whose obj is the packet.
 */
public abstract class AFHttpPacketHandler<T extends AFHttpUrlConnectionPacket> extends Handler {

    public AFHttpPacketHandler() {
        // Bound to the main looper, so onFinish runs on the main thread whichever pool thread
        // finished the packet.
        super(Looper.getMainLooper());
    }

    /**
     * Called on the main thread once the packet has finished, whether it failed or not.
     */
    public abstract void onFinish(T packet);

    /**
     * A packet canceled before the message is handled is not passed on.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // Unchecked cast: the message must come from the packet's own process call.
        T packet = (T) msg.obj;
        if (!packet.isCanceled()) {
            onFinish(packet);
        }
    }
}
