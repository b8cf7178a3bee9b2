/*
 * Declares the byte layouts used for spinner command packets as javolution Struct subclasses. A
 * t_SpinnerPacket is a 32-bit SpinCmd followed by t_SpinnerPacketUnion, whose members are
 * alternative payload layouts such as status, distribution, statistics, log dump, time and game
 * info. Within each struct, the order in which fields are declared sets their byte offsets.
 * Reordering, resizing or inserting a field therefore changes the packet format, and both ends of
 * the link must agree on it. t_SpinnerCmd holds the codes that go into SpinCmd and turns a code
 * back into a name for logging. The flag classes give bit masks for the 32-bit Flags fields.
 */
package com.caltalor.SpinnerApp;

import com.caltalor.SpinnerApp.game_utils.CardUtils;
import com.caltalor.StructPackedLittleEndian;
import com.caltalor.UnionPackedLittleEndian;

import javolution.io.Struct;

public class DealerProtocol
{
    /**
     * Sets the length of t_logdumppacket.payload in bytes. ByteRead and techUpdated are declared
     * after that array, so changing this value moves their offsets and changes the size of every
     * packet that carries the union.
     */
    private static final int MaxLogPayLoad = 1000; // Maximum payload in t_logdumppacket

    public static final int TECHNICAL_DATA_SIZE = 16;

    /**
     * Single-bit masks that can be ORed together; setting both gives 0x00000003.
     */
    public static final int t_dist_flag_waitforeject = 0x00000001;
    public static final int t_dist_flag_dummydeal = 0x00000002;

    /**
     * SpinCmd is declared first, so it occupies the first 4 bytes, and the union payload starts
     * right after it.
     */
    static public class t_SpinnerPacket extends StructPackedLittleEndian
    {
        /**
         * Holds one of the t_SpinnerCmd codes. The union itself carries no tag field, so this code
         * is the only thing in the packet that tells which SPU member is in use.
         */
        public final Struct.Unsigned32           SpinCmd = new Struct.Unsigned32();
        public final t_SpinnerPacketUnion        SPU     = inner(new t_SpinnerPacketUnion());
    }

    /**
     * Some codes are declared int and some short. Every value here is below 32767, so each one
     * fits the short parameter of toString. Only some of the codes have a named case there.
     */
    public static class t_SpinnerCmd
    {
        public static final int SPINCMD_GETEJECTPWR     = 1292;
        public static final int SPINCMD_SETEJECTPWR     = 1291;
        public static final int SPINCMD_GETDEVICEPARAMS = 1254;
        public static final int SPINCMD_SETDEVICEPARAMS = 1255;
        public static final int SPINCMD_GETFEATURES     = 1233;
        public static final int SPINCMD_GETLOG          = 1239;
        public static final int SPINCMD_GETSTATUS       = 1234;
        public static final int SPINCMD_GETCALIB        = 1261;
        public static final int SPINCMD_GETSTATISTICS   = 1240;
        public static final int SPINCMD_SETDIST         = 1243;
        public static final int SPINCMD_DEAL_RECEIPT    = 1265;
        public static final int SPINCMD_STAT_RECEIPT    = 1241;
        public static final int SPINCMD_SETALIAS        = 1266;
        public static final int SPINCMD_SETBOOTID       = 1244;
        /**
         * Still has a case in toString, so logs of this code show its name.
         */
        @Deprecated
        public static final int SPINCMD_CALIBRATE       = 1238;
        public static final int SPINCMD_EJECT           = 1267;
        public static final int SPINCMD_EJECT_CARD      = 1273;
        public static final int SPINCMD_TEST_ACTION     = 1235;
        public static final int SPINCMD_ROTATE          = 1237;
        public static final int SPINCMD_RESETCALIB      = 1313;
        public static final int SPINCMD_SET_DISPLAY     = 1270;
        public static final int SPINCMD_LEDBRIGHTNESS   = 1268;
        public static final int SPINCMD_TESTMODE_STOP   = 1281; // Stop spinner test mode
        public static final int SPINCMD_TESTMODE_START  = 1280; // Start spinner test mode
        public static final int SPINCMD_ALLLEDS_ON      = 1274;
        public static final int SPINCMD_FLASHLOG_ERASE  = 1302;
        public static final int SPINCMD_REBOOT          = 1275;
        public static final int SPINCMD_RESET           = 1269;
        public static final int SPINCMD_TURNOFF         = 1276;
        public static final int SPINCMD_PEAKLOG         = 1303;
        public static final int SPINCMD_LOG_SUSPEND     = 1304; // Suspend (activate) log
        public static final int SPINCMD_MACHINESTAT     = 1271; // Get machine status
        public static final int SPINCMD_GETTIME         = 1246; // Get time
        public static final int SPINCMD_SETTIME         = 1245; // Set time
        public static final int SPINCMD_SHUTDOWN2       = 1324; // shutdown
        public static final int SPINCMD_HARDREBOOT      = 1323; // hard reboot
        public static final int SPINCMD_DEAL_HIST       = 1305; // Request deal history
        public static final int SPINCMD_FLASHLOG_ERASEALL = 1301; // Erase all logs
        public static final int SPINCMD_NEEDCALIB       = 1311; // Ask whether calibration is needed
        public static final int SPINCMD_MOTOR_TEST      = 1272; // Motor test
        public static final int SPINCMD_STATUS_TEST     = 1315; // Status test
        public static final int SPINCMD_ENABLE_TEST     = 1314; // Enable test mode
        public static final int SPINCMD_TEST_UV_SENSORS = 1307; // Test UV sensors
        /**
         * As a compile-time short constant it works as a case label in a short switch, and it
         * widens to int wherever it is mixed with the int codes.
         */
        public static final short SPINCMD_GET_SENSOR_DATA = 1308; // Get raw sensors data
        public static final short SPINCMD_SET_GAME_INFO   = 1309; // Set game information
        public static final short SPINCMD_SET_ENGINE_POWER = 1310; // set engine power mode
        public static final int SPINCMD_RANDOM_DEAL     = 1328; // Random deal
        public static final short SPINCMD_GET_LOG_TECH_INFO = 1317;
        public static final short SPINCMD_GET_LAST_TIME_REBOOT = 1327;

