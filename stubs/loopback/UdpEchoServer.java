// Loopback stand-in for the measurement SDK's server response test server: a UDP echo on
// 127.0.0.1 at the port the SDK's QosProbe sends to (10050); each datagram goes back unchanged.
package loopback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpEchoServer {
    private final DatagramSocket socket;
    private final Thread thread;

    public UdpEchoServer(int port) throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(),
                            packet.getSocketAddress()));
                } catch (IOException e) {
                    // closed: the loop ends
                }
            }
        }, "udp-echo");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }
}
