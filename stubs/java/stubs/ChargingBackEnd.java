// Stand-in for the charging back end (a server that commands the piles; not rebuilt). On a loopback port it
// reads each order line "pile,gunPort,phone,userId,price,amount" and answers one line: "started", or
// "gun not connected" for a pile that its own setting marks so.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ChargingBackEnd extends LoopbackServer {
    private final Set<String> gunNotConnected;

    private ChargingBackEnd(int port, String... gunNotConnected) throws IOException {
        super(port);
        this.gunNotConnected = new HashSet<>(Arrays.asList(gunNotConnected));
    }

    public static ChargingBackEnd start(int port, String... gunNotConnected) throws IOException {
        ChargingBackEnd backEnd = new ChargingBackEnd(port, gunNotConnected);
        backEnd.startAccepting();
        return backEnd;
    }

    @Override
    protected void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            for (String order; (order = in.readLine()) != null; ) {
                String pile = order.split(",")[0];
                System.out.println("charging back end: order " + order);
                out.println(gunNotConnected.contains(pile) ? "gun not connected" : "started");
            }
        } catch (IOException e) {
            // the app went away
        }
    }
}
