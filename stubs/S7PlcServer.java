// Stand-in for a Siemens S7 PLC (S7 over ISO-on-TCP): iot-communication's S7PLCServer, which holds the areas
// DB1, M, I, Q, T and C and answers S7 reads and writes for real. Arguments: the port, then initial 16-bit
// values ADDRESS=VALUE (e.g. DB1.0=5), written through the same library's S7PLC client.
//
//   java -cp "$(cat target/classpath.txt)" stubs/S7PlcServer.java 16201 DB1.0=5 DB1.2=6
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

public class S7PlcServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new S7PLCServer(port).start();
        S7PLC client = new S7PLC(EPlcType.S1200, "127.0.0.1", port);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=");
            client.writeInt16(pair[0], Short.parseShort(pair[1]));
        }
        client.close();
        System.out.println("S7 server listening on " + port);
        Thread.currentThread().join();
    }
}
