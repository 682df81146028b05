/*
 * Declares the operations a transport offers: opening a URL, starting and stopping, reading and
 * writing byte buffers, flushing, and handling commands and packets.
 */
package app.transport;

import app.transport.client.core.Command;
import app.transport.client.core.packet.Packet;

public interface Transport {
    void open(String url);

    void start();

    void stop();

    void readBuffer(byte[] buffer);

    void handleCommand(Command command);

    void sendPacket(Packet packet);

    void setSource(int width, String format);

    void writeBuffer(byte[] buffer);

    void flush();

    void writeData(byte[] data, boolean flag);
}
