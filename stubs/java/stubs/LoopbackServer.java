// Part of the stand-ins (TdsServer, ChargingBackEnd): a server on a loopback port that serves each
// connection on its own thread.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Binds only to loopback with a backlog of 50, accepting until close and serving each connection
 * on a daemon thread.
 */
public abstract class LoopbackServer implements Runnable {
    private final ServerSocket serverSocket;

    protected LoopbackServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    protected void startAccepting() {
        Thread thread = new Thread(this, getClass().getSimpleName() + "-accept");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    protected abstract void serve(Socket socket);

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, getClass().getSimpleName() + "-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }
}
