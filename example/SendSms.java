/*
 * Example: log in to an SSP gateway, send one SMS and print what the gateway sends back.
 *   java -cp target/classes example/SendSms.java HOST PORT USER PASSWORD MOBILES TEXT
 * MOBILES is a comma-separated list of 11-digit numbers. Stop it with Ctrl-C.
 */
import com.ld.mas.sspApi.RemainNotifyMsg;
import com.ld.mas.sspApi.ServerAnswer;
import com.ld.mas.sspApi.SessionIdGenerator;
import com.ld.mas.sspApi.SmsProxy;

public class SendSms {
    public static void main(String[] args) throws Exception {
        SmsProxy proxy = new SmsProxy();
        proxy.initSSPServer(args[0], Integer.parseInt(args[1]), args[2], args[3]);

        // The gateway echoes this id as the seq of its SubmitResponse, so the printed id matches
        // the reply.
        long seqId = SessionIdGenerator.getInstance().getSeqId();
        // Each number must be 11 digits and the text non-empty, or this throws before sending.
        proxy.sendSm(args[5].getBytes("UTF-8"), args[4].split(","), seqId, 0);
        System.out.println("sent seqId=" + seqId);

        while (true) {
            ServerAnswer msg = proxy.getServerMessage();
            if (msg instanceof RemainNotifyMsg) {
                System.out.println("remainCount=" + ((RemainNotifyMsg) msg).getRemainCount() + " " + msg);
            } else {
                System.out.println(msg);
            }
        }
    }
}
