// Stand-in for the charging back end (a server that commands the piles; not rebuilt). On a loopback port it
// reads each order line "pile,gunPort,phone,userId,price,amount" and answers one line: "started", or
// "gun not connected" for a pile that its own setting marks so.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ChargingBackEnd implements Runnable {
    private final ServerSocket serverSocket;
    private final Set<String> gunNotConnected;

    private ChargingBackEnd(int port, String... gunNotConnected) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.gunNotConnected = new HashSet<>(Arrays.asList(gunNotConnected));
    }

    public static ChargingBackEnd start(int port, String... gunNotConnected) throws IOException {
        ChargingBackEnd backEnd = new ChargingBackEnd(port, gunNotConnected);
        Thread thread = new Thread(backEnd, "charging-accept");
        thread.setDaemon(true);
        thread.start();
        return backEnd;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "charging-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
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
