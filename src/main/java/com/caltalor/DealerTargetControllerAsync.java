/*
 * Runs the synchronous dealer controller's long operations on a worker thread and reports each
 * result to a ResultCallback through a Handler. At the same time a permanent read thread parses
 * incoming bytes into packets. Each operation first checks isBusy(), which is true while m_thread
 * is non-null, then calls the superclass method on a new thread, posts the outcome and clears
 * m_thread through BusyDone. The read thread alternates GetPacket, which fills the shared
 * m_packet, with handleCommand. handleCommand either hands the packet to a putResult caller
 * polling a WAIT_RESPONSE entry in m_packets or posts it to TargetCommandDone. m_connectionTimeout
 * is refreshed on traffic and lets the read thread report a timeout when nothing arrives.
 */
package com.caltalor;

import android.os.Handler;

import com.caltalor.SpinnerApp.Spinner;
import com.caltalor.SpinnerApp.SpinnerInfo;
import com.caltalor.logging.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DealerTargetControllerAsync extends DealerTargetController{
	//폴링방식
	private Spinner spinner;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * every callback posted below runs on that thread.
	 */
	Handler m_ResultHandler = new Handler();
    private ResultCallback m_callback = null;
    /**
     * Doubles as the busy flag: non-null from the moment an operation starts until BusyDone or
     * free clears it.
     */
    private Thread m_thread = null;
    /**
     * SetProgress returns the inverse of this flag to the running transfer; BusyDone resets it to
     * false.
     */
    private boolean m_cancel = false;
    private final long timeout = 10000;
    private Thread readThread;
    /**
     * Deadline in TimerVal units; when it passes with no packet read, the read thread calls
     * handleCommand(true).
     */
    private long m_connectionTimeout;
    /**
     * Running CRC for the packet being parsed: seeded from the header bytes, then extended over
     * the payload before it is compared.
     */
    private int CalcCRC = 0;
    /**
     * Byte index within the current GetPacket state; it is a field, so each failure path resets it
     * to 0 and the next call starts clean.
     */
    private int substate = 0;
    /**
     * Shared buffer that GetPacket fills and handleCommand consumes. It is replaced by a fresh
     * instance after handoff so a waiter keeps the packet it was given.
     */
    TargetHostProtocol.hostpacketwrapper m_packet = new TargetHostProtocol.hostpacketwrapper();

    /**
     * Matches a received reply to its waiter by category (llCommand) and command id; putResult and
     * handleCommand must build identical keys.
     */
    public class PacketKey {
		public long llCommand;
		public long command;
		@Override
		public boolean equals(Object other) {

			   if (other == this) return true;
			   if (!(other instanceof PacketKey)) return false;
			   PacketKey p = (PacketKey)other;
			   return p.command == command && p.llCommand == llCommand;
		}

		@Override
		public int hashCode() {
			// Equal keys give equal hashes, as the map requires; for example command 5 with
			// llCommand 1024 hashes to 1029.
			return (int)(command + llCommand);
		}
	}

	class Packet{
		/**
		 * Volatile because the read thread sets status and response while a putResult thread polls
		 * them.
		 */
		public volatile packetstatus status;
		public volatile TargetHostProtocol.hostpacketwrapper response;
	}


	private Map <PacketKey, Packet>m_packets;

	public interface ResultCallback {
	    public void FillStorageFromBufferDone(packetstatus stat);
	    public void TargetCommandDone(TargetCommandReply retcom, long cmd, boolean bRequest);
	    public void PingTargetDone(packetstatus stat);
	    public void EnterBootLoaderDone(packetstatus status);
	    public void Ready();
	    public void Progress (int percent);
	}

    /**
     * Clears the busy flag without invoking Ready.
     */
    public void free () {
    	m_thread = null;
    }

    @Override
    public void requestVersionProtocol() {
    	if (isBusy()) {
    		Logger.warn("TargetController is busy");
        	return;
    	}

    	m_thread = new Thread() {
    		@Override
    		public void run() {
					DealerTargetControllerAsync.super.requestVersionProtocol();

					BusyDone(false);
    		}
    	};
    	m_thread.start();

    }

	/**
	 * Looks for the waiter under category 1024 and then under 100, and marks it OK so its
	 * putResult loop stops waiting.
	 */
	public void remove(int command) {
		PacketKey Key = new PacketKey();
		Key.command = command;
		Key.llCommand = 1024;

		Packet p = m_packets.get(Key);

		if (p == null) {
			Key.llCommand = 100;
			p = m_packets.get(Key);
		}
		if (p != null) {
			p.status = packetstatus.OK;
			m_packets.put(Key,  p);
		}
	}

    /**
     * With record true, Ready tells the callback that a new operation may start.
     */
    private void BusyDone (boolean record) {
    	m_cancel = false;
    	m_thread = null;

    	if (record) {
    		m_callback.Ready();
    	}
    }
	public boolean isBusy() {
    	return (m_thread != null);
    }

    public void Cancel () {
    	// Delegates to the superclass and does not touch m_cancel.
    	super.cancel();
    }


    @Override
    public boolean SetProgress (long m_Progress, long m_lpProgressMax) {
		// Scales progress to a percent, capped at 100: 50 of 200 gives 25. A maximum of 0 makes
		// the long division throw ArithmeticException.
		int Permille = (int)(m_Progress*100 / m_lpProgressMax);


    	if (Permille > 100)
    		Permille = 100;

		final int finalPermille = Permille;
		if (!m_ResultHandler.post(new Runnable() {
				@Override
				public void run() {
    					m_callback.Progress(finalPermille);
				}
			})) {
			Logger.crit("m_ResultHandler.post failed");
		}

    	if (m_cancel)
    		return false;
    	else
    		return true;
    }

    @Override
    public packetstatus PingTarget (final int TO, final int RT) {
    	if (isBusy()) {
    		Logger.warn("TargetController is busy");
        	return packetstatus.OTHER;
    	}

        m_thread = new Thread() {
    		@Override
    		public void run() {
    			final packetstatus stat = DealerTargetControllerAsync.super.PingTarget(TO, RT);
       			if (!m_ResultHandler.post(new Runnable() {
    				@Override
    				public void run() {
    					m_callback.PingTargetDone(stat);
    					BusyDone(true);
    				}
    			})) {
    				Logger.crit("m_ResultHandler.post failed");
    			}

    		}
    	};
    	m_thread.start();

    	return packetstatus.OK;
    }

    @Override
    public TargetCommandReply sendCommandToDealer (byte[] Cmd, final int TO, final long command) {
    	// Until the protocol version is known, a version request is started and AGAIN is returned,
    	// so the caller must resend later.
    	if (getVersion() == null || isWaitVersion()){
    		requestVersionProtocol();

    		return new TargetCommandReply(packetstatus.AGAIN, new byte[0], 0);
    	}

    	if (isBusy()) {
    		Logger.warn("TargetController is busy");
        	return new TargetCommandReply(packetstatus.OTHER, new byte[0], 0);
    	}

    	// The command is copied so the caller may reuse its array while the worker thread sends.
    	final byte[] PL = new byte[Cmd.length];
    	System.arraycopy (Cmd, 0, PL, 0, Cmd.length);

    	m_thread = new Thread() {
    		@Override
    		public void run() {
    			final TargetCommandReply stat = DealerTargetControllerAsync.super.sendCommandToDealer(PL, TO, command);

    			if (!m_ResultHandler.post(() -> {
					// BusyDone runs before the callback, so TargetCommandDone may immediately
					// start another command.
					BusyDone(false);
    					m_callback.TargetCommandDone(stat, command,false);
					})) {
					Logger.crit("m_ResultHandler.post failed");
				}

    		}
    	};
		m_thread.start();

    	return new TargetCommandReply(packetstatus.OK, new byte[0], 0);
    }

    /**
     * Parses one byte at a time through IDLE, PREAMPLE, PACKETINFO, PAYLOAD and CRCRECV. It
     * returns true only when a packet passes its CRC and no further bytes are buffered. It returns
     * false on a read error, CRC mismatch, exception or deadline.
     */
    public boolean GetPacket ()
    {
    	try {    		
    		int payloaded = 0;
    		
    		long time = 10*100 + TimerVal();
    		
    		packetstate state = packetstate.IDLE;

    		ByteBuffer CrC = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    		byte[] bData = new byte[1];
        
    		TargetCom.DataHolder HoldMe = new TargetCom.DataHolder();
    		int offset = 0;

    		while (time >= TimerVal()) {
    			if (HoldMe.Data == null) {
        			// EMPTY keeps polling without consuming anything; a new chunk restarts at
        			// offset 0.
        			switch (m_TargetCom.Read(HoldMe)) {
        			case EMPTY:
        				continue;
        			case OK:
        				offset = 0;
        				break;
        			default:
        				substate = 0;
        				return false;
        			}
        		}

        		if (HoldMe.Data == null) {
    					return false;
        		}
        		
    			// When the chunk is used up, Data is set to null so the next pass reads a fresh
    			// chunk.
    			bData[0] = HoldMe.Data[offset++];
    			
    			if (offset >= HoldMe.Data.length) {
    				HoldMe.Data = null;
    				offset = 0;
    			}
    			
    			// The deadline restarts after every byte, so only silence ends the loop.
    			time = 10*100 + TimerVal(); 
        		switch (state){
        			case IDLE:

            			if (bData[0] == 'B') {
            				state = packetstate.PREAMPLE;
            				substate = 0;
            			}
        			break;

        			case PREAMPLE: 
        				// 프리앰블의 나머지 바이트 확인
        				if (bData[0] == ((1162101570 >> (substate+1)*8) & 0x000000ff)) {
        					substate++;
        					if (substate == 3) {
                				state = packetstate.PACKETINFO;
                				substate = 0;
                				}
        				}else
        					state = packetstate.IDLE;
        				break;

        			case PACKETINFO:
        				// Header bytes are stored in arrival order; once all are in, PacketLen
        				// decides whether a payload follows.
        				m_packet.PacketInfo.writeByte(substate++, bData[0]);
        				if (substate >= m_packet.PacketInfo.size()) {
        					 if (m_packet.PacketInfo.PacketLen.get() == 0)
        						 state = packetstate.CRCRECV;
                			else {

                				// Lengths over 2048 are rejected and the parser hunts for the next
                				// preamble.
                				if (2048 < m_packet.PacketInfo.PacketLen.get()) {
                					Logger.crit("Corrupt packet!");
                					state = packetstate.IDLE;
                					substate = 0;
                					break;
                				}
   
                				m_packet.PLU.resize((int)m_packet.PacketInfo.PacketLen.get());
                				state = packetstate.PAYLOAD;                			
                			}

        					substate = 0;
        					CalcCRC = Crc32.Crc32(m_packet.PacketInfo.getBytes(m_packet.PacketInfo.size()), m_packet.PacketInfo.size());
        				}
        				break;

        			case PAYLOAD:

        				m_packet.PLU.writeByte(payloaded++, bData[0]);
        				if (payloaded >= m_packet.PacketInfo.PacketLen.get()) {
        					payloaded = 0;
        					state = packetstate.CRCRECV;
        					substate = 0;
        				}
        				
        				break;

        			case CRCRECV:
        		
        				// The four CRC bytes land in a little-endian buffer, so getInt(0) reads
        				// them low byte first.
        				CrC.put(substate++,  bData[0]);
        				if (substate < 4) break;
        				
        				int n = CrC.getInt(0);
            			if (m_packet.PacketInfo.PacketLen.get() != 0&&m_packet.PacketInfo.PacketLen.get() <= m_packet.PLU.size()) {
                	    	   CalcCRC = Crc32.Crc32Add(m_packet.PLU.getBytes((int)m_packet.PacketInfo.PacketLen.get()), (int)m_packet.PacketInfo.PacketLen.get(), CalcCRC);
            			}
            			substate = 0;
            			
        				state = packetstate.IDLE;
        				if (n != CalcCRC) {
        					Logger.warn("CRC error " + Integer.toHexString(CalcCRC) + " vs. "+ Integer.toHexString(n));
        					return false;
        				}
        				// Bytes after this packet are already buffered, so it is dispatched here
        				// and parsing continues in the same call; otherwise the read thread
        				// dispatches it.
        				if (HoldMe.Data != null)
        					handleCommand(false);
        				else
        					return true;
        			break;
        		}

        	}
    	}catch(Exception e){
    		Logger.crit("GetPacket: "+e.toString());
    	} 
  	
    	// Resets the index so the next call starts from a clean state.
    	substate = 0;
    	return false;
    		
    }

    public void handleCommand(boolean timeout_command) {
 		// A timeout is ignored while the spinner is disconnected.
 		if(!this.spinner.isConnected() && timeout_command)
			return;

    	// The command id is the first payload word; it is forced to 0 for an empty payload or
    	// during a firmware update.
    	long command = getUInt32(m_packet.PLU.getBytes(4));
    	if (m_packet.PacketInfo.PacketLen.get() == 0 || spinner.GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_UPDATING) {
    		command = 0;
    	}

		updateTimeOut();

    	packetstatus res = packetstatus.OK;
    	if (timeout_command)
    	{
    		Logger.warn("Timeout read");
    		res = packetstatus.TIMEOUT;
    	}

		short cmd_number = ( short )m_packet.PacketInfo.CommandNumber.get();
		// Command number 0x401 is excluded from both the mask and request-from-dealer flag checks.
		boolean device_control_command = cmd_number == 0x401;

		// While the version is awaited, any real packet is taken as the reply: version is the
		// first payload word, or 1 if the payload is empty.
		if(isWaitVersion() && !timeout_command) {
			clearPackets();
			setVersion(m_packet.PacketInfo.PacketLen.get() == 0 ? 1 : getUInt32(m_packet.PLU.getBytes(4)));
			BusyDone(false);
			return;
		}

    	TargetHostProtocol.DealerCommand PacketKey = super.parseCommand(cmd_number);

    	boolean match = (cmd_number == 0x400) ||
    			((PacketKey.bRequest == false) && (PacketKey.bFromDealer == true));

		// request_from_dealer is also passed as bRequest to TargetCommandDone below.
		boolean request_from_dealer = new TargetHostProtocol.TargetPacketFlags().isSupportRequestFromDealer(m_packet.PacketInfo.PacketFlags.get()) && !device_control_command;

		if ((!request_from_dealer || command != 1234) && command != 0){
			Logger.warn("Command " + command + " is received");
		}

    	if (PacketKey != null && match) {

    		if (m_packets != null && m_packets.size()>0) {

                try {
        			PacketKey Key = new PacketKey();
        			Key.llCommand = PacketKey.command;
        			Key.command = command;

        			Packet p = m_packets.get(Key);

					// If no exact match is found and mask support is off, the lookup is retried
					// with category 1024, the category putResult registers in that mode.
					boolean m_mask = super.isSupportMaskCommand();

					if (p == null&&!m_mask) {
						Key.llCommand = 1024;
						p = m_packets.get(Key);
					}

					boolean mask_command = new TargetHostProtocol.TargetPacketFlags().isSupportMaskCommand(m_packet.PacketInfo.PacketFlags.get()) && !device_control_command;

                    // Only an entry still waiting takes the packet. Swapping in a new m_packet
                    // keeps the next parse from overwriting what putResult copies.
                    if (p != null && p.status == packetstatus.WAIT_RESPONSE) {

                        synchronized (p){

                            super.setSupportMaskCommand(mask_command);
                            super.setSupportRequestFromDealer(request_from_dealer);

                            p.status = packetstatus.OK;
                            if (p.response == null)
                                p.response = new TargetHostProtocol.hostpacketwrapper();

                            p.response = m_packet;

                            m_packets.put(Key, p);

                            m_packet = new TargetHostProtocol.hostpacketwrapper();
                            return;
					}
				}
				}catch(NullPointerException e) {
					// With a timeout or no dealer requests, execution falls through to the
					// callback path; otherwise the packet is dropped.
					if((res == packetstatus.TIMEOUT) || (!request_from_dealer)) {}
					else
						return;
				}
			}

    	}
    	
    	// Only categories 100 and 0 reach the callback.
    	if(m_callback == null || !(PacketKey.command == 100 || PacketKey.command == 0))
    		return;

    	byte[] data = null;
    	// data stays null when the header or payload is empty.
    	if (m_packet.PLU.size() != 0 && m_packet.PacketInfo.size() != 0) {
    		try {
    			data = m_packet.PLU.getBytes((int) m_packet.PacketInfo.PacketLen.get());
    		} catch (IndexOutOfBoundsException e) {
    			e.printStackTrace();
    		}
    	}
    	m_packet = new TargetHostProtocol.hostpacketwrapper();

    	final TargetCommandReply reply = new TargetCommandReply(res, data, 10000L);
    	final long received = command;
    	m_ResultHandler.post(() -> m_callback.TargetCommandDone(reply, received, request_from_dealer));
    }
   
    private void updateTimeOut(){
		// Every received packet or successful reply pushes the deadline one timeout further.
		m_connectionTimeout = TimerVal()+this.timeout;
	}
    
    public void startReadThread(){
    	// Only one read thread is ever started; its loop never exits.
    	if(readThread != null)
    		return;

		readThread = new Thread(){
			@Override
			public void run() {
				updateTimeOut();
				while(true){
					try {
						if(readThread != null)
							Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					boolean timeout = false;
					if(m_connectionTimeout <= TimerVal()){
						//타임아웃이 발생했다.
						timeout = true;
					}
					
					//타임 아웃이 아니고 연결이 안되어 있으면 다시체크한다.
					//타임아웃이 되면 무조건 실행한다.
					if(spinner.isLostConnection() || !spinner.isBTReady())
						if(timeout)
						{

						}
						else {
							// While disconnected and not yet timed out, both support flags are
							// cleared and the deadline is pushed out, so a timeout is not reported
							// then.
							DealerTargetControllerAsync.super.setSupportMaskCommand(false);
							DealerTargetControllerAsync.super.setSupportRequestFromDealer(false);
							updateTimeOut();
							continue;
						}


					boolean packetResult = GetPacket();
					
					//타임아웃도 아니고  패킷도 얻지 못하면 다시시도
					if(!timeout && !packetResult)
						continue;

					// handleCommand(true) runs only when the deadline has passed with no packet.
					// Because handleCommand refreshes the deadline, a timeout repeats at most once
					// per period.
					handleCommand(timeout && !packetResult);
				}
			}
		};
		readThread.start();
	}

    @Override
    public packetstatus putResult (TargetHostProtocol.hostpacketwrapper response, packetstatus stat, int TO) {

    	if (stat == null) {
    		return packetstatus.OTHER;
    	} else if (stat != packetstatus.OK) {
    		return stat;
    	}

    	//여긴 리시브 하기전에 타임아웃을 갱신.
    	m_connectionTimeout = TimerVal()+this.timeout;

    	PacketKey Key = new PacketKey();
		boolean m_mask = super.isSupportMaskCommand();
    	// The category comes from the parsed command number when mask support is on, otherwise it
    	// is 1024. The id is taken from the payload only for category or command number 100.
    	if(m_mask) {
			TargetHostProtocol.DealerCommand PacketKey = super.parseCommand((short) response.PacketInfo.CommandNumber.get());
			Key.llCommand = PacketKey.command;
		}
		else {
			Key.llCommand = 1024;
		}
    	Packet p = new Packet();
    	long waited = 0;

		if((m_mask && Key.llCommand == 100) || response.PacketInfo.CommandNumber.get() == 100)
			Key.command = getUInt32(response.PLU.getBytes(4));
		else
			Key.command = 0;

		final long command = Key.command;
    	p.status = packetstatus.WAIT_RESPONSE;

    	m_packets.put(Key, p);

    	try {
    		// Each pass sleeps 100 and adds 100 to waited. With TO 250, waited goes 100, 200, 300,
    		// and the fourth pass exceeds TO and stops.
    		while (p.status == packetstatus.WAIT_RESPONSE) {
    			p = m_packets.get(Key);
        		try {
        			Thread.currentThread();
        			Thread.sleep(100);
        			if (waited <= TO && !spinner.isLostConnection()) {
        				waited += 100;
        				continue;
        			}
        			//타임아웃
        			if (command == 1234) {
        				p.status = packetstatus.TIMEOUT;

        				clearPackets();
        			} else {
        				p.status = packetstatus.OTHER;
        			}
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        			continue;
        		}
        		break;
    		}


			if(spinner.isLostConnection() && p.status != packetstatus.OK){
    			clearPackets();
    		}

       		// An emptied map, for example after clearPackets, skips this block and returns OTHER.
       		if (m_packets.size() > 0) {
	       		if (p.status == packetstatus.OK) {
					//응답을 받았다.
					updateTimeOut();
					// The entry is removed, and the reply's header and payload are copied into the
					// caller's response object.
					m_packets.remove(Key);

					try {
						try {
							response.PacketInfo.writeBytes(p.response.PacketInfo.getBytes(p.response.PacketInfo.size()), p.response.PacketInfo.size());
							response.PLU.writeBytes(p.response.PLU.getBytes((int) p.response.PacketInfo.PacketLen.get()), (int) p.response.PacketInfo.PacketLen.get());
						} catch (BufferUnderflowException e) {
							e.printStackTrace();
						}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}

       				return packetstatus.OK;
	       		} else {
	       			return p.status;
	       		}
			}
    	} catch (NullPointerException e) {
    	}

		return packetstatus.OTHER;

    }

    @Override
    public void clearPackets(){
		// Clears this class's waiters along with the superclass's own state.
		m_packets.clear();
    	super.clearPackets();
	}

	@Override
	public packetstatus FillStorageFromBuffer (byte[] Buffer, int Start, int TO) {
		if (isBusy()) {
    		Logger.warn("TargetController is busy");
        	return packetstatus.OTHER;
    	}
		final byte[] PL = new byte[Buffer.length];
    	System.arraycopy (Buffer, 0, PL, 0, Buffer.length);
    	// Starts only after the same isBusy() check the other operations make.
    	m_thread = new Thread() {
   		@Override
   		public void run() {
   			final packetstatus stat = DealerTargetControllerAsync.super.FillStorageFromBuffer(PL, Start, TO);

   			if (!m_ResultHandler.post(new Runnable() {
					@Override
					public void run() {
   					m_callback.FillStorageFromBufferDone(stat);
   					BusyDone(true);
					}
				})) {
				Logger.crit("m_ResultHandler.post failed");
			}

   		}
   	};
   	m_thread.start();

		return packetstatus.OK;

	}
	
	@Override
	public packetstatus EnterBootLoader (final int TO) {
		if (isBusy()) {
    		Logger.warn("TargetController is busy");
        	return packetstatus.OTHER;
    	}
		
		m_thread = new Thread() {
    		@Override
    		public void run() {
    			final packetstatus stat = DealerTargetControllerAsync.super.EnterBootLoader(TO);
    			
    			if (!m_ResultHandler.post(new Runnable() {
    				@Override
    				public void run() {
    					m_callback.EnterBootLoaderDone(stat);
    					BusyDone(true);
    					
    				}
    			})) {
    				Logger.crit("m_ResultHandler.post failed");
    			}
    		}
        };
        
        m_thread.start();
         
    	return packetstatus.OK;
	}

	public DealerTargetControllerAsync(TargetCom client, ResultCallback callback, Spinner spinner) {
		super(client);
        this.m_callback = callback;
        this.m_packets = new ConcurrentHashMap<PacketKey, Packet>();
        this.spinner = spinner;
        // The read thread uses spinner and m_packets at once, so both are assigned before it
        // starts.
        this.startReadThread();
    }
}
