/*
 * Holds the app's view of one dealer device: its Bluetooth MAC, connection state, RSSI text and a
 * DealerProtocol status struct, and turns them into text for display. Most getters read fields of
 * m_Status, so their results only mean something once that struct has been filled from the device.
 * GetConnectionStatus, GetDetails1, GetDetails2 and GetStaticDetails pick what to show from the
 * connection state, and private helpers format the battery, the ID, timestamps and calibration
 * times. GetSimpleCopy produces a snapshot that has its own status bytes.
 */
package com.caltalor.SpinnerApp;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javolution.io.Struct;

public class SpinnerInfo
{
    public String m_BTMAC = "";
    public String rssi = "";
    /**
     * Starts at INIT, and GetStaticDetails shows nothing in that state. The predicate methods
     * below group these states into connected, closed and updating sets.
     */
    public ConnectionState m_ConnectionState = ConnectionState.INIT;
    public String m_TempName = "No name";
    /**
     * GetSimpleCopy gives the copy a new struct filled from this one's bytes, so the two never
     * share it.
     */
    public DealerProtocol.t_SpinnerStatus m_Status = new DealerProtocol.t_SpinnerStatus();
    public int m_FirmwareUpdateProgress = 0;
    public int m_FirmwareUpdatePart = 0;
    /**
     * When false, the FWUPDATE_UPDATING text also shows m_FirmwareUpdatePart out of 2. For
     * example, progress 40 and part 1 give "Updating firmware (40%) Part 1/2".
     */
    public boolean newUpdate = true;

    public String m_ConnectionStatus = "";

    public enum ConnectionState
    {
        INIT,
        VERIFYING_CONNECTION,
        VERIFY_FAILED,
        CONNECTED,
        OUT_OF_RANGE,
        CONNECTION_CLOSED,
        CONNECTION_LOST,
        FWUPDATE_START,
        FWUPDATE_UPDATING,
        FWUPDATE_BOOTWAIT,
        HARD_REBOOT,
        FWUPDATE_ENTERBOOT,
        FWUPDATE_BATTERY_IS_LOW
    }

    public ConnectionState getState(){
        return m_ConnectionState;
    }

    public boolean isLogSuspended() {
        // log suspend flag
        return (m_Status.Flags.get() & 0x200L) != 0;
    }

    public boolean isDebugVersion() {
        // debug version flag
        return (m_Status.Flags.get() & 0x400L) != 0;
    }

    private long timeWhenConnected;
    private short ejectPower;
    private boolean preferred;
    /**
     * One Calendar is shared by every instance, and preparedTime sets its time before each read.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    static public String BATTERY_IS_LOW_DEALER_ACTIONS_STR =  "To save battery, dealer is going to shut off after 2 minutes with low battery level when charger is disconnected!";
    static public String FWUPDATE_BATTERY_IS_LOW_STR = "Please connect charger to dealer before updating firmware!\n" +
            "Dealer starts updating when battery level more 5% or charger is connected!\n" +
            BATTERY_IS_LOW_DEALER_ACTIONS_STR;
    static public String BATTERY_IS_LOW_STR = "Please connect charger to dealer!";
    /**
     * GetSpinnerID renders a SpinnerID of zero as this string, and isEmptyDealerId treats it as no
     * ID.
     */
    private static final String EMPTY_DEALER_ID = "00000000";

    public SpinnerInfo()
    {
    }

    public SpinnerInfo( Spinner spinner, String name)
    {
        m_TempName = name;
    }

    public boolean isDealingInProgress(){
        // 257: dealing in progress
        return m_Status.SpinnerState.get() == 257;
    }

    boolean isWaitingForCardsInserting() {
        // 514: insert cards to continue, 99: cards removed while idle
        return m_Status.SpinnerState.get() == 514 ||
                m_Status.Errorcode.get() == 99;
    }

    public String getMac(){
        return m_BTMAC;
    }


    public boolean isEmptyDealerId() {
        String dealerId = GetSpinnerID();
        return TextUtils.isEmpty(dealerId) || dealerId.equals(EMPTY_DEALER_ID);
    }

