/*
 * Part of the local replacement for the app's servers (mtconn, tc cloud service, mtc update/logo
 * pages, NTP), which cannot be reached here; the real server's console is not rebuilt.
 * This file answers SNTP (RFC 4330, versions 3 and 4) queries on UDP with the server's clock, for
 * the app's NtpUtil / SyncTimeTask.
 */
package localserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.function.LongSupplier;

class NtpResponder implements Runnable {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;
    private final LongSupplier clock;
    private final Thread thread;

    NtpResponder(int port, LongSupplier clock) throws SocketException {
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.clock = clock;
        this.thread = new Thread(this, "localserver-ntp");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                long received = clock.getAsLong();
                int version = (buf[0] >> 3) & 7;
                int mode = buf[0] & 7;
                if (in.getLength() < 48 || mode != 3 || version < 1 || version > 4) {
                    continue;
                }
                byte[] out = new byte[48];
                out[0] = (byte) ((version << 3) | 4);      // LI 0, client's version, mode 4 (server)
                out[1] = 1;                                 // stratum 1: primary reference
                out[2] = buf[2];                            // poll, as asked
                out[3] = (byte) -20;                        // precision about 1 us
                out[11] = 1;                                // root dispersion 1/65536 s
                out[12] = 'L';                              // reference id "LOCL"
                out[13] = 'O';
                out[14] = 'C';
                out[15] = 'L';
                putTimestamp(out, 16, received);            // reference timestamp
                System.arraycopy(buf, 40, out, 24, 8);      // originate = client's transmit timestamp
                putTimestamp(out, 32, received);            // receive timestamp
                putTimestamp(out, 40, clock.getAsLong());   // transmit timestamp
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("localserver: NTP " + e);
                }
            }
        }
    }

    private static void putTimestamp(byte[] b, int off, long epochMs) {
        long seconds = Math.floorDiv(epochMs, 1000L) + NTP_EPOCH_OFFSET;
        long fraction = (Math.floorMod(epochMs, 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (seconds >>> (24 - 8 * i));
            b[off + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
