package com.caltalor;

import java.nio.ByteBuffer;

public class TargetHostProtocol
{
    public static final short FromTablet = 0;
    public static final short FromDelaer = 1;

    /**
     * Four bytes, matching HOST_PREAMBLE_SIZE.
     */
    public static final int HOST_PREAMBLE =    0x45444342;

    public static final int HOST_PREAMBLE_SIZE = 4;
    public static final int CRC_SIZE =           4;

    public static final int PACKET_PAYLOAD_SIZE = 2048;

    /**
     * 0x8000 exceeds Short.MAX_VALUE, so the cast is needed and the value is negative as a short.
     */
    public static final short NOCRC  = (short) 0x8000; //! a flag to indicate the crc is not valid
    public static final short NOACKN = 0x4000; //! a flag to indicate the sender does not want an acknowledge

    public static class t_targetstate
    {
        public static final int TARGET_IDLE          = 0;
        public static final int TARGET_BUSY          = 1;
        public static final int TARGET_STREAMING     = 2;
    };

    /**
     * Fields total 90 bytes in little-endian order: three 32-bit words, a 32-byte version, user
     * CRC and valid byte, another 32-byte version, image CRC and valid byte, then two 16-bit
     * sizes. Reordering or resizing a field shifts every later offset.
     */
    public static class t_targetinfo extends StructPackedLittleEndian
    {
        public final Unsigned32 Support         = new Unsigned32();
        public final Unsigned32 CodeSize        = new Unsigned32();
        public final Unsigned32 ImageSize       = new Unsigned32();
        public final Signed8 [] BootloaderVersion = array(new Signed8[32]);
        public final Unsigned32 UserCrc         = new Unsigned32();
        public final Unsigned8  UserValid       = new Unsigned8();
        public final Signed8 []  UsercodeVersion  = array(new Signed8[32]);
        public final Unsigned32 ImageCrc        = new Unsigned32();
        public final Unsigned8  ImageValid      = new Unsigned8();
        public final Unsigned16 RxBufferSize    = new Unsigned16();
        public final Unsigned16 FlashPageSize   = new Unsigned16();
    }

    public static class hostpacketwrapper
    {
        public final t_packetinfo PacketInfo = new t_packetinfo();
        public final PayloadVariable PLU = new PayloadVariable();
    };

    /**
     * Members overlap. The union is as large as its largest member, the 2048-byte payload, so
     * debugstr (1024), Crc and AddrRange read the same leading bytes.
     */
    public static class hostpacketwrapperUnion extends UnionPackedLittleEndian
    {
        public final Unsigned8 [] payload = array(new Unsigned8[PACKET_PAYLOAD_SIZE]);
        public final Signed8 [] debugstr = array(new Signed8[PACKET_PAYLOAD_SIZE/2]);
        public final Unsigned32 Crc = new Unsigned32();
        public final t_AddrRange AddrRange = inner(new t_AddrRange());
    }

    /**
     * Two 32-bit addresses, 8 bytes.
     */
    public static class t_AddrRange extends StructPackedLittleEndian
    {
        public final Unsigned32 Start = new Unsigned32();
        public final Unsigned32 End = new Unsigned32();
    };

    /**
     * Growable store for a packet payload, starting at 2048 bytes. size() is the buffer capacity,
     * not the number of bytes written.
     */
    public static class PayloadVariable
    {
        private ByteBuffer Buffer;
        public int DefaultPLUSize = PACKET_PAYLOAD_SIZE;

        public PayloadVariable()
        {
            Buffer = ByteBuffer.allocate(DefaultPLUSize);
        }

        public int size()
        {
            return Buffer.capacity();
        }

        public void resize(int size)
        {
            Buffer = ByteBuffer.allocate(size);
        }

        /**
         * Adds 1024 bytes and keeps the old contents at the front.
         */
        private void grow()
        {
            int increment = 1024;
            ByteBuffer newBuf = ByteBuffer.allocate(size()+increment);
            Buffer.rewind();
            newBuf.put(Buffer);

            Buffer = newBuf;
            Buffer.rewind();
        }

        public void writeByte(int offset, byte b)
        {
            // Grows in 1024-byte steps until offset fits. For example, offset 5000 from 2048 gives
            // 3072, 4096, then 5120.
            while (offset >= Buffer.capacity())
            {
                grow();
            }
            Buffer.rewind();
            Buffer.put(offset, b);
        }

        public void writeBytes(byte[] val, int len)
        {
            // A longer array is wrapped rather than copied, so later writes change the caller's
            // array and size() becomes val.length. A shorter write overwrites only the first len
            // bytes.
            if (len > size())
            {
                Buffer = ByteBuffer.wrap(val);
            } else
            {
                Buffer.rewind();
                Buffer.put(val, 0, len);
            }
        }

        /**
         * pos is the start in val. The bytes always land at the front of the buffer.
         */
        public void writeBytesOffset(byte[] val, int pos, int len)
        {
            while (len > size())
            {
                grow();
            }
            Buffer.rewind();
            Buffer.put(val, pos, len);
        }

        /**
         * Returns at most size() bytes, read from the start.
         */
        public byte[] getBytes(int count)
        {
            Buffer.rewind();
            byte[] str = new byte[Math.min(count, size())];
            Buffer.get(str, 0, str.length);

            return str;
        }

