/*
 * Tests that each start a local SspServer with a quota and log in a real SmsProxy over loopback.
 * They then drive sends and server-pushed messages and check two things: the answers read through
 * getServerMessage and the lines the server writes to the shared log buffer. Every test except the
 * session-id one calls start first, which sets the server field that the others use. The server
 * logs from its own threads, so awaitLog polls for a line instead of reading the log once. The
 * class-wide 30-second timeout ends any test stuck in getServerMessage or awaitLog.
 */
package com.ld.mas.sspApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ssp.SspServer;

/**
 * Drives a real SmsProxy against the gateway stand-in (stubs/ssp/SspServer) on a loopback port.
 */
@Timeout(30)
class SmsProxyTest {
    /**
     * Two well-formed 11-digit recipients; their order fixes the order of delivery reports
     * asserted in the two-send test.
     */
    private static final String[] MOBILES = {"13800138000", "13900139000"};

    /**
     * JUnit creates a new instance per test, so each test gets its own empty log.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private SspServer server;

    private SmsProxy start(int quota) throws Exception {
        // Port 0 lets the OS pick a free port, which getPort then reports. The autoflushing
        // PrintStream makes each logged line visible in the buffer at once.
        server = new SspServer(0, "user01", "secret", quota, new PrintStream(log, true, "UTF-8"));
        SmsProxy proxy = new SmsProxy();
        // A successful login returns 0.
        assertEquals(0, proxy.initSSPServer("127.0.0.1", server.getPort(), "user01", "secret"));
        return proxy;
    }

    private String log() {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    /** How many times the stand-in has logged text. */
    private int logged(String text) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every occurrence
        // even at the very end. For example, "aXbX" split on "X" gives ["a","b",""], so 3-1=2.
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    /** Waits until the stand-in has logged text count times. */
    private void awaitLog(String text, int count) throws InterruptedException {
        // Polls every 20 ms with no limit of its own; the class timeout stops it.
        while (logged(text) < count) {
            Thread.sleep(20);
        }
    }

