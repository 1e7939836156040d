/*
 * Stand-in for the SSP gateway, for tests and for trying the library where no gateway is at hand.
 * It is not the gateway: it speaks the wire as SmsProxy writes and reads it, on loopback only, and
 * writes one decoded line per packet it gets.
 *   java -cp target/classes stubs/ssp/SspServer.java PORT USER PASSWORD QUOTA
 * then type "mo MOBILE SERVICECODE TEXT", "test" or "close" to act on the logged-in clients.
 */
package ssp;

import com.ld.mas.sspApi.ConstantDefine;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class SspServer {
    private static final String[] NAMES = {null, "CONNECT", "TERMINATE", "SUBMIT", "ACTIVE_TEST", "REPORT",
            "DELIVER", "REMAIN_NOTIFY", "WAPPUSH_SUBMIT"};

    private final String user;
    private final String password;
    private final PrintStream log;
    private final ServerSocket server;
    /** logged-in clients */
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final AtomicLong msgIds = new AtomicLong();
    private final AtomicLong seqs = new AtomicLong();
    private int quota;

    public static void main(String[] args) throws Exception {
        SspServer ssp = new SspServer(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]),
                System.out);
        System.out.println("SSP stand-in listening on 127.0.0.1:" + ssp.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 4);
            if (words[0].equals("mo") && words.length == 4) {
                ssp.mo(words[1], words[2], words[3]);
            } else if (words[0].equals("test")) {
                ssp.test();
            } else if (words[0].equals("close")) {
                ssp.close();
            } else {
                System.out.println("commands: mo MOBILE SERVICECODE TEXT | test | close");
            }
        }
    }

    public SspServer(int port, String user, String password, int quota, PrintStream log) throws IOException {
        this.user = user;
        this.password = password;
        this.quota = quota;
        this.log = log;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Sends a DELIVER (upstream SMS) to every logged-in client; returns its message id. */
    public long mo(String mobile, String serviceCode, String text) {
        long msgId = msgIds.incrementAndGet();
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        for (Socket client : clients) {
            send(client, packet(ConstantDefine.SSP_DELIVER, seqs.incrementAndGet(), 8 + 21 + 11 + 1 + content.length)
                    .putLong(msgId).put(Arrays.copyOf(serviceCode.getBytes(), 21))
                    .put(Arrays.copyOf(mobile.getBytes(), 11)).put((byte) 0).put(content));
        }
        return msgId;
    }

    /** Sends an ACTIVE_TEST to every logged-in client. */
    public void test() {
        for (Socket client : clients) {
            send(client, packet(ConstantDefine.SSP_ACTIVE_TEST, seqs.incrementAndGet(), 0));
        }
    }

    /** Closes every client connection. */
    public void close() {
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                int length = in.readInt();
                long cmd = in.readInt() & 0xffffffffL;
                long seq = in.readInt() & 0xffffffffL;
                byte[] body = new byte[length - ConstantDefine.HEADER_LEN];
                in.readFully(body);
                handle(client, cmd, seq, ByteBuffer.wrap(body));
            }
        } catch (Exception e) {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private void handle(Socket client, long cmd, long seq, ByteBuffer body) throws Exception {
        if (cmd == ConstantDefine.SSP_CONNECT) {
            String name = text(body, 6);
            byte[] authenticator = new byte[16];
            body.get(authenticator);
            body.get();
            int timestamp = body.getInt();
            int status = name.equals(user) && MessageDigest.isEqual(authenticator, authenticator(timestamp)) ? 0 : 3;
            log.println("CONNECT seq=" + seq + " user=" + name + " status=" + status);
            send(client, packet(ConstantDefine.SSP_CONNECT_RESP, seq, 21).putInt(status));
            if (status != 0) {
                closeQuietly(client);
            } else {
                clients.add(client);
            }
        } else if (cmd == ConstantDefine.SSP_SUBMIT || cmd == ConstantDefine.SSP_WAPOUSH_SUBMIT) {
            submit(client, cmd, seq, body);
        } else if (cmd == ConstantDefine.SSP_ACTIVE_TEST) {
            log.println("ACTIVE_TEST seq=" + seq);
            send(client, packet(ConstantDefine.SSP_ACTIVE_TEST_RESP, seq, 0));
        } else if (cmd == ConstantDefine.SSP_DELIVER_RESP) {
            log.println("DELIVER_RESP seq=" + seq + " msgId=" + body.getLong());
        } else {
            log.println(name(cmd) + " seq=" + seq + " bodyLen=" + body.capacity());
        }
    }

    /** SUBMIT: count, mobiles, content length (2), content, long number (the rest, up to 8);
     *  WAPPUSH_SUBMIT: count, mobiles, content length (1), content, long number (none or 5, zero-padded). */
    private void submit(Socket client, long cmd, long seq, ByteBuffer body) {
        boolean wappush = cmd == ConstantDefine.SSP_WAPOUSH_SUBMIT;
        List<String> mobiles = new ArrayList<String>();
        String content = null;
        String longNum = null;
        int status = 1;
        try {
            int count = body.get() & 0xff;
            for (int i = 0; i < count; i++) {
                mobiles.add(text(body, 11));
            }
            byte[] bytes = new byte[wappush ? body.get() & 0xff : body.getShort() & 0xffff];
            body.get(bytes);
            content = new String(bytes, StandardCharsets.UTF_8);
            int rest = body.remaining();
            longNum = text(body, rest);
            if (wappush ? rest == 0 || rest == 5 : rest <= 8) {
                status = 0;
            }
        } catch (RuntimeException e) {
            // the fields run past the header's length
        }
        for (String mobile : mobiles) {
            if (!mobile.matches("\\d{11}")) {
                status = 1;
            }
        }
        int left;
        synchronized (this) {
            if (status == 0 && mobiles.size() > quota) {
                status = 8;
            }
            if (status == 0) {
                quota -= mobiles.size();
            }
            left = quota;
        }
        long msgId = msgIds.incrementAndGet();
        log.println(name(cmd) + " seq=" + seq + " mobiles=" + mobiles + " content=" + content + " longNum=" + longNum
                + " status=" + status + " msgId=" + msgId);
        send(client, packet(wappush ? ConstantDefine.SSP_WAPPUSH_SUBMIT_RESP : ConstantDefine.SSP_SUBMIT_RESP, seq, 12)
                .putLong(msgId).putInt(status));
        if (status != 0) {
            return;
        }
        for (String mobile : mobiles) {
            send(client, packet(ConstantDefine.SSP_REPORT, seqs.incrementAndGet(), 26)
                    .putLong(msgId).put("DELIVRD".getBytes()).put(mobile.getBytes()));
        }
        if (left <= 10) {
            send(client, packet(ConstantDefine.SSP_REMAIN_NOTIFY, seqs.incrementAndGet(), 4).putInt(left));
        }
    }

    /** MD5(user, 9 zero bytes, password, the timestamp as 10 digits MMddHHmmss) */
    private byte[] authenticator(int timestamp) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(user.getBytes());
        md5.update(new byte[9]);
        md5.update(password.getBytes());
        return md5.digest(String.format("%010d", timestamp).getBytes());
    }

    private static ByteBuffer packet(long cmd, long seq, int bodyLen) {
        int length = ConstantDefine.HEADER_LEN + bodyLen;
        return ByteBuffer.allocate(length).putInt(length).putInt((int) cmd).putInt((int) seq);
    }

    private static void send(Socket client, ByteBuffer packet) {
        try {
            synchronized (client) {
                client.getOutputStream().write(packet.array());
            }
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /** n bytes, zero padding dropped */
    private static String text(ByteBuffer body, int n) {
        byte[] bytes = new byte[n];
        body.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static String name(long cmd) {
        int code = (int) (cmd & 0x7fffffffL);
        if (code == 0 || code >= NAMES.length) {
            return "0x" + Long.toHexString(cmd);
        }
        return NAMES[code] + (cmd == code ? "" : "_RESP");
    }

    private static void closeQuietly(Socket client) {
        try {
            client.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