        public static final int SPINCMD_CALIBRATE_MANUAL     = 1319;
        public static final int SPINCMD_APPROVE_AUTOCALIBRATION = 1318;
        public static final short SPINCMD_START_DEAL_MODE = 1321;
        public static final short SPINCMD_STOP_DEAL_MODE = 1322;
        public static final short SPINCMD_SetAnswerForDeal = 1326;
        public static final int SPINCMD_RUN_PROGRAM = 1329;
        public static final int SPINCMD_REMOVE_CARDS_FROM_PORTS = 1330;
        /**
         * Lies outside the 1233–1330 range used by every other code in this class.
         */
        public static final short SPINCMD_EMUERROR = 2000;


        /**
         * Returns 4, the width in bytes of the Unsigned32 SpinCmd field that starts
         * t_SpinnerPacket.
         */
        public static final int size()
        {
            return 4;
        }

        /**
         * Maps a known code to its constant name, for example 1234 gives "SPINCMD_GETSTATUS".
         * Because the switch is on a short, every case label must be a constant that fits in a
         * short. An int code above 32767 could not be added as a case here.
         */
        public static String toString(short commandCode)
        {
            switch (commandCode)
            {
                case SPINCMD_GETLOG              : return "SPINCMD_GETLOG";
                case SPINCMD_GETSTATUS           : return "SPINCMD_GETSTATUS";
                case SPINCMD_GETSTATISTICS       : return "SPINCMD_GETSTATISTICS";
                case SPINCMD_SETDIST             : return "SPINCMD_SETDIST";
                case SPINCMD_DEAL_RECEIPT        : return "SPINCMD_DEAL_RECEIPT";
                case SPINCMD_STAT_RECEIPT        : return "SPINCMD_STAT_RECEIPT";
                case SPINCMD_SETALIAS            : return "SPINCMD_SETALIAS";
                case SPINCMD_CALIBRATE           : return "SPINCMD_CALIBRATE";
                case SPINCMD_EJECT               : return "SPINCMD_EJECT";
                case SPINCMD_EJECT_CARD          : return "SPINCMD_EJECT_CARD";
                case SPINCMD_SET_DISPLAY         : return "SPINCMD_SET_DISPLAY";
                case SPINCMD_LEDBRIGHTNESS       : return "SPINCMD_LEDBRIGHTNESS";
                case SPINCMD_RESET               : return "SPINCMD_RESET";
                case SPINCMD_REBOOT              : return "SPINCMD_REBOOT";
                case SPINCMD_TURNOFF             : return "SPINCMD_TURNOFF";
                case SPINCMD_MACHINESTAT         : return "SPINCMD_MACHINESTAT";
                case SPINCMD_MOTOR_TEST          : return "SPINCMD_MOTOR_TEST";
                case SPINCMD_ALLLEDS_ON          : return "SPINCMD_ALLLEDS_ON";
                case SPINCMD_FLASHLOG_ERASE      : return "SPINCMD_FLASHLOG_ERASE";
                case SPINCMD_PEAKLOG             : return "SPINCMD_PEAKLOG";
                case SPINCMD_LOG_SUSPEND         : return "SPINCMD_LOG_SUSPEND";
                case SPINCMD_DEAL_HIST           : return "SPINCMD_DEAL_HIST";
                case SPINCMD_FLASHLOG_ERASEALL   : return "SPINCMD_FLASHLOG_ERASEALL";
                case SPINCMD_GETTIME             : return "SPINCMD_GETTIME";
                case SPINCMD_SETTIME             : return "SPINCMD_SETTIME";
                // Returns "SPINCMD_SHUTDOWN" without the 2, so the logged text does not match the
                // constant name SPINCMD_SHUTDOWN2.
                case SPINCMD_SHUTDOWN2           : return "SPINCMD_SHUTDOWN";
                case SPINCMD_SETEJECTPWR         : return "SPINCMD_SETEJECTPWR";
                case SPINCMD_GETEJECTPWR         : return "SPINCMD_GETEJECTPWR";
            }
            // Codes without a case fall back to their decimal value, so SPINCMD_GETFEATURES (1233)
            // is logged as "1233".
            return String.valueOf(commandCode);
        }
    }

