// STAND-IN for a USB measurement module: the device itself is not here. It implements the members
// of java-does-usb's UsbDevice that the project calls, with a Proxy, and answers as
// ../shared/protocol.md says: each reply line one IN packet on the command endpoint, the prompt
// last; an IN transfer with nothing to read times out.
package standin;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.codecrete.usb.UsbAlternateInterface;
import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbEndpoint;
import net.codecrete.usb.UsbException;
import net.codecrete.usb.UsbInterface;
import net.codecrete.usb.UsbTimeoutException;

public class UsbModuleStandIn {

    public static final int VENDOR_ID = 0x16d0;
    public static final int STREAM_ENDPOINT = 1;
    public static final int COMMAND_ENDPOINT = 2;
    public static final int PACKET_SIZE = 64;

    public final ModuleCommands commands;
    public final UsbDevice device;

    private final int productId;
    private final String product;
    private final String serialNumber;
    private final Map<Integer, Queue<byte[]>> inPackets = new ConcurrentHashMap<>();
    private final AtomicInteger syncAcks = new AtomicInteger();
    private volatile boolean opened = false;
    private volatile boolean inUseElsewhere = false;

    /**
     * @param serialNumber the descriptor's serial number, which may differ from what *serial? answers
     */
    public UsbModuleStandIn(ModuleCommands commands, int productId, String product, String serialNumber) {
        this.commands = commands;
        this.productId = productId;
        this.product = product;
        this.serialNumber = serialNumber;
        this.device = answering(UsbDevice.class, this::deviceMember);
    }

    /**
     * Makes open() fail as it does for a device that another program holds.
     */
    public void setInUseElsewhere(boolean inUseElsewhere) {
        this.inUseElsewhere = inUseElsewhere;
    }

    /**
     * Queues data that the module streams, for IN transfers on the stream endpoint.
     */
    public void stream(byte[] data) {
        queue(STREAM_ENDPOINT).add(data);
    }

    public int getSyncAcks() {
        return syncAcks.get();
    }

    private Queue<byte[]> queue(int endpoint) {
        return inPackets.computeIfAbsent(endpoint, e -> new ConcurrentLinkedQueue<>());
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Function<Object[], Function<String, Object>> members) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> members.apply(args).apply(method.getName());
                });
    }

    private Function<String, Object> deviceMember(Object[] args) {
        return name -> switch (name) {
            case "getVendorId" -> VENDOR_ID;
            case "getProductId" -> productId;
            case "getProduct" -> product;
            case "getSerialNumber" -> serialNumber;
            case "toString" -> "USB module stand-in " + serialNumber;
            case "isOpened" -> opened;
            case "open" -> {
                if (inUseElsewhere) {
                    throw new UsbException("Access is denied");
                }
                opened = true;
                yield null;
            }
            case "close" -> {
                opened = false;
                yield null;
            }
            case "claimInterface" -> {
                checkOpen();
                yield null;
            }
            // The interface number argument is ignored, so every interface offers the same two
            // endpoints, unlike java-does-usb, which looks the interface up by its number.
            case "getInterface" -> answering(UsbInterface.class, a -> this::interfaceMember);
            case "transferOut" -> {
                transferOut((int) args[0], (byte[]) args[1]);
                yield null;
            }
            // Any timeout argument is ignored, and an endpoint with nothing queued throws
            // UsbTimeoutException at once, whereas java-does-usb's transferIn waits for data to
            // arrive.
            case "transferIn" -> transferIn((int) args[0]);
            // Members not listed here throw UnsupportedOperationException, where java-does-usb's
            // UsbDevice implements them.
            default -> throw new UnsupportedOperationException(name);
        };
    }

    private Object interfaceMember(String name) {
        if (!name.equals("getCurrentAlternate")) {
            throw new UnsupportedOperationException(name);
        }
        List<UsbEndpoint> endpoints = List.of(endpoint(STREAM_ENDPOINT), endpoint(COMMAND_ENDPOINT));
        return answering(UsbAlternateInterface.class, a -> member -> switch (member) {
            case "getEndpoints" -> endpoints;
            default -> throw new UnsupportedOperationException(member);
        });
    }

    private static UsbEndpoint endpoint(int number) {
        return answering(UsbEndpoint.class, a -> member -> switch (member) {
            case "getNumber" -> number;
            case "getPacketSize" -> PACKET_SIZE;
            default -> throw new UnsupportedOperationException(member);
        });
    }

    private void checkOpen() {
        if (!opened) {
            throw new UsbException("device is not open");
        }
    }

    private void transferOut(int endpoint, byte[] data) {
        checkOpen();
        if (data.length == 0) {
            syncAcks.incrementAndGet();
            return;
        }
        int len = data.length;
        while (len > 0 && data[len - 1] == 0) {
            len--;
        }
        byte[] payload = Arrays.copyOf(data, len);
        if (ModuleCommands.isFrame(payload)) {
            queue(endpoint).add(commands.answerFrame(payload));
        } else {
            for (String line : commands.answer(new String(payload, StandardCharsets.US_ASCII))) {
                queue(endpoint).add(line.getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    private byte[] transferIn(int endpoint) {
        checkOpen();
        byte[] packet = queue(endpoint).poll();
        if (packet == null) {
            throw new UsbTimeoutException("no data");
        }
        return packet;
    }
}
