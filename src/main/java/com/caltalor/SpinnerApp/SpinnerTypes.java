/*
 * Holds the constants, binary record layouts and name lookups used for the dealer device. Nested
 * classes of byte or short constants give charger states, deal modes, error codes, orientations
 * and machine states. Nested classes that extend StructPackedLittleEndian describe fixed records
 * through javolution Struct members, whose declaration order sets the field order. Three static
 * switches turn charger, state and error codes into display text, returning a fallback string for
 * unlisted codes. The state codes combine a group flag with a small offset, so a state's group can
 * be read from its high bits.
 */
package com.caltalor.SpinnerApp;

import com.caltalor.StructPackedLittleEndian;

import javolution.io.Struct;

public class SpinnerTypes {

	/**
	 * Charger states as raw bytes 0 to 4; ChargeStateName gives their labels.
	 */
	public static class t_chargerstate {
		public static final byte Idle = 0;
		public static final byte Charging = 1;
		public static final byte ChargeDone = 2;
		public static final byte ChargeError = 3;
		public static final byte LowBat = 4;

	}

	/**
	 * Deal modes held as shorts rather than bytes.
	 */
	public static class DealModeEnum {
		public static final short Game = 0;
		public static final short Test = 1;
		public static final short Calibration = 2;
	}

	/**
	 * Every code here is at most 0x60, below the signed byte limit of 0x7F, so each fits a byte
	 * without a cast and can serve as a case label in ErrorName's byte switch, including the ones
	 * without the err_ prefix.
	 */
	public static class t_errorcode {
		public final static byte err_NoError = 0x00;
		public final static byte err_CoreEjectFail = 0x21; // Error ejecting – a stuck card
		public final static byte err_DupCard = 0x59;
		public final static byte err_ExtraCards = 0x5A;
		public final static byte err_NoCard = 0x63;
		public final static byte err_MissingCard = 0x62;
		public final static byte err_CoreComFail = 0x43;
		public final static byte err_Joker = 0x57;
		public final static byte err_CoreRotFailed = 0x58;
		public final static byte err_CoreCardJam = 0x5b;
		public final static byte err_IlligalCard = 0x5c;
		public final static byte err_LidOpenedInAction = 0x5e;
		public final static byte err_CoreEjectSomeFail = 0x5f;

		public final static byte err_UnknownCardDest = 0x47;

		public final static byte err_CoreEjectAllFailSolved1 = 0x3f; // Turned the only card accessable in mouth to come out
		public final static byte err_CoreEjectAllFailSolved2 = 0x40; // 2 or more card – stuck card in the card path – could be all cards mixed – can be cleared using manual handles
		public final static byte err_CoreEjectSomeFailSolved1 = 0x35;
		public final static byte err_CoreEjectSomeFailSolved2 = 0x36;
		public final static byte err_CoreEjectAllFail = 0x60; // 2 or more card still in the mouth – need to remove these from E611
		public final static byte err_CoreHomeposFailed = 0x4c;
		public final static byte err_CoreInitFail = 0x45;
		public final static byte err_CoreLockFail = 0x4e;
		public final static byte err_CardReadInitFail = 0x44;
		public final static byte err_CardInOutBoxes = 0x61;
		public final static byte err_CardInEjector = 0x4d;

		public final static byte err_LogicalErr = 0x42;
		public final static byte err_StepperTooManySteps = 0x4f;
		public final static byte StepperDamaged = 0x2d;
		public final static byte GapDamaged = 0x2f;
		public final static byte LightFilter = 0x31;
		public final static byte UVLedDamaged = 0x30;
		public final static byte CardSensorDamaged = 0x2e;
		public final static byte PushPullDamaged = 0x2c;
		public final static byte err_UvReadersFail = 0x32;

		public final static byte err_InitRetryLimit = 0x37;

		public final static byte err_PresenterTO_I = 0x4b;
		public final static byte err_PresenterTO_II = 0x4a;
		public final static byte err_PresenterTO_III = 0x49;