    public String GetConnectionStatus()
    {
        String str;
        // FWUPDATE_ENTERBOOT has no case, so it falls to the default and gives an empty string.
        switch (m_ConnectionState)
        {
            case INIT:
                str = "Not connected";
                break;

            case VERIFYING_CONNECTION:
                str = "Connecting...";
                break;

            case VERIFY_FAILED:
                str = "Connection failed";
                break;

            case OUT_OF_RANGE:
                str = "Out of range";
                break;

            case CONNECTED:
                str = "Connected";
                break;

            case CONNECTION_CLOSED:
                str = "Disconnected";
                break;

            case CONNECTION_LOST:
                str = "Lost connection";
                break;

            case FWUPDATE_START:
                str = "Updating firmware";
                break;

            case FWUPDATE_BATTERY_IS_LOW:
                str = FWUPDATE_BATTERY_IS_LOW_STR;
                break;

            case FWUPDATE_UPDATING:
                str = "Updating firmware (" + m_FirmwareUpdateProgress + "%)";
                if (!this.newUpdate) {
                    str += " Part " + m_FirmwareUpdatePart + "/2";
                }
                break;

            case FWUPDATE_BOOTWAIT:
                str = "Updating firmware, wait for reconnection...";
                break;

            case HARD_REBOOT:
                str = "Updating firmware, wait for reconnection... hard reboot";
                break;

            default:
                str = "";
                break;
        }

        return str;
    }

    void trackConnectingTime(long timeStamp) {
        timeWhenConnected = timeStamp;
    }

    /**
     * Copies fields one by one, so dst keeps its own rssi and preferred because they are not
     * copied. The status is copied through its byte image, so later writes to either status do not
     * show in the other.
     */
    public void GetSimpleCopy(SpinnerInfo dst)
    {
        dst.m_TempName = new String(m_TempName);
        dst.m_BTMAC = new String(m_BTMAC);
        dst.m_ConnectionState = m_ConnectionState;
        dst.m_Status = new DealerProtocol.t_SpinnerStatus();
        dst.m_Status.writeBytes(m_Status.getBytes(m_Status.size()), m_Status.size());
        dst.m_FirmwareUpdateProgress = m_FirmwareUpdateProgress;
        dst.m_FirmwareUpdatePart = m_FirmwareUpdatePart;
        dst.m_ConnectionStatus = m_ConnectionStatus;
        dst.timeWhenConnected = timeWhenConnected;
        dst.ejectPower = ejectPower;
        dst.newUpdate = newUpdate;
    }

    public boolean IsInit()
    {
        return m_ConnectionState == ConnectionState.INIT;
    }

    public boolean IsOutOfRange()
    {
        return m_ConnectionState == ConnectionState.OUT_OF_RANGE;
    }

    public boolean IsUpdatingFirmware()
    {
        // HARD_REBOOT and FWUPDATE_ENTERBOOT do not count as updating here.
        return m_ConnectionState == ConnectionState.FWUPDATE_START || m_ConnectionState == ConnectionState.FWUPDATE_UPDATING
                || m_ConnectionState == ConnectionState.FWUPDATE_BATTERY_IS_LOW || m_ConnectionState == ConnectionState.FWUPDATE_BOOTWAIT;
    }

    public boolean IsConnected()
    {
        // Also true while out of range or updating firmware. That is why the detail methods add
        // !IsOutOfRange() and, in some cases, !IsUpdatingFirmware().
        return m_ConnectionState == ConnectionState.CONNECTED ||
                m_ConnectionState == ConnectionState.OUT_OF_RANGE || m_ConnectionState == ConnectionState.FWUPDATE_START || m_ConnectionState == ConnectionState.FWUPDATE_UPDATING
                || m_ConnectionState == ConnectionState.FWUPDATE_BATTERY_IS_LOW
                || m_ConnectionState == ConnectionState.FWUPDATE_BOOTWAIT;
    }

    public boolean isConnectionClosed()
    {
        return m_ConnectionState == ConnectionState.CONNECTION_CLOSED;
    }

    public boolean IsReadyToPlay()
    {
        return m_ConnectionState == ConnectionState.CONNECTED;
    }

