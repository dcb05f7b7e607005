package lanviTra;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.IFCommsIO;

import java.util.List;

/**
 * Ethernet interface to one device, created from a locate reply, an mDNS service or a manual probe;
 * all IO goes through the EthIOBase set for its type.
 */
public class LanviTra extends DalmeMexBase implements IFCommsIO {

    /**
     * Set while a ping decides whether a silent interface stays; a new locate reply clears it.
     */
    public boolean pendingResponseTimeout = false;

    private EthIOBase eth_IO;

    public LanviTra(DalmeMexType type, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
        super(type, locateDataBlock, idnInfo, appName);
        // Keeps the port of this interface's type; a type without a port passes null.
        setPortNumber(locateDataBlock.getPortStr(type));
        // The product text is empty, never null, when no identification or product name came with
        // it.
        setProductStr(idnInfo != null && idnInfo.getProdString() != null ? idnInfo.getProdString() : "");
    }

    public void setEth_IO(EthIOBase eth_IO) {
        this.eth_IO = eth_IO;
    }

    public boolean isManualIndentify() {
        return getLocateDataBlock().isManualIdentify();
    }

    /**
     * Two interfaces match when they have the same type, address and port.
     */
    public boolean matches(LanviTra ci) {
        // Product, serial and identification are not compared; two interfaces of one type at one
        // address and port match whatever they report.
        return ci.getDalmeMexType() == getDalmeMexType()
                && ci.getDalmeMexAddress().equals(getDalmeMexAddress())
                && ci.getPortNumber().equals(getPortNumber());
    }

    /**
     * Lets a fresh locate reply be checked against this interface without building a new one.
     */
    public boolean matches(LocateDataBlock locateDataBlock, DalmeMexType type) {
        return type == getDalmeMexType()
                && getDalmeMexAddress().equals(locateDataBlock.getIpAddr())
                && getPortNumber().equals(locateDataBlock.getPortStr(type));
    }

    /**
     * Returns the entries of l1 that have no match in l2, keeping l1's order.
     */
    public static List<LanviTra> listNeDiff(List<LanviTra> l1, List<LanviTra> l2) {
        // E.g. l1 [A, B, C] and l2 [B] give [A, C]. Each entry is checked against all of l2, so
        // the cost grows with the product of the sizes.
        return l1.stream().filter(dev1 -> l2.stream().noneMatch(dev1::matches)).toList();
    }

    @Override
    public boolean isOpen() {
        // Every IO call goes to eth_IO, so setEth_IO must be called first; until then these throw
        // NullPointerException.
        return eth_IO.isOpen();
    }

    @Override
    public boolean open() {
        return eth_IO.open();
    }

    @Override
    public boolean close() {
        return eth_IO.close();
    }

    @Override
    public void holdOpen() {
        eth_IO.holdOpen();
    }

    @Override
    public void forceClose() {
        eth_IO.forceClose();
    }

    @Override
    public boolean writeData(byte[] data) {
        return eth_IO.writeData(data);
    }

    @Override
    public byte[] readData() {
        return eth_IO.readData();
    }

    @Override
    public byte[] readStream() {
        return eth_IO.readStream();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        eth_IO.executeCommand(cmd);
    }

    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        eth_IO.executeBinaryCommand(cmd);
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        eth_IO.executeBulkDataCommand(cmd);
    }
}