		public final static byte err_BatLow = 0x53;
		public final static byte err_InitLowBat = 0x54;
		public final static byte err_BadPower = 0x55;
		public final static byte err_BadCard = 0x56;
		public final static byte err_BackSideCard = 0x5d;

		public final static byte err_Crit = 0x3a;
		public final static byte err_Unknown = 0x3b;
		public final static byte err_BadCalib = 0x3c;
		public final static byte err_CalibFail = 0x38;
		public final static byte err_CalibOK = 0x39;

		public final static byte err_DealingFailed = 0x52;
	}

	/**
	 * Power record: an unsigned byte of charger state followed by two 32-bit fields, in
	 * declaration order.
	 */
	public static class t_PowerInfo extends StructPackedLittleEndian {
		public final Unsigned8 ChargerState = new Unsigned8();
		public final Unsigned32 BatteryVoltage = new Unsigned32();
		public final Signed32 BatteryPromille = new Signed32();

		/**
		 * Compares only charger state and promille, so two readings that differ only in
		 * BatteryVoltage count as equal. Taking a t_PowerInfo parameter makes this an overload of
		 * Object.equals, chosen only when the argument's static type is t_PowerInfo; hash-based
		 * collections use the inherited equals instead.
		 */
		public boolean equals(t_PowerInfo compare) {
			return compare.ChargerState.get() == this.ChargerState.get() && compare.BatteryPromille.get() == this.BatteryPromille.get();
		}

	}

	/**
	 * Statistics record: three 32-bit values followed by 100 32-bit error counters; array() makes
	 * the elements struct members so they follow the three fields in the layout.
	 */
	public static class t_DeviceStats extends StructPackedLittleEndian {
		public final Unsigned32 StatVersion = new Unsigned32();
		public final Unsigned32 DealOKCounter = new Unsigned32();
		public final Unsigned32 DealFailCounter = new Unsigned32();
		public final Unsigned32[] ErrCounter = array(new Unsigned32[100]);
	}

	/**
	 * Compass points take 0 to 3, then home and an invalid marker.
	 */
	public static class t_orientation {
		public static final byte ORIENTATION_N = 0x00;
		public static final byte ORIENTATION_W = 0x01;
		public static final byte ORIENTATION_S = 0x02;
		public static final byte ORIENTATION_E = 0x03;
		public static final byte ORIENTATION_HOME = 0x04;
		public static final byte ORIENTATION_INVALID = 0x05;
	}

	/**
	 * Record of a 32-bit byte count followed by a boolean stop flag.
	 */
	public static class LogDownloader extends StructPackedLittleEndian {
		public Unsigned32 BytesToErase = new Unsigned32();
		public final Bool bStop = new Bool();
	}

	/**
	 * The four group flags are single bits, 0x100 through 0x800, and each state adds an offset
	 * below 256. Masking therefore recovers both parts: ST_ERROR is 1032, 1032 & SUPERST_ERROR
	 * gives 1024, and 1032 & 0xFF gives offset 8.
	 */
	public static final short SUPERST_BUSY = 256; // in action
	public static final short SUPERST_IDLE = 512; // nothing
	public static final short SUPERST_ERROR = 1024; // has error
	public static final short SUPERST_PWRDOWN = 2048; // power down

	/**
	 * A new state must keep its offset below 256 so it sets no group bit; the largest value, 2068,
	 * is well within short range.
	 */
	public static class t_spinner_state {
		public static final short ST_INITIALIZING = SUPERST_BUSY + 0;// 256
		public static final short ST_HASSTATS = SUPERST_BUSY + 6;// 262
		public static final short ST_HASRECEIPT = SUPERST_BUSY + 7;// 263
		public static final short ST_TESTMODE = SUPERST_BUSY + 9;// 265
		public static final short ST_DEALING = SUPERST_BUSY + 1;// 257

		public static final short ST_ERROR = SUPERST_ERROR + 8;// 1032
		public static final short ST_LID_WAS_OPENED = SUPERST_IDLE + 18;// 530