        public void getBytes(byte[] buf, int count)
        {
            byte[] str = getBytes(count);
            System.arraycopy(str, 0, buf, 0, str.length);
        }

        /**
         * Leaves capacity 0, so the next writeByte grows from zero.
         */
        public void clear()
        {
            Buffer = ByteBuffer.wrap(new byte[0]);
        }

        /**
         * Takes all of the union's bytes, so size() becomes the union size.
         */
        public void SetUnion(hostpacketwrapperUnion PayloadU)
        {
            Buffer = ByteBuffer.wrap(PayloadU.getBytes(PayloadU.size()));
        }

        /**
         * The union cuts the copy to its own size.
         */
        public hostpacketwrapperUnion GetUnion()
        {
            hostpacketwrapperUnion PayloadU = new hostpacketwrapperUnion();
            PayloadU.writeBytes(this.getBytes((int)size()), (int)size());

            return PayloadU;
        }

    };


    /**
     * 10 bytes: flags, command number, 32-bit length, packet number.
     */
    public static class t_packetinfo extends StructPackedLittleEndian
    {
        public final Unsigned16 PacketFlags = new Unsigned16();
        public final Unsigned16 CommandNumber = new Unsigned16();
        public final Unsigned32 PacketLen = new Unsigned32();
        public final Unsigned16 PacketNum = new Unsigned16();
    }

    /**
     * Bit masks for packet flags. Each check is true when its bit is set.
     */
    public static class TargetPacketFlags
    {
        public static final int  REQUEST_FROM_TARGET = 0x08;
        public static final int  MASK_COMMAND = 0x10;
        public static final int  NEW_UPDATE = 0x20;
        public static final int  CORE_FW = 0x40;

        public boolean isNewUpdate(int flags)
        {
            return ((flags & NEW_UPDATE) != 0);
        }

        /**
         * Tests the REQUEST_FROM_TARGET bit, 0x08.
         */
        public boolean isSupportRequestFromDealer(int flags)
        {
            return ((flags & REQUEST_FROM_TARGET) != 0);
        }

        public boolean isSupportMaskCommand(int flags)
        {
            return ((flags & MASK_COMMAND) != 0);
        }

    }

    public static class DealerCommand
    {
        public short command;
        public boolean bFromDealer;
        public boolean bRequest;
        public boolean bSuccess;
    };

    public static class t_hostcommand_number
    {
        public static final short HC_BOOTLOADERVERSION = 0;        //! Command number for receiving bootloader version from a target.
        public static final short HC_BURN = 2;       //! Command number for burning code to program memory.
        public static final short HC_ENTERBOOTLOADER = 0x03; //! Command number for Enter bootloader
        public static final short HC_STAT = 4;       //! Command number for getting target status.
        public static final short HC_PASSWORD = 5;       //! Command number for setting password.
        public static final short HC_BURN_START = 6;       //! Command number for indicating burning started.
        public static final short HC_GETBAUDRATE = 7;       //! Command number for getting baudrate.
        public static final short HC_SETBAUDRATE = 8;       //! Command number for setting baudrate.
        public static final short HC_GETUSERCODESIZE = 9;       //! Command number for obtaining usercode size.
        public static final short HC_GETUSERCODE = 10;       //! command number for obtaining usercode .
        public static final short HC_PING = 0xB;       //! command number for obtaining ping.
        public static final short HC_USERCRC = 0xC;       //! command number for getting user crc.
        public static final short HC_STARTUSER = 0xD;       //! command number for starting user code.
        public static final short HC_USERVER = 0xE;
        public static final short HC_REBOOT = 0xF;
        public static final short HC_INFO = 0x10;      //! command number for getting bootloader info.
        public static final short HC_ERASESTORAGE = 0x32;      //! command number for erasing storage.
        public static final short HC_READSTORAGE = 0x33;      //! command number for reading from storage.
        public static final short HC_WRITESTORAGE = 0x34;      //! command number for writing into storage.
        public static final short HC_STORAGE_CRC = 0x35;      //! command number for getting crc of storage.
        public static final short HC_STORAGE_READ = 0x36;      //! command number for reading from storage
        public static final short HC_STORAGE_SELECT = 0x37;    //! command number for selecting another storage "area"
        public static final short HC_STORAGE_DUMP = 0x38;
        public static final short HC_PROTOCOL_VERSION = 0x39;
        public static final short HC_SHOW_INFO = 0x50;
        public static final short HC_SHOW_PROGRESS = 0x51;

        /**
         * HC_DATA and HC_PROTOCMD share 0x64, so a switch cannot list both as cases.
         */
        public static final short HC_DATA = 0x64;          //! command number for receiving data
        public static final short HC_PROTOCMD = 0x64;          //! command number for receiving protocol commands
        public static final short HC_DEBUGSTR = -15358;          //! command number for receiving debug str

        public static final short HC_PATCH = 0xC8;
        public static final short HC_FIXCRC = 0xC9;
        public static final short HC_PATCH_FF = 0xCA;

        public static final short HC_PROTOCOL_SYNC = 0xCB;

        public static final short HC_ACKN = 0x400;         //! command number for handling acknowledge
        public static final short HC_NACK = 0x401;         //! command number for handling negative ACK

    };
}
