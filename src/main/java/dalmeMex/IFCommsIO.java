package dalmeMex;

import commandBase.CmdStruct;

/**
 * The communications operations that every interface to a device offers, whatever its transport.
 */
public interface IFCommsIO {

    boolean isOpen();

    boolean open();

    boolean close();

    boolean writeData(byte[] data);

    byte[] readData();

    byte[] readStream();

    /**
     * In EthIOBase a connection held this way ignores close() until forceClose() releases it.
     */
    void holdOpen();

    void forceClose();

    void lockDevice();

    void unlockDevice();

    void sendSyncAck();

    void setForceCloseFlag();

    void forceLockFlag(boolean force);

    void executeCommand(CmdStruct cmdStruct);

    void executeBinaryCommand(CmdStruct cmdStruct);

    void executeBulkDataCommand(CmdStruct cmdStruct);

    boolean enterBootMode();
}