    /**
     * All members overlay the same bytes after SpinCmd. The union is as large as its largest
     * member, so adding a member bigger than the current largest grows every packet.
     */
    public static class t_SpinnerPacketUnion extends UnionPackedLittleEndian
    {
        public final t_SpinnerStatus            Status          = inner(new t_SpinnerStatus());
        public final t_distribution             Distribution    = inner(new t_distribution());
        public final t_statistics               Statistics      = inner(new t_statistics());
        public final t_last_time_reboot         lastTimeReboot  = inner(new t_last_time_reboot());
        public final t_logdumppacket            LogPacket       = inner(new t_logdumppacket());
        /**
         * One-byte members like this share their byte with the first byte of the larger members,
         * such as Status.SpinnerID. Writing one of them overwrites the start of the others.
         */
        public final Struct.Unsigned8           LogLevel        = new Struct.Unsigned8(); // Sets log level
        public final Struct.Unsigned8           testCommand     = new Struct.Unsigned8();
        public final t_DisplayInfo              DisplayInfo     = inner(new t_DisplayInfo());
        public final t_TechInfo                 TechInfo        = inner(new t_TechInfo());
        public final Struct.Unsigned8           typeOfCalibration = new Struct.Unsigned8();
        public final SpinnerTypes.t_DeviceStats DeviceStat      = inner(new SpinnerTypes.t_DeviceStats());
        public final Struct.Unsigned32          BootID          = new Struct.Unsigned32();
        public final Struct.Unsigned32          DealID          = new Struct.Unsigned32();
        public final Struct.Unsigned32          StatisticsID    = new Struct.Unsigned32();
        public final Time                       Time            = inner(new Time());
        public final Struct.Unsigned8           LEDBrightness   = new Struct.Unsigned8();
        public final Struct.Unsigned32          Suspendlog      = new Struct.Unsigned32();
        /**
         * Thirty-two signed bytes, the same width as t_SpinnerStatus.Alias.
         */
        public final Struct.Signed8[]           Alias           = array(new Struct.Signed8[32]);
        public final SpinnerTypes.t_spinner_calib SpinnerCalib  = inner(new SpinnerTypes.t_spinner_calib());
        public final Struct.Unsigned8           EjectPower      = new Struct.Unsigned8();
        public final Struct.Unsigned8           NeedCalibration = new Struct.Unsigned8();
        public final Struct.Unsigned8           Orientation     = new Struct.Unsigned8();
        public final Struct.Unsigned32          BytesToErase    = new Struct.Unsigned32();
        public final SpinnerTypes.LogDownloader logDownloader   = inner(new SpinnerTypes.LogDownloader());
        public final Struct.Unsigned8           ResultTestUV    = new Struct.Unsigned8();
        public final Struct.Unsigned32          groupNum        = new Struct.Unsigned32();
        public final GameInfo gameInfo = inner(new GameInfo());
        public final StatusTest statusTest =  inner(new StatusTest());
        /**
         * Package-private, unlike most members, so only classes in this package can reach features
         * and engine.
         */
        final Struct.Unsigned32 features = new Struct.Unsigned32();
        final XEngines engine = inner(new XEngines());

