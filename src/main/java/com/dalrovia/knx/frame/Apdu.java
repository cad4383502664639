/*
 * Decodes and represents the application-layer part of a transport PDU, choosing a message class
 * from the APCI bits. parse reads a 10-bit code from the low two bits of the first byte and all of
 * the second byte. It uses the top four bits of that code to choose a ServiceType, and for EXT2 it
 * looks at the full code. Kinds without a dedicated parser become a plain Apdu over the raw bytes.
 * Each instance keeps its bytes through RawBody and works out its ServiceType again in the
 * constructor, which toString prints before the encoded bytes.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.KnxException;
import com.dalrovia.protocol.message.AuthorizeRequest;
import com.dalrovia.protocol.message.AuthorizeResponse;
import com.dalrovia.protocol.message.DeviceDescriptorRead;
import com.dalrovia.protocol.message.DeviceDescriptorResponse;
import com.dalrovia.protocol.message.GroupValueRead;
import com.dalrovia.protocol.message.GroupValueResponse;
import com.dalrovia.protocol.message.GroupValueWrite;
import com.dalrovia.protocol.message.MemoryRead;
import com.dalrovia.protocol.message.MemoryResponse;
import com.dalrovia.protocol.message.MemoryWrite;
import com.dalrovia.protocol.message.PropertyDescriptionRead;
import com.dalrovia.protocol.message.PropertyDescriptionResponse;
import com.dalrovia.protocol.message.PropertyValueRead;
import com.dalrovia.protocol.message.PropertyValueResponse;
import com.dalrovia.protocol.message.PropertyValueWrite;

public class Apdu extends RawBody {

    /**
     * Returns the shared GroupValueRead singleton, the same object parse returns for every
     * GROUP_VALUE_READ.
     */
    public static GroupValueRead defaultInstance() {
        return GroupValueRead.INSTANCE;
    }

    /**
     * Delegates to GroupValueWrite.create, passing the datapoint type and value through unchanged.
     */
    public static GroupValueWrite createValue(DataPointType dataPointType, Object value) {
        return GroupValueWrite.create(dataPointType, value);
    }

    /**
     * Set in the constructor from the first two bytes, as the ordinal of the top four APCI bits.
     */
    private final ServiceType serviceType;

    /**
     * Needs at least two bytes because the service code spans both of them; bits of the first byte
     * above the low two are masked off, so leftover TPCI bits do not affect the result.
     */
    public static Apdu parse(byte[] bytes) {
        if (bytes.length < 2) {
            throw new KnxException("Invalid APDU length: " + bytes.length);
        }
        // Example: bytes 0x03 0xD1 give code (3 << 8) | 0xD1 = 977, and 977 >>> 6 = 15 selects
        // EXT2, the last constant.
        int code = ((bytes[0] & 0b11) << 8) | (0xFF & bytes[1]);
        // The shift leaves four bits, so the index runs from 0 to 15 and always fits the sixteen
        // ServiceType constants.
        ServiceType type = ServiceType.values()[code >>> 6];
        Apdu apdu;
        switch(type) {
            case GROUP_VALUE_READ:
                apdu = GroupValueRead.INSTANCE;
                break;
            case GROUP_VALUE_RESPONSE:
                apdu = GroupValueResponse.parse(bytes);
                break;
            case GROUP_VALUE_WRITE:
                apdu = GroupValueWrite.parse(bytes);
                break;

            case DEVICE_DESCRIPTOR_READ:
                apdu = DeviceDescriptorRead.parse(bytes);
                break;
            case DEVICE_DESCRIPTOR_RESPONSE:
                apdu = DeviceDescriptorResponse.parse(bytes);
                break;

            case EXT2:
                // full 10-bit APCI of the extended services
                switch (code) {
                    case 977:
                        apdu = AuthorizeRequest.parse(bytes);
                        break;
                    case 978:
                        apdu = AuthorizeResponse.parse(bytes);
                        break;
                    case 981:
                        apdu = PropertyValueRead.parse(bytes);
                        break;
                    case 982:
                        apdu = PropertyValueResponse.parse(bytes);
                        break;
                    case 983:
                        apdu = PropertyValueWrite.parse(bytes);
                        break;
                    case 984:
                        apdu = PropertyDescriptionRead.parse(bytes);
                        break;
                    case 985:
                        apdu = PropertyDescriptionResponse.parse(bytes);
                        break;
                    // Any other EXT2 code is kept as a generic Apdu rather than rejected.
                    default:
                        apdu = new Apdu(bytes);
                        break;
                }
                break;

            case MEMORY_READ:
                apdu = MemoryRead.parse(bytes);
                break;
            case MEMORY_RESPONSE:
                apdu = MemoryResponse.parse(bytes);
                break;
            case MEMORY_WRITE:
                apdu = MemoryWrite.parse(bytes);
                break;

            // These kinds, and EXT1, fall through to a generic Apdu that keeps only the raw bytes
            // and the service type.
            case INDIVIDUAL_ADDRESS_READ:
            case INDIVIDUAL_ADDRESS_RESPONSE:
            case INDIVIDUAL_ADDRESS_WRITE:
            case RESTART:

            case EXT1:

            case ADC_READ:
            case ADC_RESPONSE:
                apdu = new Apdu(bytes);
                break;
            default:
                throw new IllegalStateException();
        }
        return apdu;
    }

    /**
     * Precondition: at least two bytes, since bytes[1] is read; subclasses that are built directly
     * depend on this too.
     */
    protected Apdu(byte... bytes) {
        super(bytes);
        // This gives the same four bits as code >>> 6 in parse: for 0x03 0xD1 it is (3 << 2) | 3 =
        // 15.
        int code = ((bytes[0] & 0b11) << 2) |  ((bytes[1] & 0b11000000) >>> 6);
        this.serviceType = ServiceType.values()[code];
    }

    @Override
    public String toString() {
        return serviceType + " " + encode().toString();
    }
    
    /**
     * The constants must stay in this order, because parse and the constructor use the decoded
     * four-bit value as the ordinal; inserting or reordering one changes how every APDU is read.
     */
    public enum ServiceType {
        GROUP_VALUE_READ,
        GROUP_VALUE_RESPONSE,
        GROUP_VALUE_WRITE,
        INDIVIDUAL_ADDRESS_WRITE,
        INDIVIDUAL_ADDRESS_READ,
        INDIVIDUAL_ADDRESS_RESPONSE,
        ADC_READ,
        ADC_RESPONSE,
        MEMORY_READ,
        MEMORY_RESPONSE,
        MEMORY_WRITE,
        EXT1,
        DEVICE_DESCRIPTOR_READ,
        DEVICE_DESCRIPTOR_RESPONSE,
        RESTART,
        EXT2;
    }

}