    public boolean IsConnecting()
    {
        return m_ConnectionState == ConnectionState.VERIFYING_CONNECTION;
    }

    /**
     * Unlike isConnectionClosed above, this also counts CONNECTION_LOST.
     */
    public boolean IsConnectionClosed()
    {
        return m_ConnectionState == ConnectionState.CONNECTION_CLOSED || m_ConnectionState == ConnectionState.CONNECTION_LOST;
    }

    public boolean isConnectionLost()
    {
        return m_ConnectionState == ConnectionState.CONNECTION_LOST;
    }

    public boolean IsBTMACvalid()
    {
        return BluetoothAdapter.checkBluetoothAddress(m_BTMAC);
    }

    public String GetName()
    {
        // The alias read from the device is used first, and m_TempName is the fallback when the
        // alias decodes to an empty string.
        String s = Spinner.Signed8Array2String(m_Status.Alias);
        return s.isEmpty() ? new String(m_TempName) : s;
    }

    public String GetSpinnerID()
    {
        // Gives eight upper-case hex digits with zero padding, so an ID of 0x1A2B becomes
        // "00001A2B".
        return String.format("%08X", m_Status.SpinnerID.get());
    }

    public String GetDetails1()
    {
        // With an empty MAC, every detail method returns an empty string.
        if (m_BTMAC.isEmpty()) {
            return "";
        }

        StringBuilder ssb = new StringBuilder();

        // This case is checked first because otherwise the updating states would fall to the
        // status-only else branch. isLowBattery reads the device state, while IsUpdatingFirmware
        // reads the connection state.
        if (isLowBattery() && IsUpdatingFirmware()) {
            return ssb.append("ID: ").append(String.format("%08X", m_Status.SpinnerID.get())).
                    append("\n" + FWUPDATE_BATTERY_IS_LOW_STR).
                    append("\n" + buildBatteryInfo()).
                    toString();
        } else if (IsConnected() && !IsOutOfRange() && !IsUpdatingFirmware()) {
            ssb.append("ID: ")
                    .append(String.format("%08X", m_Status.SpinnerID.get()))
                    .append("\nRSSI: " + rssi);

            ssb.append("\nLog: " + m_Status.LogAvailable.get());
            // Tests the same flag bit that isLogSuspended tests.
            ssb.append("\nLog Off: " + ((m_Status.Flags.get() & 0x200L) != 0));
            ssb.append("\nState: ").append(SpinnerTypes.SpinnerStateName((short) m_Status.SpinnerState.get()));
            if (m_Status.SpinnerState.get() == 257)
            {
                // Shows deal progress out of 52 cards, for example " (13/52)".
                ssb.append(" (").append(m_Status.DealProgress.get()).append("/52)");
            }

            if (m_Status.Errorcode.get() != 0 ) {
                ssb.append(" (").append(SpinnerTypes.ErrorName((byte) m_Status.Errorcode.get())).append(")");
            }

            // Each of these helpers returns text that starts with a newline, ending in a UTC date
            // or "never".
            ssb.append(getLastAuto4CardsCalibtTime());
            ssb.append(getLastRebootTime());
        } else {
            ssb.append(GetConnectionStatus());
        }

        return ssb.toString();
    }

    public String GetDetails2()
    {
        if (m_BTMAC.isEmpty()) {
            return "";
        }
        StringBuilder ssb = new StringBuilder();
        if (IsConnected() && !IsOutOfRange()&& !IsUpdatingFirmware())
        {
            ssb.append("Version: ").append(Spinner.Signed8Array2String(m_Status.VersionStr));
            ssb.append("\nLast connected: " + preparedTime());
            ssb.append("\n" + buildBatteryInfo());
            ssb.append(getLastManual2CalibtTime());
            ssb.append(getLastManual4CardsCalibtTime());
        }

        return ssb.toString();
    }

    private String buildBatteryInfo() {
        // BatteryPromille is in tenths of a percent, so 875 prints as "Battery: 87.5% ". The
        // charger state name and the voltage in mV follow it.
        String str = "Battery: " + (float) m_Status.PowerInfo.BatteryPromille.get() / 10.0;
        str += "% ";
        str += SpinnerTypes.ChargeStateName((byte)m_Status.PowerInfo.ChargerState.get());
        str += " (";
        str += m_Status.PowerInfo.BatteryVoltage.get();
        str += "mV)";
        return str;
    }