        public Struct.Unsigned8 approveAutoCalibration  = new Struct.Unsigned8();
        public Struct.Unsigned8 program                 = new Struct.Unsigned8();
        public Struct.Unsigned8 answerForDeal           = new Struct.Unsigned8();
        public final DealMode mode = inner(new DealMode());
    }

    /**
     * Two bytes: version first, then mode.
     */
    public static class DealMode extends StructPackedLittleEndian
    {
        public final Struct.Unsigned8           version       = new Struct.Unsigned8();
        public final Struct.Unsigned8           mode          = new Struct.Unsigned8();
    }

    /**
     * Two unsigned 16-bit values, speed then maxSpeed.
     */
    public static class XEngines extends StructPackedLittleEndian
    {
        public final Struct.Unsigned16          speed      = new Struct.Unsigned16();
        public final Struct.Unsigned16          maxSpeed   = new Struct.Unsigned16();
    }

    /**
     * Six 32-bit date words followed by one 32-bit time word. Both fields are package-private.
     */
    public static class t_last_time_reboot extends StructPackedLittleEndian
    {
        final Struct.Unsigned32[] date = array(new Struct.Unsigned32[6]);
        final Struct.Unsigned32 time = new Struct.Unsigned32();
    }

    /**
     * Nesting TestResult puts two Bool fields in a row, this bReady and then TestResult.bReady,
     * followed by the one-byte TestUnion.
     */
    public static class StatusTest extends  StructPackedLittleEndian
    {
        public final Struct.Bool                bReady          = new Struct.Bool();
        public final TestResult testResult = inner(new TestResult());
    }

    public static class TestResult extends StructPackedLittleEndian
    {
        public final Struct.Bool                bReady          = new Struct.Bool();
        public final TestUnion testUnion = inner(new TestUnion());
    }

    /**
     * Three views of the same single byte, so only one of numberLeds, portMask or levelIssue can
     * hold a value at a time.
     */
    public static class TestUnion extends UnionPackedLittleEndian
    {
        public final Struct.Unsigned8  numberLeds = new Struct.Unsigned8();
        public final Struct.Unsigned8  portMask = new Struct.Unsigned8();
        public final Struct.Unsigned8  levelIssue = new Struct.Unsigned8();
    }

    /**
     * Opens with the same three 25-byte arrays, in the same order, as t_TechInfo, so those fields
     * sit at the same offsets in both structs.
     */
    public static class GameInfo extends StructPackedLittleEndian {

        public final Struct.Signed8[] tabletId = array(new Struct.Signed8[25]);
        public final Struct.Signed8[] clubName = array(new Struct.Signed8[25]);
        public final Struct.Signed8[] boardId = array(new Struct.Signed8[25]);

    }

    /**
     * A 20-byte signed time-zone text field followed by a 32-bit unsigned timestamp.
     */
    public static class Time extends StructPackedLittleEndian
    {
        public final Struct.Signed8[]  timeZone    = array(new Struct.Signed8[20]);
        public final Struct.Unsigned32 timeStamp   = new Struct.Unsigned32();
    }


    /**
     * Remain and ByteCount come before the fixed MaxLogPayLoad-byte payload, and ByteRead and
     * techUpdated come after it. The whole payload array is always part of the layout, however
     * many bytes are filled.
     */
    public static class t_logdumppacket extends StructPackedLittleEndian
    {
        public final Struct.Unsigned32 Remain       = new Struct.Unsigned32();
        public final Struct.Unsigned32 ByteCount    = new Struct.Unsigned32();
        public final Struct.Unsigned8[] payload     = array(new Struct.Unsigned8[MaxLogPayLoad]);
        public final Struct.Unsigned32 ByteRead     = new Struct.Unsigned32();
        public final Struct.Bool       techUpdated  = new Struct.Bool();
    }



