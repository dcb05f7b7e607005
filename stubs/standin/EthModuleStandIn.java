// STAND-IN for an Ethernet measurement module: the device itself is not here. It answers the
// locate packet on UDP 127.0.0.1:30303, text and binary commands on TCP and Telnet, text commands
// over REST, and registers its mDNS service on 127.0.0.1 when asked (../shared/protocol.md).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

public class EthModuleStandIn {

    public static final int LOCATE_PORT = 30303;
    public static final int DEFAULT_TCP_PORT = 9760;
    private static final String DISCOVERY = "Discovery: Who is out there?";

    private final ModuleCommands commands;
    private final String hostName;
    private final int tcpPort;
    private final int restPort;
    private final int telnetPort;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final List<Closeable> openChannels = new CopyOnWriteArrayList<>();
    private final List<Thread> servingThreads = new CopyOnWriteArrayList<>();
    private HttpServer restServer = null;
    private JmDNS jmdns = null;

    /**
     * A port of 0 leaves that interface out.
     */
    public EthModuleStandIn(ModuleCommands commands, String hostName, int tcpPort, int restPort, int telnetPort) {
        this.commands = commands;
        this.hostName = hostName;
        this.tcpPort = tcpPort;
        this.restPort = restPort;
        this.telnetPort = telnetPort;
    }

    public static void main(String[] args) throws Exception {
        ModuleCommands commands = new ModuleCommands("1999-01-001", "Stand-in Module", "QTL1079-04", "QTL1234-01", "Test Rig");
        new EthModuleStandIn(commands, "standin-module", DEFAULT_TCP_PORT, 8080, 2323).start(true, true);
        System.out.println("Module stand-in on 127.0.0.1: TCP 9760, REST 8080, Telnet 2323; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public void start(boolean answerLocate, boolean registerMdns) throws IOException {
        if (tcpPort > 0) {
            serveSockets(new ServerSocket(tcpPort, 50, loopback), false);
        }
        if (telnetPort > 0) {
            serveSockets(new ServerSocket(telnetPort, 50, loopback), true);
        }
        if (restPort > 0) {
            restServer = HttpServer.create(new InetSocketAddress(loopback, restPort), 0);
            restServer.createContext("/", this::answerRest);
            restServer.start();
        }
        if (answerLocate) {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, LOCATE_PORT));
            openChannels.add(udp);
            servingThreads.add(Thread.ofVirtual().start(() -> answerLocate(udp)));
        }
        if (registerMdns) {
            jmdns = JmDNS.create(loopback, hostName);
            Map<String, String> properties = new HashMap<>();
            announced().forEach((tag, value) -> properties.put(String.format("%02X", tag), value));
            ServiceInfo service = ServiceInfo.create("_http._tcp.local.", hostName, tcpPort > 0 ? tcpPort : restPort, 0, 0, properties);
            jmdns.registerService(service);
            // JmDNS announces the host before the service, so a browser that listens meanwhile can
            // resolve the service before its TXT properties arrive; start() returns once announced.
            ((ServiceInfoImpl) service).waitForAnnounced(10000);
        }
    }

    /**
     * Closes every port, and with them the connections that are open. A port is free again only
     * once the thread blocked on it has ended, so stop() waits for those threads.
     */
    public void stop() throws IOException, InterruptedException {
        for (Closeable channel : openChannels) {
            channel.close();
        }
        openChannels.clear();
        for (Thread thread : servingThreads) {
            thread.join();
        }
        servingThreads.clear();
        if (restServer != null) {
            restServer.stop(0);
            restServer = null;
        }
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            jmdns.close();
            jmdns = null;
        }
    }

    /**
     * The values that the locate packet and the mDNS service announce, by tag.
     */
    private Map<Integer, String> announced() {
        Map<Integer, String> fields = new LinkedHashMap<>();
        fields.put(0x80, commands.name);
        fields.put(0x81, ModuleCommands.BOOTLOADER);
        fields.put(0x83, commands.serial);
        if (restPort > 0) fields.put(0x84, String.valueOf(restPort));
        if (tcpPort > 0) fields.put(0x85, String.valueOf(tcpPort));
        if (telnetPort > 0) fields.put(0x88, String.valueOf(telnetPort));
        if (commands.fixtureName != null) fields.put(0x8C, commands.fixtureName);
        return fields;
    }

    private void answerLocate(DatagramSocket udp) {
        byte[] buffer = new byte[1472];
        while (!udp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                if (new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII).startsWith(DISCOVERY)) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.writeBytes(String.format("%-16s\r\n", hostName).getBytes(StandardCharsets.US_ASCII));
                    announced().forEach((tag, value) -> {
                        reply.write(tag);
                        reply.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
                    });
                    udp.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serveSockets(ServerSocket server, boolean telnet) {
        openChannels.add(server);
        servingThreads.add(Thread.ofVirtual().start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    openChannels.add(socket);
                    Thread.ofVirtual().start(() -> converse(socket, telnet));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }));
    }

    /**
     * A text command is a line; a binary frame starts with 0x02 and is answered as it comes.
     */
    private void converse(Socket socket, boolean telnet) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            if (telnet) {
                out.write(("Welcome to " + hostName + "\r\n>\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            int first;
            while ((first = in.read()) >= 0) {
                if (first == 0x02) {
                    byte[] frame = new byte[5];
                    frame[0] = 0x02;
                    in.readNBytes(frame, 1, 4);
                    in.skipNBytes(in.available());
                    out.write(commands.answerFrame(frame));
                } else {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    for (int b = first; b >= 0 && b != '\n'; b = in.read()) {
                        line.write(b);
                    }
                    for (String reply : commands.answer(line.toString(StandardCharsets.US_ASCII))) {
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            openChannels.remove(socket);
        }
    }

    private void answerRest(HttpExchange exchange) throws IOException {
        String command = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.US_ASCII);
        byte[] body = String.join("\r\n", commands.answer(command)).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
