/*
 * Fetches the current time from network servers over SNTP. getNetTime defers the blocking work to
 * an RxJava io thread. requestNetTime walks the list from getServers, splits each entry into host
 * and port, and hands it to requestTime. requestTime does one UDP exchange: it stamps a client
 * packet, checks the answer's header and its echoed stamp, and then converts the server's
 * timestamps with readTimeStamp to correct the local clock. The methods share no mutable state,
 * and each exchange opens and closes its own socket.
 */
package com.quarevia.mobiletoken.util;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Network time by SNTP (RFC 4330). The servers of R.array.ntp_servers are asked in order and the
 * first valid answer wins. The system property "mobiletoken.ntp" (comma-separated host[:port]
 * list) replaces that array when set, e.g. -Dmobiletoken.ntp=127.0.0.1:11123.
 */
public class NtpUtil {

    /**
     * Read again on every getServers call, so setting or clearing it at run time takes effect on
     * the next request.
     */
    public static final String NTP_SERVERS_PROPERTY = "mobiletoken.ntp";

    private static final int NTP_PORT = 123;
    /**
     * Read timeout for each server's answer; with several servers that fail to answer, a request
     * can wait this long once per server.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Size of both the request and the answer buffer; an answer shorter than this is rejected.
     */
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    /**
     * Sits in bits 3 to 5 of the first byte, next to the mode in bits 0 to 2.
     */
    private static final int NTP_VERSION = 3;
    /**
     * Leap indicator value 3 marks an unsynchronised server clock; such answers are refused.
     */
    private static final int NTP_LEAP_NOSYNC = 3;
    private static final int NTP_STRATUM_DEATH = 0;
    private static final int NTP_STRATUM_MAX = 15;

    /**
     * Byte offsets of the three 8-byte timestamps read or written in the 48-byte packet.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    // seconds from 1900-01-01 (NTP era 0) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Emits the current network time in epoch milliseconds once, or an error if no server
     * answered.
     */
    public static Observable<Long> getNetTime() {
        // fromCallable runs nothing until subscription, and each subscriber triggers a fresh
        // query; an IOException thrown by requestNetTime arrives as onError.
        return Observable.fromCallable(NtpUtil::requestNetTime)
                .subscribeOn(Schedulers.io());
    }

    private static long requestNetTime() throws IOException {
        // Stays null only when the list is empty, which selects the "no NTP server configured"
        // error.
        IOException lastError = null;
        for (String server : getServers()) {
            try {
                String host = server;
                int port = NTP_PORT;
                int colon = server.lastIndexOf(':');
                if (colon > 0 && colon == server.indexOf(':')) { // host:port, not bare IPv6
                    host = server.substring(0, colon);
                    port = Integer.parseInt(server.substring(colon + 1));
                }
                return requestTime(host, port);
            } catch (IOException e) {
                lastError = e;
            } catch (RuntimeException e) { // malformed entry
                lastError = new IOException("bad NTP server entry: " + server, e);
            }
        }
        // Only the error of the last server tried is reported; earlier failures are dropped.
        throw lastError != null ? lastError : new IOException("no NTP server configured");
    }

    private static List<String> getServers() {
        String[] servers;
        String override = System.getProperty(NTP_SERVERS_PROPERTY);
        // A blank value such as " " counts as unset and falls back to the resource array.
        if (override != null && !StringUtils.isEmpty(override.trim())) {
            // split keeps empty items such as the middle one of "a,,b"; the loop below drops them.
            servers = override.split(",");
        } else {
            servers = AppContext.getInstance().getResources().getStringArray(R.array.ntp_servers);
        }
        List<String> result = new ArrayList<>();
        for (String server : servers) {
            // Trimming lets "a, b" name two servers without their spaces.
            if (server != null && !server.trim().isEmpty()) {
                result.add(server.trim());
            }
        }
        return result;
    }

