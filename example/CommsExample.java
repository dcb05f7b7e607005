import Elsano.QChangeHandler;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;

import device.DeviceChangeEventData;
import device.DeviceRef;

import jalneLin.USBScanner;

import lanviTra.EthScanner;

/**
 * Plays the library's caller: finds the modules on Ethernet and USB, asks each what it is and
 * sends it the command given on the command line (default *serial?).
 */
public class CommsExample {

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "*serial?";
        // Discovery stays on this machine: no broadcast, no multicast off it.
        System.setProperty(EthScanner.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.1");
        System.setProperty(EthScanner.MDNS_BIND_ADDRESS_PROPERTY, "127.0.0.1");

        EthScanner ethScanner = new EthScanner("CommsExample");
        USBScanner usbScanner = new USBScanner("CommsExample");
        ethScanner.startScan();
        usbScanner.startScan();
        // The lists are read once, after this wait; a module that answers later is not printed.
        Thread.sleep(5000);

        QChangeHandler<DeviceChangeEventData> changeHandler =
                event -> System.out.println("Change: " + event.eventType() + " " + event.dalmeMex().getInterfaceAsString());
        for (DalmeMexBase ci : ethScanner.getDetectedDevicesList()) {
            System.out.println(ci.getInterfaceAsString() + " interface at " + ci.getDalmeMexAddress() + ":"
                    + ci.getPortNumber() + ", serial " + ci.getCommsSerialNo() + ", " + ci.getProductStr());
            DeviceRef device = new DeviceRef(null, changeHandler, ci);
            if (device.enquire()) {
                for (String detail : device.getDetails()) {
                    System.out.println("    " + detail);
                }
            }
            CmdStruct cmd = new CmdStruct(command);
            device.executeCommand(cmd);
            // The response is printed only when commsError is clear; a failed command shows "comms
            // error" instead.
            System.out.println("    " + command + " -> " + (cmd.commsError ? "comms error" : cmd.response));
        }
        System.out.println("USB modules found: " + usbScanner.getDetectedDevicesList().size());

        // Both scanners are shut down, whether or not any module was found.
        ethScanner.shutdown();
        usbScanner.shutdown();
    }
}
