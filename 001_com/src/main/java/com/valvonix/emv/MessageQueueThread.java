/*
 * Consumer thread that takes ByteBlock packets from a CommandTransport's list one at a time,
 * oldest first, and hands each to CommandTransport.handlePacket. While the list is empty it waits
 * on the transport's lock, so it wakes only when that lock is notified or the thread is
 * interrupted.
 */
package com.valvonix.emv;

final class MessageQueueThread extends Thread {
    boolean running = false;
    private CommandTransport processor;
    MessageQueueThread(CommandTransport transport) {
        this.processor = transport;
    }

    @Override
    public final void run() {
        // "running" is the stop flag: the loop ends once it is set
        while (!this.running) {
            while (!this.running && this.processor.packets.size() <= 0) {
                synchronized (this.processor.lock) {
                    try {
                        if (this.processor.packets.size() <= 0) this.processor.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (!this.running) {
                CommandTransport.handlePacket(this.processor, (ByteBlock) this.processor.packets.remove(0));
            }
        }
    }
}