    /**
     * One SNTP exchange. The result is the local time at reception corrected by the clock offset
     * ((T2 - T1) + (T3 - T4)) / 2, where T1/T4 are local send/receive and T2/T3 the server's
     * receive/transmit timestamps.
     */
    private static long requestTime(String host, int port) throws IOException {
        // Name lookup happens before the socket opens; an UnknownHostException is an IOException,
        // so the caller moves on to the next server.
        InetAddress address = InetAddress.getByName(host);
        // try-with-resources closes the socket on every path, including each validation throw
        // below.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);

            // 3 | (3 << 3) = 27 (0x1B); the leap bits stay 0.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // wall clock for the timestamps, monotonic clock for the round trip
            final long requestTime = System.currentTimeMillis();
            // Round-trip length comes from nanoTime, so a wall-clock change during the exchange
            // does not skew the receive time.
            final long requestTicks = System.nanoTime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // The server should echo this transmit stamp as the answer's originate stamp; the byte
            // comparison below uses it to refuse stale or unrelated datagrams.
            byte[] sentTransmit = new byte[8];
            System.arraycopy(buffer, TRANSMIT_TIME_OFFSET, sentTransmit, 0, 8);

            socket.send(request);

            byte[] answer = new byte[NTP_PACKET_SIZE];
            DatagramPacket response = new DatagramPacket(answer, answer.length);
            // Blocks at most TIMEOUT_MS; a timeout raises SocketTimeoutException, an IOException.
            socket.receive(response);
            final long responseTicks = System.nanoTime();
            // T4 is taken as T1 plus the monotonic elapsed time, e.g. requestTime 1000 and
            // 42,000,000 ns elapsed give 1042.
            final long responseTime = requestTime + (responseTicks - requestTicks) / 1000000L;

            if (response.getLength() < NTP_PACKET_SIZE) {
                throw new IOException("short NTP answer from " + host);
            }
            // The first byte holds leap (top 2 bits) and mode (low 3 bits); the stratum is the
            // unsigned second byte.
            int leap = (answer[0] >> 6) & 0x3;
            int mode = answer[0] & 0x7;
            int stratum = answer[1] & 0xff;
            // An answer passes only with leap 0 to 2, mode 4 or 5 and stratum 1 to 15.
            if (leap == NTP_LEAP_NOSYNC || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum == NTP_STRATUM_DEATH || stratum > NTP_STRATUM_MAX) {
                throw new IOException("unusable NTP answer from " + host + ": leap=" + leap
                        + " mode=" + mode + " stratum=" + stratum);
            }
            for (int i = 0; i < 8; i++) {
                if (answer[ORIGINATE_TIME_OFFSET + i] != sentTransmit[i]) {
                    throw new IOException("NTP answer from " + host + " does not match the request");
                }
            }
            long transmitTime = readTimeStamp(answer, TRANSMIT_TIME_OFFSET);
            // readTimeStamp returns 0 only for an all-zero field, which a server sends when it has
            // no time to give.
            if (transmitTime == 0) {
                throw new IOException("zero transmit time from " + host);
            }
            long receiveTime = readTimeStamp(answer, RECEIVE_TIME_OFFSET);

            // Example: T1=1000, T2=1510, T3=1512, T4=1042 give ((510) + (470)) / 2 = 490, so the
            // result is 1532, which is T3 plus half the 40 ms network delay.
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            return responseTime + clockOffset;
        }
    }

    /**
     * Big-endian unsigned 32-bit read; masking each byte with 0xffL stops sign extension of
     * negative bytes.
     */
    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * NTP timestamp (seconds since 1900 . 32-bit fraction) to epoch milliseconds; 0 stays 0. A
     * clear top bit of the seconds means era 1 (from 2036-02-07).
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        // The fraction is scaled to milliseconds, e.g. 0x80000000 * 1000 >>> 32 = 500; the product
        // stays well inside a long.
        return ((seconds - OFFSET_1900_TO_1970) * 1000L) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        // Masking to 32 bits wraps era-1 times, which readTimeStamp maps back through its top-bit
        // rule.
        long seconds = (time / 1000L + OFFSET_1900_TO_1970) & 0xffffffffL;
        // Example: time % 1000 = 500 gives (500 << 32) / 1000 = 0x80000000, half a second.
        long fraction = ((time % 1000L) << 32) / 1000L;
        // Seconds and then fraction are written big-endian, as read32 reads them.
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) seconds;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) fraction;
    }
}
