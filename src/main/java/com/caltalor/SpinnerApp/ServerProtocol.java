/*
 * Defines the binary packet sent to the server and the integer command and seat constants that go
 * with it. A packet is a 4-byte little-endian command followed by a variable-length payload.
 * write() parses a received byte array into the fields, and read() serializes the fields into an
 * array. Despite the names, data flows into the packet on write and out of it on read.
 */
package com.caltalor.SpinnerApp;

import com.caltalor.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerProtocol {

    /**
     * Packet layout: the command at offset 0, then VarData's whole capacity as the payload.
     */
    public static class t_ServerPacket {
        public int ServerCmd = 0;		                    // Size 4			Offset 0
        ByteBuffer VarData = ByteBuffer.allocate(0);        // Variable Size    Offset 4

        public t_ServerPacket() {
            super();
        }

        /**
         * Fills datain with the packet bytes and returns it, allocating an array of exactly size()
         * when given null. Exceptions are logged and the array is returned as filled so far.
         */
        byte[] read(byte[] datain) {
            try {
                if( datain == null ) {
                    datain = new byte[this.size()];
                }
                // An array that is too short is returned untouched.
                if( datain.length < this.size() ) {
                    Logger.crit("Buffer to small");
                    return datain;
                }

                ByteBuffer dataout = ByteBuffer.wrap(datain);
                // The command is little-endian, so SERCMD_GETGAME (4201 = 0x1069) goes out as 69
                // 10 00 00.
                dataout.order(ByteOrder.LITTLE_ENDIAN);
                dataout.putInt(this.ServerCmd);
                ((Buffer) this.VarData).rewind();
                dataout.put(this.VarData);

            } catch (Exception e) {
                Logger.crit("Exception: " + e.toString());
            }
            return datain;
        }

        /**
         * Parses a received array: the first 4 bytes give ServerCmd and the rest becomes a new
         * VarData. Arrays shorter than 4 bytes leave both fields unchanged.
         */
        void write(byte[] dataout) {
            try {
                if( dataout.length<4 ) {
                    return;
                }
                ByteBuffer datain = ByteBuffer.wrap(dataout, 0, 4);
                datain.order(ByteOrder.LITTLE_ENDIAN);
                this.ServerCmd = datain.getInt();
                // A 10-byte input gives a 6-byte payload and size() returns 10. A 4-byte input
                // gives an empty payload, so the copy below is skipped.
                this.VarData = ByteBuffer.allocate(dataout.length-4);

                if( dataout.length>4 ) {
                    this.VarData.put(dataout, 4, dataout.length-4);
                }
            } catch (Exception e) {
                Logger.crit("Exception: " + e.toString());
            }
        }

        /**
         * The total encoded length, used by read() both to allocate and to check the buffer.
         */
        public int size() {
            return 4 + VarData.capacity();
        }
    }

    /**
     * Server commands
     */
    public static class ServerCmd {
        /**
         * The slave status ID is the primary ID plus 10000. The slave game, board-sync and
         * server-sync IDs below follow the same offset.
         */
        public static final int
                SERCMD_STATUS                       = 7777,     // Spinner status request
                SERCMD_SLAVE_STATUS                 = 17777;    // Slave spinner status request
        /**
         * The annotation covers only this declaration's six calibration and sensor commands.
         */
        @Deprecated
        public static final int
                SERCMD_GET_NEW_CALIB_COEFFICIENTS   = 7779,      // Get new, unique calibration coefficients for current dealer
                SERCMD_GET_SENSOR_DATA              = 7780,      // Get sensor data
                SERCMD_ADD_STD_SENSOR_DATA          = 7781,      // Add standard sensor data
                SERCMD_IS_DEALER_NEW                = 7782,      // Check if connected dealer is new and need setup procedure
                SERCMD_SEND_CALIBRATION_DATA        = 7783,      // Send new calib data (IC's nominal components and offsets)
                SERCMD_SEND_CHECK_IF_CALIB_NEEDED   = 7784;      // Check if new spinner/calib is required
        public static final int
                SERCMD_SAVE_APP_CRASH               = 7786,     // Send crash report

                SERCMD_DEALER_ERROR                 = 7778,
                SERCMD_TEST_PACKET                  = 3333,
                SERCMD_FAKEBOARDPLAYED              = 9999,
                SERCMD_GET_TOURNAMENTS              = 1001,
                SERCMD_GET_SESSIONS                 = 1002,
                SERCMD_SET_TABLELINK                = 1003,
                SERCMD_REGISTERPLAYER               = 1004,
                SERCMD_GETRESULTS                   = 1005,
                SERCMD_PLAYERCHANGE                 = 1006,
                SERCMD_SERVERSYNC                   = 1007,
                SERCMD_GET_FINAL_RES                = 1008,

                SERCMD_CHECK_CHARGE_WAIT            = 1009,

                SERCMD_SET_TABLEUNLINK              = 1010,

                SERCMD_SET_DEALER_STATE             = 1011,
                SERCMD_GET_DEALER_STATE             = 11011,

                SERCMD_PLAYERSEARCH                 = 1012,

                SERCMD_CREATE_TOUR                  = 5000,
                SERCMD_FILEUPLOAD                   = 2001,
                SERCMD_APPDOWNLOAD                  = 2002,
                SERCMD_MACHINESTAT                  = 2003,
                SERCMD_GETGAME                      = 4201,
                SERCMD_SLAVE_GETGAME                = 14201,
                SERCMD_BOARDSYNC                    = 4202,
                SERCMD_SLAVE_BOARDSYNC              = 14202,
                SERCMD_SLAVE_SERVER_SYNC            = 11007,
                SERCMD_BOARDDONE                    = 4203,
                SERCMD_BOARDDONE_OFFLINE            = 24203,
                SERCMD_BOARDSYNC_OFFLINE            = 24202,
                SERCMD_BOARDWAIT                    = 4204,
                SERCMD_SKIP_SESSION                 = 4205,
                SERCMD_TEACH_DATA                   = 4208,
                SERCMD_RATE_APP                     = 4209,
                SERCMD_SKIP_ROUND                   = 4210,
                SERCMD_UNDO_SKIP_BOARD              = 4211,
                SERCMD_TEACHERFORBATCH              = 4212,
                SERCMD_START_ROUND                  = 4213,
                SERCMD_SPINNER_STATISTICS           = 8401;
        /**
         * This is the byte width of the command field, the same 4 used for the offset in
         * t_ServerPacket.
         */
        public static int size() {
            return 4;
        }
    }

    /**
     * Players
     */
    public static class t_player {
        /**
         * Seat codes run 0 to 3 clockwise from North; 4 means no seat.
         */
        public static final int
                PLAYER_N        = 0,            // The player sitting North
                PLAYER_E        = 1,            // The player sitting East
                PLAYER_S        = 2,            // The player sitting South
                PLAYER_W        = 3,            // The player sitting West
                PLAYER_UNDEF    = 4;            // Undefined or not applicable
    }
}
