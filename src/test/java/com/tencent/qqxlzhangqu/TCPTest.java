/*
 * Checks the TCP client against a local ServerSocket on a free port: incoming bytes are cut into
 * whole packets by their leading two-byte big-endian length, whatever the read boundaries, and
 * sent bytes reach the peer unchanged. receive(null) returns null until a whole packet is
 * buffered, so tests poll it. Both tests wait for the client through its connected flag, and each
 * test's server and client are closed in tearDown.
 */
package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class TCPTest {
    ServerSocket server;
    TCP tcp;

    @After
    public void tearDown() throws Exception {
        // tcp stays null if the test fails before creating it.
        if (tcp != null) {
            tcp.disconnect();
        }
        server.close();
    }

    /**
     * Polls up to 200 times, 10 ms apart (about 2 s), and returns null on timeout so the assertion
     * fails instead of hanging.
     */
    static byte[] waitForPacket(TCP tcp) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            byte[] packet = tcp.receive(null);
            if (packet != null) {
                return packet;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void packetsSplitAcrossReadsComeBackWholeAndSendsGoOutUnchanged() throws Exception {
        server = new ServerSocket(0);
        tcp = new TCP("socket://127.0.0.1:" + server.getLocalPort());
        tcp.connect();
        Socket socket = server.accept();
        OutputStream out = socket.getOutputStream();
        // The first two bytes hold the whole packet's length, header included: 0,9 is 9 bytes and
        // 0,6 is 6.
        byte[] first = {0, 9, 1, 2, 3, 4, 5, 6, 7};
        byte[] second = {0, 6, 9, 8, 7, 6};

        // Only 4 of the 9 bytes arrive, so after 100 ms no packet may come out yet.
        out.write(first, 0, 4);
        out.flush();
        Thread.sleep(100);
        assertNull(tcp.receive(null));
        // The rest of the first packet and all of the second arrive together and must be split at
        // byte 9.
        out.write(first, 4, 5);
        out.write(second);
        out.flush();
        assertArrayEquals(first, waitForPacket(tcp));
        assertArrayEquals(second, waitForPacket(tcp));
        assertNull(tcp.receive(null));

        // more than the 10240-byte receive buffer arrives before it is read
        byte[] big = new byte[3000];
        // 3000 written high byte first; the last byte 7 checks the tail survives. Five copies make
        // 15000 bytes.
        big[0] = (byte) (3000 >> 8);
        big[1] = (byte) 3000;
        big[2999] = 7;
        for (int i = 0; i < 5; i++) {
            out.write(big);
        }
        out.flush();
        Thread.sleep(300);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(big, waitForPacket(tcp));
        }

        byte[] request = {0, 8, 0, 1, 0, 2, 42, 43};
        tcp.send(request, 0, request.length);
        InputStream in = socket.getInputStream();
        socket.setSoTimeout(2000);
        byte[] got = new byte[8];
        // read may return fewer bytes than asked, so it loops; the 2000 ms timeout makes a missing
        // byte fail rather than hang.
        for (int n = 0; n < got.length;) {
            n += in.read(got, n, got.length - n);
        }
        assertArrayEquals(request, got);

        // after disconnect the client closes the socket, so the server reads the end of the stream
        tcp.disconnect();
        assertEquals(-1, in.read());
    }

    @Test
    public void theServerClosingTheSocketEndsTheConnection() throws Exception {
        server = new ServerSocket(0);
        tcp = new TCP("socket://127.0.0.1:" + server.getLocalPort());
        tcp.connect();
        Socket socket = server.accept();
        // The wait lasts at most about 2 s.
        for (int i = 0; i < 200 && !tcp.connected; i++) {
            Thread.sleep(10);
        }
        assertTrue(tcp.connected);
        socket.close();
        for (int i = 0; i < 200 && tcp.connected; i++) {
            Thread.sleep(10);
        }
        assertFalse(tcp.connected);
    }
}