    private String preparedTime() {
        CALENDAR.setTime(new Date(timeWhenConnected));
        // The suffix comes back wrapped in single quotes so SimpleDateFormat copies it literally.
        // Day 22 gives the pattern "E d'nd' HH:mm" and text such as "Mon 22nd 14:05" in the
        // default time zone.
        SimpleDateFormat df = new SimpleDateFormat("E d" + suffix(CALENDAR.get(Calendar.DAY_OF_MONTH)) + " HH:mm");
        return df.format(CALENDAR.getTime());
    }

    public String GetStaticDetails() {
        if (m_BTMAC.isEmpty()) {
            return "";
        }
        StringBuilder ssb = new StringBuilder();
        // Unlike GetDetails1 and GetDetails2, this still shows the ID and version while firmware
        // is updating. An INIT device shows nothing at all.
        if (IsConnected() && !IsOutOfRange()) {
            buildInfo(ssb);
        } else if (!IsInit()) {
            ssb.append(GetConnectionStatus());
        }

        return ssb.toString();
    }

    private void buildInfo(StringBuilder ssb) {
        ssb.append("ID: ");
        ssb.append(GetSpinnerID());
        ssb.append("\nLast connected: " + preparedTime());
        ssb.append("\nVersion: ").append(Spinner.Signed8Array2String(m_Status.VersionStr));
    }

    private String getLastRebootTime() {
        return getLastOperationTime("\nLast reset time: ", m_Status.lastRebootTime);
    }

    private String getLastManual4CardsCalibtTime() {
        return getLastOperationTime("\nLast 4 cards calib. time (man.): ",
                m_Status.lastFourCardsCalibTimeSuccess);
    }

    private String getLastManual2CalibtTime() {
        return getLastOperationTime("\nLast 2 deck calib. time (man.): ",
                m_Status.lastTwoDeckCalibTimeSuccess);
    }

    private String getLastAuto4CardsCalibtTime() {
        return getLastOperationTime("\nLast 4 cards calib. time (aut.): ",
                m_Status.lastAutoFourCardsCalibTimeSuccess);
    }

    private String getLastAuto2CalibtTime() {
        return getLastOperationTime("\nLast 2 deck calib. time (aut.): ",
                m_Status.lastAutoTwoDeckCalibTimeSuccess);
    }

    /**
     * The value is seconds since the Unix epoch, printed in UTC. A null, zero or negative value
     * gives "never", and 86400 gives the prefix plus "02-01-1970 00:00".
     */
    private String getLastOperationTime(String prefix, Struct.Unsigned32 calibInSeconds) {
        if (calibInSeconds == null || calibInSeconds.get() <= 0) {
            return prefix + "never";
        }
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = df.format(new Date(calibInSeconds.get() * 1000L));
            return prefix + date;
    }

    /**
     * Always builds the ID, last connected time and version, whatever the connection state.
     */
    public String getInfoForLastLeader() {
        StringBuilder ssb = new StringBuilder();
        buildInfo(ssb);
        return ssb.toString();
    }

    public short getEjectPower() {
        return ejectPower;
    }

    public void setEjectPower(short power) {
        ejectPower = power;
    }

    public float getBatteryLevel() {
        // Uses the same tenths-of-percent scaling as buildBatteryInfo, so 875 returns 87.5.
        return (float) m_Status.PowerInfo.BatteryPromille.get() / 10;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isLowBattery() {
        // 2068: low battery state
        return m_Status.SpinnerState.get() == 2068;
    }

    /**
     * 11, 12 and 13 are checked first because their last digit would otherwise pick "st", "nd" or
     * "rd". So 21 gives "'st'" and 12 gives "'th'".
     */
    private String suffix(int n) {
        if (n >= 11 && n <= 13) {
            return "'th'";
        }
        switch (n % 10) {
            case 1:  return "'st'";
            case 2:  return "'nd'";
            case 3:  return "'rd'";
            default: return "'th'";
        }
    }
}