    /**
     * The firmware and this struct must agree on field order. Flags is read with the masks in
     * t_SpinnerStatusFlags.
     */
    public static class t_SpinnerStatus extends StructPackedLittleEndian
    {
        public final Struct.Unsigned32          SpinnerID       = new Struct.Unsigned32();
        public final Struct.Signed8[]           VersionStr      = array(new Struct.Signed8[32]);
        public final Struct.Signed8[]           Alias           = array(new Struct.Signed8[32]);
        public final Struct.Unsigned32          ShortStatus     = new Struct.Unsigned32();
        public final Struct.Unsigned32          LogAvailable    = new Struct.Unsigned32();
        /**
         * Test a bit with (Flags.get() & mask) != 0. For example, 0x00000012 means SSF_TOPLID_OPEN
         * and SSF_OUTLID_OPEN_N are both set.
         */
        public final Struct.Unsigned32          Flags           = new Struct.Unsigned32();
        public final SpinnerTypes.t_PowerInfo   PowerInfo       = inner(new SpinnerTypes.t_PowerInfo());
        public final Struct.Unsigned16          SpinnerState    = new Struct.Unsigned16();
        public final Struct.Unsigned32          BootID          = new Struct.Unsigned32();
        public final Struct.Unsigned32          CurrentBoardUID = new Struct.Unsigned32();
        public final Struct.Unsigned32          ReceiptDealID   = new Struct.Unsigned32();
        public final Struct.Unsigned8           Errorcode       = new Struct.Unsigned8();
        public final Struct.Unsigned8           DealProgress    = new Struct.Unsigned8();
        public final Struct.Unsigned32          FWCrc           = new Struct.Unsigned32();
        public final Struct.Unsigned32          uiTimeout       = new Struct.Unsigned32();
        public Struct.Unsigned8                 calibType       = new Struct.Unsigned8();
        public final Struct.Unsigned8           deckNumber      = new Struct.Unsigned8();
        public final Struct.Unsigned32          lastRebootTime              = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastAutoTwoDeckCalibTimeSuccess       = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastAutoTwoDeckCalibTimeFail          = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastAutoFourCardsCalibTimeSuccess     = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastAutoFourCardsCalibTimeFail        = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastTwoDeckCalibTimeSuccess           = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastTwoDeckCalibTimeFail              = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastFourCardsCalibTimeSuccess         = new Struct.Unsigned32();
        public final Struct.Unsigned32          lastFourCardsCalibTimeFail            = new Struct.Unsigned32();
        public final Struct.Unsigned8           powerMenuIndexActiveProgram           = new Struct.Unsigned8();

        public final Struct.Unsigned8           waitType                              = new Struct.Unsigned8();
        public final Struct.Unsigned8           ejectErrorState                       = new Struct.Unsigned8();
        public final Struct.Unsigned8           chipID                                = new Struct.Unsigned8();
        public final Struct.Unsigned8           needCoreFw                            = new Struct.Unsigned8();

        /**
         * Compares VersionStr byte by byte with the given array and returns true only if every
         * position matches.
         */
        public boolean isSameVersion (Struct.Signed8[] version)
        {
            if (VersionStr != null && version != null)
            {
                boolean same = true;
                // The bound comes from VersionStr, which has 32 entries. A shorter version array
                // throws ArrayIndexOutOfBoundsException, and entries past index 31 are ignored.
                // All 32 bytes are compared, including any after a terminating zero, so equal text
                // followed by different trailing bytes counts as different.
                for (int i = 0; i < VersionStr.length; ++i)
                {
                    if (VersionStr[i].get() != version[i].get())
                    {
                        // The loop keeps going after a mismatch; the result stays false either
                        // way.
                        same = false;
                    }
                }
                return same;
            }
            // Reached when version is null.
            return false;
        }
    }

