/*
 * Holds a cEMI message as a one-byte message code, a length-prefixed payload and a typed info
 * element, written in that order. read builds an LDataFrame for the three L_Data codes and rejects
 * every other code with a KnxException.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.CemiMessageCode;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;

public abstract class CemiMessage <S extends CemiInfo> extends ServiceBody {

    private final CemiMessageCode messageCode;
    private final PayloadData payload;
    protected final S info;

    /**
     * The reader must be positioned at the code byte; this method consumes the code byte, then the
     * payload, then the L_Data control info.
     */
    public static CemiMessage<?> read(PacketReader reader) {
        CemiMessageCode code = CemiMessageCode.fromValue(reader.readByte());
        switch (code) {
            case L_DATA_REQ:
            case L_DATA_CON:
            case L_DATA_IND:
                PayloadData payloadData = PayloadData.read(reader);
                LDataFrame.ControlInfo info = LDataFrame.readInfo(reader);
                return new LDataFrame(code, payloadData, info);
            default:
                throw new KnxException("Unsupported cEMI message code " + code);
        }
    }

    public CemiMessage(CemiMessageCode messageCode, PayloadData payload, S info) {
        this.messageCode = messageCode;
        this.payload = payload;
        this.info = info;
    }

    public CemiMessageCode getMessageCode() {
        return messageCode;
    }

    @Override
    public int size() {
        // The leading 1 is the message code byte.
        return 1 + payload.size() + info.size();
    }

    @Override
    public void write(PacketWriter writer) {
        writer.writeByte(messageCode.getValue());
        payload.write(writer);
        info.write(writer);
    }

    @Override
    public String toString() {
        return "[mc:" + messageCode + ", info:" + info + "]";
    }

}
