/*
 * Simulates a dealer device in software, with no hardware link. Commands passed to
 * scheduleDealerCommand go into the inherited command queue. ProcessCommandQueue takes the entry
 * the queue's iterator yields first, and handleSpinnerCmd answers it at once from the local status
 * record m_status. Timers posted on m_Handler then step m_status.SpinnerState through the dealing
 * and card-handling states, using the distribution mDist and the statistics mStat. A
 * self-rescheduling runnable keeps requesting status for as long as the connection is not closed.
 */
package com.caltalor.SpinnerApp;

import android.os.Build;

import com.caltalor.DealerTargetController;
import com.caltalor.TargetCom;
import com.caltalor.logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

class VirtualSpinner extends Spinner
{
	@Override
	public void newError(){};
	
	/**
	 * Returns a new SpinnerInfo that Info.GetSimpleCopy fills in, rather than handing out Info
	 * itself.
	 */
	@Override
	public SpinnerInfo GetInfo()
	{
		SpinnerInfo copy = new SpinnerInfo();
		Info.GetSimpleCopy(copy);
		return copy;
	}
	
	private class VirtualSpinnerInfo extends SpinnerInfo
	{
		private VirtualSpinnerInfo()
		{
			m_ConnectionState = ConnectionState.CONNECTED;
			m_TempName = "No virtual name";
		}
		@Override public boolean IsBTMACvalid(){ return true; }
		@Override public boolean IsUpdatingFirmware(){ return false; }
		@Override public String GetSpinnerID() { return String.format("%08X", 0); }
		@Override
		public String GetDetails1()
		{
			// BatteryPromille is divided by 10 to give a percentage, so 1000 shows as 100.0%.
			String ret = "ID: "+String.format("%08X", m_Status.SpinnerID.get()) + "\n" +
						 "Version: "+Spinner.Signed8Array2String(m_Status.VersionStr) + "\n" +
						 "Battery: "+(float)m_Status.PowerInfo.BatteryPromille.get()/10.0+"% " + SpinnerTypes.ChargeStateName((byte)m_Status.PowerInfo.ChargerState.get()) + " (" + m_Status.PowerInfo.BatteryVoltage.get() + "mV)" + "\n" +
						 "State: " + SpinnerTypes.SpinnerStateName((short)m_Status.SpinnerState.get());
			return ret;
		}
		@Override public String GetStaticDetails()
		{
			String ret = "ID: "+GetSpinnerID() + "\n" +
						   "Version: "+Spinner.Signed8Array2String(m_Status.VersionStr);
			return ret;
		}

		@Override public String GetName() { return "VIRTUAL DEALER"; }
	}

	public void SetVirtualSpinnerCallback(VirtualSpinnerCallback Callback) { m_VirtualSpinnerCallback = Callback; }

	/**
	 * Writes the version text and the dealer name into m_status byte by byte, fills in fixed power
	 * values and state 517, then starts the auto-status cycle.
	 */
	public VirtualSpinner(String BTMAC, TargetCom _targetCom)
	{
		Logger.info("New Virtual Spinner "+BTMAC);
		Info.m_BTMAC = BTMAC;
		m_status.SpinnerID.set(0xFEDABE00);
	
		{
			String Ver = "----";
			byte[] VerBytes = new byte[0];
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				VerBytes = Ver.getBytes(StandardCharsets.UTF_8);
			
			// Each UTF-8 byte goes into the matching slot, so the text must not be longer than
			// VersionStr; "----" fills 4 slots. Before KITKAT the byte array stays empty and no
			// slots are written.
			for (int i=0; i<VerBytes.length; i++)
			{
				m_status.VersionStr[i].set(VerBytes[i]);
			}
			
			Ver = getDealerName();
			VerBytes = new byte[0];
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				VerBytes = Ver.getBytes(StandardCharsets.UTF_8);
			for (int i=0; i<VerBytes.length; i++)
			{
				m_status.Alias[i].set(VerBytes[i]);
			}
		}
		
		m_status.PowerInfo.BatteryVoltage.set(0);
		m_status.PowerInfo.BatteryPromille.set(1000);
		m_status.PowerInfo.ChargerState.set((short)0);
		m_status.SpinnerState.set(517);
		m_status.SpinnerID.set(0);
		
		SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);