    /**
     * The first three 25-byte arrays match GameInfo's layout. They are followed by a one-byte
     * maxLevel and an 11-byte dealerId.
     */
    public static class t_TechInfo extends StructPackedLittleEndian
    {
        public final Struct.Signed8[]  tabletId    = array(new Struct.Signed8[25]);
        public final Struct.Signed8[]  clubName    = array(new Struct.Signed8[25]);
        public final Struct.Signed8[]  boardId     = array(new Struct.Signed8[25]);
        public final Struct.Unsigned8  maxLevel    = new Struct.Unsigned8();
        public final Struct.Signed8[]  dealerId    = array(new Struct.Signed8[11]);
    }

    public static class t_SpinnerStatusFlags // Flags, define the fields of the bitfield t_SpinnerStatus.Flags
    {
        public static final int SSF_STATISTICS_AVAIL = 0x00000001; // Are storage statistics present
        public static final int SSF_TOPLID_OPEN      = 0x00000002; // Top lid open
        public static final int SSF_TESTMODE         = 0x00000004; // Spinner is in test mode
        /**
         * Bit 3 has no meaning defined here, which keeps the bits after it at their fixed
         * positions.
         */
        public static final int SSF_UNUSED_3         = 0x00000008;
        public static final int SSF_OUTLID_OPEN_N    = 0x00000010; // North outlid closed if bit is 0, opened if bit is 1
        public static final int SSF_OUTLID_OPEN_E    = 0x00000020; // East outlid closed if bit is 0, opened if bit is 1
        public static final int SSF_OUTLID_OPEN_S    = 0x00000040; // South outlid closed if bit is 0, opened if bit is 1
        public static final int SSF_OUTLID_OPEN_W    = 0x00000080; // West outlid closed if bit is 0, opened if bit is 1
        public static final int SSF_DEAL_PAUSE       = 0x00000100; // Deal paused
        public static final int SSF_LOG_DISABLED     = 0x00000200; // Logging is disabled
        public static final int SSF_DEVELOPER_VERSION      = 0x00000400; // Developer version
    }

    /**
     * Three one-byte fields followed by a 32-bit Flags word, whose bits are given in
     * t_DisplayInfoFlags.
     */
    public static class t_DisplayInfo extends StructPackedLittleEndian
    {
        public final Struct.Unsigned8 Dealer       = new Struct.Unsigned8();
        public final Struct.Unsigned8 Vuln         = new Struct.Unsigned8();
        public final Struct.Unsigned8 BoardNumber  = new Struct.Unsigned8();
        public final Struct.Unsigned32 Flags       = new Struct.Unsigned32(); //< Flags, see t_DisplayInfoFlags
    }

    public static class t_DisplayInfoFlags
    {
        public static final int DIF_SIGNAL_A = 0x00000001;
        public static final int DIF_SIGNAL_B = 0x00000002;
    }

    /**
     * Declares DealID, BoardNum and then TableUIDstr. t_statistics puts TableUIDstr before
     * BoardNum, so field offsets cannot be shared between the two structs.
     */
    public static class t_distribution extends StructPackedLittleEndian
    {
        public final Struct.Unsigned32 DealID       = new Struct.Unsigned32();
        public final Struct.Unsigned32 BoardNum     = new Struct.Unsigned32();
        public final Struct.Signed8[]  TableUIDstr  = array(new Struct.Signed8[32]);
        public final Struct.Unsigned8  Dealer       = new Struct.Unsigned8();
        public final Struct.Unsigned8  Vuln         = new Struct.Unsigned8();
        public final CardUtils.t_board Deal         = inner(new CardUtils.t_board());

        public final Struct.Unsigned32 flags        = new Struct.Unsigned32();
    }

    /**
     * Carries a CardUtils.t_board like t_distribution, but adds StatisticsID, SpinnerID and
     * CreateTime, and uses a different field order.
     */
    public static class t_statistics extends StructPackedLittleEndian
    {
        public final Struct.Unsigned32 DealID        = new Struct.Unsigned32();
        public final Struct.Signed8[]  TableUIDstr   = array(new Struct.Signed8[32]);
        public final Struct.Unsigned32 BoardNum      = new Struct.Unsigned32();
        public final Struct.Unsigned32 StatisticsID  = new Struct.Unsigned32();
        public final Struct.Unsigned32 SpinnerID     = new Struct.Unsigned32();
        public final Struct.Unsigned32 CreateTime    = new Struct.Unsigned32();
        public final CardUtils.t_board Deal          = inner(new CardUtils.t_board());
    }
}