		public static final short ST_CALIBRATION = SUPERST_BUSY + 15;// 271
		public static final short ST_CHECKINGDEALTCARDS = SUPERST_BUSY + 16;// 272 - used internally to wait for ui response
		public static final short ST_WAIT_ANSWER = SUPERST_BUSY + 17;// 273 - waits for user input

		public static final short ST_INSERTDECK = SUPERST_IDLE + 2;// 514
		public static final short ST_REMOVECARDS = SUPERST_IDLE + 3;// 515
		public static final short ST_EJECTWAIT = SUPERST_IDLE + 4;// 516
		public static final short ST_WAITFORDIST = SUPERST_IDLE + 5;// 517

		public static final short ST_END = SUPERST_PWRDOWN + 10;// 2058

		public static final short ST_BATTERY_IS_LOW = SUPERST_PWRDOWN + 20;// 2068

		// Hardware reboot request
		public static final short ST_HARD_REBOOT = SUPERST_PWRDOWN + 19;// 2067
	}

	/**
	 * Codes outside 0 to 4 give an empty string; ChargeError and LowBat get the labels "Error" and
	 * "CritLowBat" rather than their constant names.
	 */
	static String ChargeStateName(final byte state) {
		switch (state) {
		case t_chargerstate.Idle:
			return "Idle";
		case t_chargerstate.Charging:
			return "Charging";
		case t_chargerstate.ChargeDone:
			return "ChargeDone";
		case t_chargerstate.ChargeError:
			return "Error";
		case t_chargerstate.LowBat:
			return "CritLowBat";
		default:
			break;
		}
		return "";
	}

	/**
	 * States without a case, such as ST_WAIT_ANSWER and ST_HARD_REBOOT, get "XXX", so a new state
	 * needs its own case to show a name.
	 */
	public static String SpinnerStateName(final short State) {
		switch (State) {
		case t_spinner_state.ST_ERROR:
			return "ERROR";

		case t_spinner_state.ST_INITIALIZING:
			return "INITIALIZING";
		case t_spinner_state.ST_HASSTATS:
			return "HASSTATS";
		case t_spinner_state.ST_HASRECEIPT:
			return "HASRECEIPT";
		case t_spinner_state.ST_TESTMODE:
			return "TESTMODE";
		case t_spinner_state.ST_DEALING:
			return "DEALING";

		case t_spinner_state.ST_BATTERY_IS_LOW:
			return "BATTERY_IS_LOW";
		case t_spinner_state.ST_LID_WAS_OPENED:
			return "LID_WAS_OPENED";

		case t_spinner_state.ST_INSERTDECK:
			return "INSERTDECK";
		case t_spinner_state.ST_REMOVECARDS:
			return "REMOVECARDS";
		case t_spinner_state.ST_EJECTWAIT:
			return "EJECTWAIT";
		case t_spinner_state.ST_WAITFORDIST:
			return "WAITFORDIST";

		// Both states fall through to the same label, so the text cannot tell them apart.
		case t_spinner_state.ST_CALIBRATION:
		case t_spinner_state.ST_CHECKINGDEALTCARDS:
			return "CALIBRATION";

		case t_spinner_state.ST_END:
			return "END";
		default:
			return "XXX";
		}

	}

	/**
	 * Calibration record: six 32-bit sensor values followed by a 32-bit time field.
	 */
	public static class t_spinner_calib extends StructPackedLittleEndian {
		public Unsigned32[] SensorAdjust = array(new Unsigned32[6]);
		public final Unsigned32 time = new Unsigned32();
	}