    private static long seqId() {
        return SessionIdGenerator.getInstance().getSeqId();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void logIn() throws Exception {
        SmsProxy proxy = start(100);
        // Reports 0 while the login holds.
        assertEquals(0, proxy.isConnected());

        // The server answers a bad password with status 3, and the thrown message ends with that
        // result.
        Exception wrongPassword = assertThrows(Exception.class,
                () -> new SmsProxy().initSSPServer("127.0.0.1", server.getPort(), "user01", "wrong"));
        assertTrue(wrongPassword.getMessage().endsWith("result=3"), wrongPassword.getMessage());
        // A bare socket that never answers: the seven-character user fails with result=5 without
        // any reply from the other side.
        try (ServerSocket gateway = new ServerSocket(0)) {
            Exception longUser = assertThrows(Exception.class,
                    () -> new SmsProxy().initSSPServer("127.0.0.1", gateway.getLocalPort(), "user012", "secret"));
            assertTrue(longUser.getMessage().endsWith("result=5"), longUser.getMessage());
            Socket refused = gateway.accept();
            // The five-second timeout makes a socket left open fail the read instead of hanging.
            refused.setSoTimeout(5000);
            // A first read that returns end of stream shows the proxy wrote no bytes and closed
            // the connection.
            assertEquals(-1, refused.getInputStream().read(), "the refused login's socket is closed");
        }
    }

    @Test
    void sendSmTwiceGivesResponsesAndReports() throws Exception {
        SmsProxy proxy = start(100);
        long first = seqId();
        long second = seqId();
        proxy.sendSm(utf8("hello"), MOBILES, first, 0);
        proxy.sendSm(utf8("world"), MOBILES, second, 0);

        List<Long> responseSeqs = new ArrayList<Long>();
        List<String> reportMobiles = new ArrayList<String>();
        // Six messages are expected: one response per send (2) plus one report per mobile per send
        // (2×2=4).
        for (int i = 0; i < 6; i++) {
            ServerAnswer msg = proxy.getServerMessage();
            if (msg instanceof SubmitResponse) {
                assertEquals(0, msg.getStatus());
                responseSeqs.add(msg.getSeq());
            } else {
                assertEquals("DELIVRD", ((SubmitReport) msg).getStat());
                reportMobiles.add(((SubmitReport) msg).getMobile());
            }
        }
        // Responses come back in submission order, matched by the seq ids passed to sendSm.
        assertEquals(Arrays.asList(first, second), responseSeqs);
        // The first send's reports arrive before the second's, each in MOBILES order.
        assertEquals(Arrays.asList(MOBILES[0], MOBILES[1], MOBILES[0], MOBILES[1]), reportMobiles);
        // The server decoded the second content as UTF-8 text.
        assertTrue(log().contains("content=world"), log());
    }

    @Test
    void sendSmWithLongNumber() throws Exception {
        SmsProxy proxy = start(100);
        // This overload takes a long number, and the log shows "1234" reached the server intact.
        proxy.sendSm(utf8("hello"), MOBILES, "1234", seqId(), 0);

        ServerAnswer response = proxy.getServerMessage();
        assertTrue(response instanceof SubmitResponse);
        assertEquals(0, response.getStatus());
        assertTrue(log().contains("longNum=1234 status=0"), log());
    }

    @Test
    void sendWappush() throws Exception {
        SmsProxy proxy = start(100);
        proxy.sendWappush(utf8("http://example.com/a"), MOBILES, "123", seqId(), 0);

        ServerAnswer response = proxy.getServerMessage();
        // A wappush is answered with its own response command, not SSP_SUBMIT_RESP.
        assertEquals(ConstantDefine.SSP_WAPPUSH_SUBMIT_RESP, response.getCmd());
        assertEquals(0, response.getStatus());
        assertTrue(log().contains("longNum=123 status=0"), log());
    }

    @Test
    void badInputThrowsAndSendsNothing() throws Exception {
        SmsProxy proxy = start(100);
        // A ten-digit mobile, empty content and a non-digit long number must each throw.
        assertThrows(Exception.class, () -> proxy.sendSm(utf8("hi"), new String[] {"1380013800"}, seqId(), 0));
        assertThrows(Exception.class, () -> proxy.sendSm(new byte[0], MOBILES, seqId(), 0));
        assertThrows(Exception.class, () -> proxy.sendSm(utf8("hi"), MOBILES, "12a4", seqId(), 0));

        proxy.sendSm(utf8("hi"), MOBILES, seqId(), 0);
        assertEquals(0, proxy.getServerMessage().getStatus());
        // Exactly one SUBMIT was logged, so none of the three rejected calls wrote a packet.
        assertEquals(1, logged("SUBMIT seq="), log());
    }

    @Test
    void upstreamSmsIsAnswered() throws Exception {
        SmsProxy proxy = start(100);
        // Chinese text checks that the content survives the UTF-8 round trip into DeliverMsg.
        long msgId = server.mo(MOBILES[0], "1065712345", "你好，世界");

        DeliverMsg deliver = (DeliverMsg) proxy.getServerMessage();
        assertEquals(MOBILES[0], deliver.getSrcAddr());
        assertEquals("1065712345", deliver.getDestAddr());
        assertEquals("你好，世界", deliver.getSmContent());
        assertEquals(msgId, deliver.getMsgId());
        // The proxy acknowledges the deliver on its own, echoing the same seq and msgId.
        awaitLog("DELIVER_RESP seq=" + deliver.getSeq() + " msgId=" + msgId, 1);
    }

    @Test
    void remainCountWarningIsAnswered() throws Exception {
        // A quota of 12 minus three mobiles leaves 9, which is at or below the server's threshold
        // of 10 for sending a remain notice.
        SmsProxy proxy = start(12);
        proxy.sendSm(utf8("hi"), new String[] {MOBILES[0], MOBILES[1], "13700137000"}, seqId(), 0);

        ServerAnswer msg;
        // Responses and reports arrive first, so they are skipped until the RemainNotifyMsg.
        do {
            msg = proxy.getServerMessage();
        } while (!(msg instanceof RemainNotifyMsg));
        assertEquals(9, ((RemainNotifyMsg) msg).getRemainCount());
        awaitLog("REMAIN_NOTIFY_RESP seq=" + msg.getSeq(), 1);
    }

    @Test
    void linkIsKeptAndLoggedInAgain() throws Exception {
        SmsProxy proxy = start(100);
        // The proxy sends its own keep-alive without prompting; server.test then checks that it
        // also answers one.
        awaitLog("ACTIVE_TEST seq=", 1);
        server.test();
        awaitLog("ACTIVE_TEST_RESP seq=", 1);

        server.close();
        // After the server drops the link, a second CONNECT shows that the proxy logged in again
        // by itself.
        awaitLog("CONNECT seq=", 2);
        proxy.sendSm(utf8("again"), MOBILES, seqId(), 0);
        ServerAnswer response = proxy.getServerMessage();
        assertTrue(response instanceof SubmitResponse);
        assertEquals(0, response.getStatus());
    }

    @Test
    void sessionIdsDifferAndFitIn24Bits() {
        long first = seqId();
        long second = seqId();
        assertNotEquals(first, second);
        // Both ids must stay below 2^24 = 16777216.
        assertTrue(first < 1 << 24 && second < 1 << 24);
    }
}