		doAutoStatus();
	}

	public VirtualSpinner(TargetCom _targetCom) { this("-", _targetCom); }
	
	/**
	 * There is no link to lose, so the state is forced back to CONNECTED.
	 */
	public void LostConnection()
	{
		SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);
	}
	
	public void stop()
	{
		// Drops the pending rStatus so doAutoStatus cannot reschedule itself after stopping.
		m_Handler.removeCallbacks(rStatus);
		super.stop();
	}
	
	private final DealerProtocol.t_SpinnerStatus m_status = new DealerProtocol.t_SpinnerStatus();
	private DealerProtocol.t_distribution mDist = new DealerProtocol.t_distribution();
	private DealerProtocol.t_statistics mStat = new DealerProtocol.t_statistics();
	private final int VIRTUAL_DELAY = 3000;
	/**
	 * Set while a command is being handled so that a nested call to ProcessCommandQueue returns at
	 * once.
	 */
	boolean m_Busy = false;
	/**
	 * Set by commands 1269 and 1322 and cleared by 1243; the dealing timer reads it to stop a deal
	 * in progress.
	 */
	private boolean mReset = false;



	/**
	 * The constructor reads this to fill Alias, so a subclass can supply a different text.
	 */
	protected String getDealerName(){ return "VIRTUAL DEALER"; }

	void OnTargetControllerReady()
	{
		ProcessCommandQueue();
	}

	@Override
	protected void ProcessCommandQueue()
	{
		if(getCommandsQueue().isEmpty())
		{
			return;
		}

		if(m_Busy)
		{
			return;
		}

		try
		{
			m_Busy = true;
			// Key and value come from two separate iterators; they match only because the map is
			// not changed between the two calls.
			Command command = getCommandsQueue().entrySet().iterator().next().getValue();
			CommandKey key = getCommandsQueue().entrySet().iterator().next().getKey();
			// A command with no packet or a zero size is dropped, and the method recurses to try
			// the next entry.
			if(command.Packet == null || command.Size == 0)
			{
				getCommandsQueue().remove(key);
				Logger.warn("No packet!");
				m_Busy = false;
				ProcessCommandQueue();
				return;
			}

			handleSpinnerCmd(command.Packet);

			
			// After a command is handled, another pass over the queue is scheduled 10 ms later.
			m_Handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_Handler.removeCallbacks(this);
					OnTargetControllerReady();
				}
			}, 10);
		}
		catch(NoSuchElementException NSE)
		{
			// Thrown if the queue empties between the isEmpty check and next().
			Logger.exception(NSE);
			m_Handler.removeCallbacks(mRProcessCommandQueue);
		}
		catch(Throwable t)
		{
			Logger.crash(t);
		}
		finally
		{
			// Clears the busy flag on every path, including the early return for an empty packet.
			m_Busy = false;
		}
	}
	
	/**
	 * Copies the command code into the reply and updates m_status for that code. size counts the
	 * reply payload bytes. Unknown codes are reported through CommandFailed and get no
	 * acknowledgement.
	 */
	private void handleSpinnerCmd(DealerProtocol.t_SpinnerPacket packet)
	{
		DealerProtocol.t_SpinnerPacket reply = new DealerProtocol.t_SpinnerPacket();
		reply.SpinCmd.set(packet.SpinCmd.get());

		int size = 0;
		switch((int)packet.SpinCmd.get())
		{
		case 1233:
		case 1271:
		case 1292:
		case 1305:
		case 1308:
		case 1309:
		case 1310:
		{// acknowledged without any action
			break;
		}
		case 1234:
		{
			size = m_status.size();
			reply.SPU.Status.writeBytes(m_status.getBytes(size), size);
			break;
		}
		case 1235:
		{
			Logger.dev("I am here...");
			if (m_VirtualSpinnerCallback != null)
				m_VirtualSpinnerCallback.OnFindMe();
			break;
		}
		case 1240:
		{
			// Bit 0 of Flags is set by getStatistic; fetching the statistics with 1240 clears it
			// again.
			long status = m_status.Flags.get();
			status &= ~1L;
			m_status.Flags.set(status);

			size = (int)mStat.size();
			reply.SPU.Statistics.writeBytes(mStat.getBytes(size), size);
			break;
		}
		case 1241:
		{
			// Discards the previous statistics and starts the insertDeck timer chain.
			mStat = new DealerProtocol.t_statistics();
			insertDeck();
			break;
		}
		case 1243:
		{
			mReset = false;
			// The deal id becomes the current board UID, and the incoming distribution is copied
			// into mDist before the deal starts.
			m_status.CurrentBoardUID.set(packet.SPU.Distribution.DealID.get());
			
			mDist.writeBytes(packet.SPU.Distribution.getBytes(packet.SPU.Distribution.size()), packet.SPU.Distribution.size());
			Logger.dev("FLAGS: "+(int)mDist.flags.get());
			
			simulateDeal();
			break;
		}
		case 1245:
		{
			Logger.dev("Vitual spinner set time: "+packet.SPU.Time.timeStamp.get());
			break;
		}
		case 1265:
		{
			m_status.ReceiptDealID.set(0);
			m_status.CurrentBoardUID.set(0);
			m_status.SpinnerState.set(517);
			reply.SPU.DealID.set(packet.SPU.DealID.get());
			waitDist();
			// reply carries the deal id
			size = 4;
			break;
		}
		case 1266:
		{
			for(int f = 0; f < packet.SPU.Alias.length; ++f) m_status.Alias[f].set(packet.SPU.Alias[f].get());
			break;
		}
		case 1267:
		{
			removeCards();
			break;
		}
		case 1269:
		case 1322:
		{
			mReset = true;
			m_status.ReceiptDealID.set(0);
			m_status.CurrentBoardUID.set(0);
			m_status.SpinnerState.set(517);
			break;
		}
		case 1270:
		{
			Logger.dev("New display settings: "+(int)packet.SPU.DisplayInfo.BoardNumber.get());
			break;
		}
		default:
		{
			Logger.crit("Unhandled spinner packet");
			CommandFailed(DealerTargetController.packetstatus.OTHER, (int)packet.SpinCmd.get());
			return;
		}
		}
		// Every acknowledgement is the payload size plus 4, so a command with no payload sends 4
		// bytes and 1265 sends 8.
		ackOK(reply, size+4);
	}
	
	private void ackOK(DealerProtocol.t_SpinnerPacket packet, int size)
	{
		CommandSucceeded(new DealerTargetController.TargetCommandReply(DealerTargetController.packetstatus.OK, packet.getBytes(size), size), packet.SpinCmd.get());
	}

	/**
	 * A deal is started only if the state is not already 257, so a repeated 1243 during a deal
	 * restarts progress without starting a second timer chain.
	 */
	private void simulateDeal()
	{
		Logger.dev("(V) Simulate deal "+mDist.BoardNum);
		
		m_status.DealProgress.set((short)0);
		if(m_status.SpinnerState.get() != 257)
		{
			m_status.SpinnerState.set(257);
			dealing();
		}
	}

	/**
	 * Each 750 ms tick adds one to DealProgress. When the value read before the increment is 51,
	 * which happens on the 52nd tick after about 39 s, progress returns to 0 and the statistics
	 * are produced.
	 */
	private void dealing()
	{
		m_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_Handler.removeCallbacks(this);

				if( mReset )
				{
					mReset = false;
					return;
				}
				short a = m_status.DealProgress.get();
				m_status.DealProgress.set((short)(a+1));
				if(a >= 51)
				{
					m_status.DealProgress.set((short)0);
					getStatistic();
				}
				else dealing();
			}
		}, 750);
	}
	
	/**
	 * Sets bit 0 of Flags and state 514, then copies the deal id, board number, the 32 table UID
	 * chars and the 52 cards from mDist. Both time fields come from the clock in milliseconds:
	 * 123456789 ms gives a CreateTime of 123456 and a StatisticsID of 12345.
	 */
	private void getStatistic()
	{

		Logger.dev("(V) Get statistic");
		long flags = m_status.Flags.get();
		flags |= 1L;
		m_status.Flags.set(flags);

		m_status.SpinnerState.set(514);
		
		mStat.DealID.set(mDist.DealID.get());
		mStat.BoardNum.set(mDist.BoardNum.get());
		for(int f = 0; f < 32; ++f)
		{
			mStat.TableUIDstr[f].set(mDist.TableUIDstr[f].get());
		}
		mStat.SpinnerID.set(0);
		mStat.CreateTime.set(System.currentTimeMillis()/1000);
		mStat.StatisticsID.set(System.currentTimeMillis()/10000);

		for(int f = 0; f < 52; ++f)
		{
			mStat.Deal.Cards[f].set(mDist.Deal.Cards[f].get());
		}
	}
	
	/**
	 * After VIRTUAL_DELAY, sets state 514. If bit 0 of the distribution flags is set, it goes to
	 * ejectWait; otherwise it goes to removeCards.
	 */
	private void insertDeck()
	{
		Logger.dev("(V) Insert cards");
		
		m_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_Handler.removeCallbacks(this);
				m_status.SpinnerState.set(514);
				
				if ( (mDist.flags.get()&1L) != 0)
					ejectWait();
				else
					removeCards();
			}
		}, VIRTUAL_DELAY);
	}
	
	/**
	 * Clears bit 0 of the distribution flags, sets state 515, and reaches hasReceipt after
	 * VIRTUAL_DELAY.
	 */
	private void removeCards()
	{
		Logger.dev("(V) Remove cards");
		
		long flags = mDist.flags.get();
		flags &= ~1L;
		m_status.SpinnerState.set(515);

		mDist.flags.set(flags);

		m_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_Handler.removeCallbacks(this);
				hasReceipt();
			}
		}, VIRTUAL_DELAY);
	}
	
	/**
	 * Sets state 516 after VIRTUAL_DELAY. Nothing in this class moves on from there until command
	 * 1267 calls removeCards.
	 */
	private void ejectWait()
	{
		Logger.dev("(V) Eject wait");

		m_Handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_Handler.removeCallbacks(this);
				m_status.SpinnerState.set(516);
			}
		}, VIRTUAL_DELAY);

	}
	
	/**
	 * Acts only when the state is not already 263, which stops a second timer chain. After
	 * VIRTUAL_DELAY it records CurrentBoardUID as the receipt deal id and returns to state 517.
	 */
	private void hasReceipt()
	{
		
		if (m_status.SpinnerState.get()!=263)
		{
			Logger.dev("(V) Has receipt");

			m_status.SpinnerState.set(263);
			m_Handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					m_Handler.removeCallbacks(this);
					m_status.ReceiptDealID.set((int) m_status.CurrentBoardUID.get());
					waitDist();
				}
			}, VIRTUAL_DELAY);
		}
	}

	private void waitDist()
	{
		Logger.dev("(V) Wait dist");
		m_status.SpinnerState.set(517);
	}
	
	
	private void waitSomeTime()
	{
		try { TimeUnit.MILLISECONDS.sleep(200); }
		catch (InterruptedException e) { e.printStackTrace(); }
	}
	
	@Override
	protected void scheduleDealerCommand(Command command)
	{
		// The command is queued under a key built from its command code, and processing is tried
		// at once.
		getCommandsQueue().put(new CommandKey((int)command.Packet.SpinCmd.get()), command);
		ProcessCommandQueue();
	}
	
	@Override
	void doAutoStatus()
	{
		// Removes any pending rStatus first so that only one is ever queued. While the connection
		// is not CONNECTION_CLOSED, it forces CONNECTED, requests status and reschedules after
		// m_AutoStatusDelay plus 2000 ms.
		m_Handler.removeCallbacks(rStatus);
		if (GetConnectionState() != SpinnerInfo.ConnectionState.CONNECTION_CLOSED)
		{
			SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);
			GetStatus();
			m_Handler.postDelayed(rStatus, m_AutoStatusDelay + 2000);
		}
	}

	private Runnable rStatus = new Runnable()
	{
		@Override
		public void run()
		{
			doAutoStatus();
		}
	};
	private int mEjectCount = 0;

	/**
	 * Stays null until SetVirtualSpinnerCallback is called; command 1235 checks for null before
	 * calling OnFindMe.
	 */
	private VirtualSpinnerCallback m_VirtualSpinnerCallback = null;
	public interface VirtualSpinnerCallback
	{
		void OnFindMe();
	}
}