	/**
	 * Gives display text for an error byte, mixing bare code names with sentences meant for the
	 * user. err_BatLow uses SpinnerInfo's shared battery string, while err_InitLowBat has its own
	 * literal.
	 */
	public static String ErrorName(byte errcode) {
		switch (errcode) {
		case t_errorcode.err_NoError:
			return "NoError";
		case t_errorcode.err_BatLow:
			return SpinnerInfo.BATTERY_IS_LOW_STR;
		case t_errorcode.err_BadCard:
			return "Bad card";
		case t_errorcode.err_BadPower:
			return "Bad power";
		case t_errorcode.err_InitLowBat:
			return "Battery low";
		case t_errorcode.err_IlligalCard:
			return "IlligalCard";
		case t_errorcode.err_DupCard:
			return "DupCard";
		case t_errorcode.err_ExtraCards:
			return "Extra Cards";
		case t_errorcode.err_LogicalErr:
			return "Extra Cards";
		case t_errorcode.err_LidOpenedInAction:
			return "unexp OpenLID";
		case t_errorcode.err_BackSideCard:
			return "Reversed card";
		case t_errorcode.err_Joker:
			return "Illegal card";
		case t_errorcode.err_NoCard:
			return "NoCard";
		case t_errorcode.err_MissingCard:
			return "MissingCard";
		case t_errorcode.err_CoreCardJam:
			return "CoreCardJam";
		case t_errorcode.err_CoreRotFailed:
			return "CoreRotFailed";
		case t_errorcode.err_CardInEjector:
			return "CardInEjector";
		case t_errorcode.err_CardInOutBoxes:
			return "CardInOutBoxes";
		case t_errorcode.err_CoreLockFail:
			return "CoreLockFail";
		case t_errorcode.err_CoreInitFail:
			return "CoreInitFail";
		case t_errorcode.err_CoreHomeposFailed:
			return "CoreHomeposFailed";
		case t_errorcode.err_CoreComFail:
			return "CoreComFail";
		case t_errorcode.err_CardReadInitFail:
			return "CardReadInitFail";
		case t_errorcode.err_CoreEjectSomeFailSolved1:
			return "CoreEjectSomeFailSolved1";
		case t_errorcode.err_CoreEjectSomeFailSolved2:
			return "CoreEjectSomeFailSolved2";
		// Both eject failures fall through to one instruction text for the user.
		case t_errorcode.err_CoreEjectSomeFail:
		case t_errorcode.err_CoreEjectAllFail:
			return "Eject cards first, close the lid (empty) and wait to insert all cards again until info 99 is shown";
		case t_errorcode.err_CoreEjectAllFailSolved1:
			return "CoreEjectAllFailSolved1";
		case t_errorcode.err_CoreEjectAllFailSolved2:
			return "CoreEjectAllFailSolved2";
		case t_errorcode.err_StepperTooManySteps:
			return "StepperTooManySteps";
		case t_errorcode.StepperDamaged:
			return "StepperDamaged";
		case t_errorcode.GapDamaged:
			return "GapDamaged";
		case t_errorcode.CardSensorDamaged:
			return "CardSensorDamaged";
		case t_errorcode.err_UvReadersFail:
			return "Check UV readers";
		case t_errorcode.PushPullDamaged:
			return "PushPullDamaged";
		case t_errorcode.LightFilter:
			return "LightFilter";
		case t_errorcode.UVLedDamaged:
			return "UVLedDamaged";
		case t_errorcode.err_UnknownCardDest:
			return "UnknownCardDest";
		case t_errorcode.err_PresenterTO_I:
			return "PresenterTO_I";
		case t_errorcode.err_PresenterTO_II:
			return "PresenterTO_II";
		case t_errorcode.err_PresenterTO_III:
			return "PresenterTO_III";
		case t_errorcode.err_DealingFailed:
			return "DealingFailed";
		case t_errorcode.err_InitRetryLimit:
			return "InitRetryLimit";
		case t_errorcode.err_CalibFail:
			return "Calib Fail";
		case t_errorcode.err_CalibOK:
			return "Calib OK";
		case t_errorcode.err_Crit:
			return "Crit";
		case t_errorcode.err_Unknown:
			return "Unknown";
		case t_errorcode.err_BadCalib:
			return "Uncalibrated dealer";
		// Unlisted codes end with an empty string, as in ChargeStateName, so callers can test
		// isEmpty to detect an unknown code.
		default:
			break;
		}
		return "";
	}

}
