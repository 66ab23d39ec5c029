package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandBegin;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandEnd;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketTagAccess;
import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	private static final String TAG = ModuleATX00S1.class.getSimpleName();

	private IModuleEventListener mListener;

	private ProtocolATX00S1 mProtocol;

	private int mAntCycles;
	private int mTxOnTime;
	private int mInvCount;
	private int mOperationTime;

	private HstQueryCfgParam mQueryCfg;

	private HstInvCfgParam mInvCfg;
	private HstInvAlg0Param mInvAlg0;
	private HstInvAlg2Param mInvAlg2;

	private volatile MacCommand mPrevCommand;
	private volatile MacCommand mLastCommand;

	private SyncMacCommand mSyncMacCmd;

	private volatile RfidPacketInventory mTagAccess;

	private volatile boolean mIsCanceled;
	private volatile boolean mIsRetry;

	private long mOperationTick;

	private class FreqChanItem {

		private int mSlot;
		private int mFreq;
		private boolean mIsUse;

		public FreqChanItem( int slot, int frequency ) {
			mSlot = slot;
			mFreq = frequency;
			mIsUse = true;
		}

		public int getSlot() {
			return mSlot;
		}

		public int getFrequency() {
			return mFreq;
		}

		public boolean isUse() {
			return mIsUse;
		}

		public void setUse( boolean isUse ) {
			mIsUse = isUse;
		}
	}

	private FreqChanItem[] mFreqChannels;

	private int mTargetBuild;

	/**
	 * Writes the full set of inventory and access registers from the cached fields before a
	 * command is issued. Any register-write failure propagates as ATRfidReaderException, which can
	 * leave the registers partly updated.
	 */
	private void setTagAccessParam( boolean isInventory, EpcMatchParam match ) throws ATRfidReaderException {

		int nValue = 0;

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam(%s) ", isInventory );
		}

		// Inventory never uses match-repeat. For an access, match-repeat is 1 only when there is
		// no EPC match, and the protocol is told whether a match applies.
		if ( isInventory ) {
			mInvCfg.setMatchRep( 0 );
		} else {
			if ( match == null ) {
				mInvCfg.setMatchRep( 1 );
				mProtocol.setAccessMode( isInventory, false );
			} else {
				mInvCfg.setMatchRep( 0 );
				mProtocol.setAccessMode( isInventory, true );
			}
		}

		nValue = mAntCycles;

		mProtocol.writeMacRegister( MacRegister.HST_ANT_CYCLES, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", mAntCycles );
		}

		mProtocol.writeMacRegister( MacRegister.HST_ANT_DESC_SEL, 0 );

		nValue = mTxOnTime;

		mProtocol.writeMacRegister( MacRegister.HST_ANT_DESC_DWELL, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - DWell Time : [%d]", nValue );
		}

		nValue = mInvCount;

		mProtocol.writeMacRegister( MacRegister.HST_ANT_DESC_INV_CNT, mInvCount );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Count : [%d]", nValue );
		}

		nValue = mQueryCfg.getValue();

		mProtocol.writeMacRegister( MacRegister.HST_QUERY_CFG, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", mQueryCfg, nValue );
		}

		nValue = mInvCfg.getAlgorithm();

		mProtocol.writeMacRegister( MacRegister.HST_INV_SEL, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", mInvCfg.getAlgorithm() );
		}

		nValue = mInvAlg0.getValue();

		mProtocol.writeMacRegister( MacRegister.HST_INV_ALG_PARM_0, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue() );
		}

		mProtocol.writeMacRegister( MacRegister.HST_INV_ALG_PARM_2, mInvAlg2.getValue() );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue() );
		}

		mProtocol.writeOemData( 169, 0 );

		setTagAccessEpcParam( match );

		// HST_INV_CFG is written last, after the EPC match registers. The match-repeat value
		// chosen at the top of this method is only sent here.
		nValue = mInvCfg.getValue();

		mProtocol.writeMacRegister( MacRegister.HST_INV_CFG, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, nValue );
		}
	}

	/**
	 * A null match writes 0 to HST_INV_EPC_MATCH_CFG and leaves the EPC data registers as they
	 * were. Otherwise the hex pattern is packed into them. Hex that cannot be parsed is reported
	 * as InvalidParameter.
	 */
	private void setTagAccessEpcParam( EpcMatchParam match ) throws ATRfidReaderException {

		int nValue = 0;

		if ( match == null ) {

			nValue = 0;

			mProtocol.writeMacRegister( MacRegister.HST_INV_EPC_MATCH_CFG, nValue );

			if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
				ATLog.i( TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [0x%08X]", nValue );
			}

		} else {

			nValue = match.getValue();

			mProtocol.writeMacRegister( MacRegister.HST_INV_EPC_MATCH_CFG, nValue );

			if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
				ATLog.i( TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [%s] [0x%08X]", match, match.getValue() );
			}

			byte[] data = null;

			try {

				data = HexUtil.toBytes( match.getData() );

			} catch ( Exception ex ) {

				ATLog.e( TAG, ex, "ERROR. setTagAccessEpcParam() - Failed to convert data" );

				throw new ATRfidReaderException( ResultCode.InvalidParameter );
			}

			// If HexUtil.toBytes yields an empty array, no data register is written, but the match
			// configuration above has already been sent.
			int nByteCount = data.length;
			int nBitCount = nByteCount * 8;
			// A pattern that is not a multiple of 4 bytes is rounded up to whole registers. For
			// example, 5 bytes is 40 bits, which becomes 2 registers and 8 bytes. The remaining
			// bytes stay zero because the new buffer is zero-filled.
			int nNumRegisterWrite = (int) Math.ceil( ( nBitCount / 32.0 ) );
			int nNumByteWrite = nNumRegisterWrite * 4;

			byte[] buffer = new byte[nNumByteWrite];

			System.arraycopy( data, 0, buffer, 0, data.length );

			short sRegBase = MacRegister.HST_INV_EPCDAT_0_3.getValue();
			short sRegOffset = 0;

			MacRegister reg = null;

			// Pack the match data little-endian into consecutive 32-bit EPC data registers
			for ( int i = 0; i < nNumByteWrite; i++ ) {

				sRegOffset = (short) ( i / 4 );

				if ( i % 4 == 0 ) {
					nValue = 0;
				}

				// Each byte lands in bits 8*(i%4), so the first byte of a word is its low byte.
				// For example, bytes 30 08 33 B2 give the register value 0xB2330830.
				nValue |= ( buffer[i] & 0x000000FF ) << ( ( i % 4 ) * 8 );

				// A register is written only after its fourth byte has been packed. Since
				// nNumByteWrite is a multiple of 4, the last partial word is still flushed.
				if ( i % 4 == 3 ) {

					// The EPC data registers are taken as consecutive numbers starting at
					// HST_INV_EPCDAT_0_3, so register i/4 is the base value plus the offset.
					reg = MacRegister.valueOf( sRegBase + sRegOffset );

					mProtocol.writeMacRegister( reg, nValue );

					if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
						ATLog.i( TAG, "INFO. setTagAccessEpcParam() - %s : [0x%08X]", reg, nValue );
					}
				}
			}
		}
	}

	/**
	 * Returns true without touching the register when mTargetBuild is 3. Otherwise only offsets 0
	 * to 255 are accepted, and any MAC error after the write is cleared with CMD_CLRERR before
	 * returning false.
	 */
	public boolean setCarrierWaveDelay( int offset ) {

		if ( mTargetBuild == 3 ) {

			ATLog.e( TAG, "ERROR. %s(%d) - Ignore : [%d]", ATLog.getMethodName(), offset, mTargetBuild );

			return true;
		}

		boolean bResult = false;
		int nError = 0xFF;

		// The offset is placed in bits 8 to 15 of the register. For example, an offset of 10 gives
		// 0x0A00.
		int nDelay = ( offset << 8 );

		if ( offset >= 0 && offset <= 255 ) {

			mProtocol.writeMacRegister( MacRegister.HST_TAGCWDELAY, nDelay );

			nError = mProtocol.readMacRegister( MacRegister.MAC_ERROR );

			if ( nError == 0x00 ) {

				bResult = true;

			} else {

				ATLog.e( TAG, "ERROR. %s(%d) - Failed to execute - [0x%08X]", ATLog.getMethodName(), offset, nError );

				mProtocol.sendCommand( MacCommand.CMD_CLRERR );
			}

		} else {

			ATLog.e( TAG, "ERROR. %s(%d) - Invalid parameter !!", ATLog.getMethodName(), offset );
		}

		return bResult;
	}

	/**
	 * Probes channel slots 0 to 49 and keeps those whose config bit 0 is set. If no channel is
	 * enabled, mFreqChannels keeps its previous value.
	 */
	private void getFreqChannel() throws ATRfidReaderException {

		int nCfg = 0;

		int nMult = 0;
		int nDiv = 0;
		int nFreq = 0;

		int nCenterFreq = 24 * 1000 * 1000;

		List<FreqChanItem> list = new ArrayList<FreqChanItem>();

		for ( int i = 0; i < 50; i++ ) {

			mProtocol.writeMacRegister( MacRegister.HST_RFTC_FRQCH_SEL, i );

			nCfg = mProtocol.readMacRegister( MacRegister.HST_RFTC_FRQCH_CFG );

			nCfg &= 0x01;

			if ( nCfg > 0 ) {

				nCfg = mProtocol.readMacRegister( MacRegister.HST_RFTC_FRQCH_DESC_PLLDIVMULT );

				nMult = ( nCfg & 0x0000FFFF );
				nDiv = ( nCfg >>> 16 ) & 0x0000FFFF;

				// Channel frequency derived from the PLL divider and multiplier
				nFreq = ( nCenterFreq / ( nDiv * 4 ) ) * nMult;

				if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
					ATLog.d( TAG, "@@@@ DEBUG. MULT_RAT : %d, DIV_RAT : %d, FREQ : %d",
					         nMult, nDiv, nFreq );
				}

				list.add( new FreqChanItem( i, nFreq ) );
			}
		}

		if ( list.size() > 0 ) {

			// The frequencies are compared as 9-digit zero-padded strings, so for values below
			// 10^9 the order is ascending by frequency.
			Collections.sort( list, new Comparator<FreqChanItem>() {

				@Override
				public int compare( FreqChanItem lhs, FreqChanItem rhs ) {

					return Collator.getInstance().compare(
					                                      String.format( Locale.US, "%09d", lhs.getFrequency() ),
					                                      String.format( Locale.US, "%09d", rhs.getFrequency() ) );
				}
			} );

			mFreqChannels = new FreqChanItem[list.size()];

			list.toArray( mFreqChannels );
		}
	}

	/**
	 * Resets all 8 selection mask descriptors, 0 through 7, by selecting each one before writing
	 * its fields.
	 */
	private void clearSelectionMasks() throws ATRfidReaderException {

		for ( int i = 0; i < 8; i++ ) {

			clearSelectionMask( i );
		}

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. clearSelectionMasks()" );
		}
	}

	private void clearSelectionMask( int index ) throws ATRfidReaderException {

		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_DESC_SEL, index );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_DESC_CFG, 0 );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_BANK, 0 );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_PTR, 0 );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_LEN, 0 );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. clearSelectionMask(%d)", index );
		}
	}

	private ActionState getAction( AccessCommand cmd ) {

		switch ( cmd ) {
		case Read:
			return ActionState.ReadMemory6c;

		case Write:
			return ActionState.WriteMemory6c;

		case Kill:
			return ActionState.Kill;

		case Lock:
			return ActionState.Lock;

		case BlockWrite:
			return ActionState.BlockWrite;

		case BlockErase:
			return ActionState.BlockErase;

		case Untraceable:
			return ActionState.Untraceable;

		case Authenticate:
			return ActionState.Authenticate;

		default:
			return ActionState.Stop;
		}
	}

	// #region - IProtocolEventListener implementation

	@Override
	public void onCommandBegin( RfidPacketCommandBegin begin ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onCommandBegin([%s])", begin );
		}

		// Any tag data from the previous command is dropped, so a following onTagAccess without a
		// new inventory packet is rejected.
		mTagAccess = null;

		mPrevCommand = mLastCommand;

		mLastCommand = begin.getCommand();

		// The state change is not reported while a synchronous command is waiting or during a
		// retry. This stops each retry from appearing as a new action.
		if ( !mSyncMacCmd.isWaiting() && mListener != null && !mIsRetry ) {

			mListener.onActionChanged( getAction() );
		}
	}

	@Override
	public void onCommandEnd( RfidPacketCommandEnd end, boolean isSuccess ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onCommandEnd([%s])", end );
		}

		// The return value is not used.
		end.getTime();

		// A nonzero end status clears the MAC error and then finishes the command without any
		// retry.
		if ( end.getStatus() != 0 ) {

			mProtocol.sendCommand( MacCommand.CMD_CLRERR );

		} else {

			if ( ( mLastCommand == MacCommand.CMD_18K6CREAD
			        || mLastCommand == MacCommand.CMD_18K6CWRITE
			        || mLastCommand == MacCommand.CMD_18K6CLOCK
			        || mLastCommand == MacCommand.CMD_18K6CKILL
			        || mLastCommand == MacCommand.CMD_18K6CBLOCKERASE
			        || mLastCommand == MacCommand.CMD_18K6CBLOCKWRITE
			        || mLastCommand == MacCommand.CMD_V2_READ_BLOCKPERMALOCK
			        || mLastCommand == MacCommand.CMD_V2_WRITE_BLOCKPERMALOCK
			        || mLastCommand == MacCommand.CMD_V2_AUTHENTICATE
			        || mLastCommand == MacCommand.CMD_V2_AUTHCOMM
			        || mLastCommand == MacCommand.CMD_V2_SECURECOMM
			        || mLastCommand == MacCommand.CMD_V2_KEYUPDATE
			        || mLastCommand == MacCommand.CMD_V2_READ_TAGPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_WRITE_TAGPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_UNTRACEABLE
			        || mLastCommand == MacCommand.CMD_V2_FILEOPEN
			        || mLastCommand == MacCommand.CMD_V2_FILELIST
			        || mLastCommand == MacCommand.CMD_V2_READ_FILEPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_WRITE_FILEPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_FILESETUP
			        || mLastCommand == MacCommand.CMD_V2_READBUFFER
			|| mLastCommand == MacCommand.CMD_CWON )

			        && !mIsCanceled ) {

				// A retry is made when no tag was captured or the command failed. A user cancel
				// stops further retries.
				if ( mTagAccess == null || ( !isSuccess ) ) {

					int nPassTime = (int) ( SystemClock.elapsedRealtime() - mOperationTick );

					// Retry the access command until the operation time has elapsed
					if ( mOperationTime == 0 || mOperationTime > nPassTime ) {

						// The retry runs on a new thread so that this protocol callback returns
						// before the command is reissued. mLastCommand is kept, so the next end
						// event still matches the access list.
						new Thread( new Runnable() {

							@Override
							public void run() {

								try {

									mIsRetry = true;

									retryCommand();

								} catch ( ATRfidReaderException ex ) {

									ATLog.e( TAG, ex, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(),
									         mLastCommand );

									// A retry that fails ends the command just as a normal end
									// would, and still notifies the listener.
									mIsRetry = false;

									if ( mLastCommand != MacCommand.CMD_NONE ) {

										mPrevCommand = mLastCommand;
										mLastCommand = MacCommand.CMD_NONE;

										if ( mListener == null ) {
											return;
										}

										mListener.onActionChanged( getAction() );
									}
								}
							}
						} ).start();

						return;
					}
				}
			}
		}

		mIsRetry = false;

		mPrevCommand = mLastCommand;
		mLastCommand = MacCommand.CMD_NONE;

		if ( mListener == null ) {
			return;
		}

		// CMD_CWOFF is reported as CarrierWaveOff. Every other command reports the action derived
		// by getAction().
		if ( mPrevCommand == MacCommand.CMD_CWOFF ) {

			mListener.onActionChanged( ActionState.CarrierWaveOff );

		} else {

			mListener.onActionChanged( getAction() );
		}
	}

	@Override
	public void onInventory( RfidPacketInventory inv ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onInventory([%s])", inv );
		}

		if ( mListener == null ) {
			return;
		}

		mPrevCommand = mLastCommand;

		// Only inventory commands report the tag to the listener. For access commands, the packet
		// is kept as the tag that the next onTagAccess reports on.
		if ( ( mLastCommand == MacCommand.CMD_18K6CINV )
		        || ( mLastCommand == MacCommand.CMD_18K6BINV )
		|| ( mLastCommand == MacCommand.CMD_RAILINV ) ) {

			mListener.onReadTag( inv.getData(), inv.getRssi(), inv.getPhase() );

			mTagAccess = inv;
		}

		else {

			mTagAccess = inv;
		}
	}

	@Override
	public boolean onTagAccess( RfidPacketTagAccess access ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onTagAccess([%s])", access );
		}

		if ( mListener == null ) {
			return false;
		}

		if ( mTagAccess == null ) {

			ATLog.e( TAG, "ERROR. %s([%s]) - Invalid data", ATLog.getMethodName(), access );

			return false;
		}

		ActionState action = getAction();
		ActionState result = action;

		ResultCode code = ResultCode.NoError;

		AccessCommand cmd;

		// For these commands the packet's reserved field holds the access command, so it is
		// decoded from there instead of from the access-command field.
		if ( mLastCommand == MacCommand.CMD_V2_UNTRACEABLE ||
		        mLastCommand == MacCommand.CMD_V2_FILELIST ||
		        mLastCommand == MacCommand.CMD_V2_KEYUPDATE ||
		        mLastCommand == MacCommand.CMD_V2_READ_TAGPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_WRITE_TAGPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_READ_FILEPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_WRITE_FILEPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_FILESETUP ) {

			cmd = AccessCommand.valueOf( access.getReserved() );

			result = getAction( cmd );

		} else {

			cmd = access.getAccessCommand();

			result = getAction( cmd );
		}

		// A reply whose command does not match the current action is dropped and the listener is
		// not called.
		if ( result != action ) {

			ATLog.e( TAG, "ERROR. %s([%s]) - Invalid Action[%s]", ATLog.getMethodName(), access, result.toString() );

			return false;
		}

		// Error codes are decoded only when no words were written. Backscatter errors take
		// priority over MAC access errors, and with neither flag set the result is NoError.
		if ( access.getWriteWordCount() <= 0 ) {

			if ( access.getFlagTagBackscatter() == 1 ) {

				switch ( access.getBackscatterErrorCode() ) {
				case 0x00:
					code = ResultCode.GeneralError;
					break;
				case 0x01:
					code = ResultCode.NotSupportedError;
					break;
				case 0x02:
					code = ResultCode.InsufficientPrivileges;
					break;
				case 0x03:
					code = ResultCode.MemoryOverrun;
					break;
				case 0x04:
					code = ResultCode.MemoryLocked;
					break;
				case 0x0B:
					code = ResultCode.InsufficientPower;
					break;
				case 0x0F:
					code = ResultCode.NonSpecificError;
					break;
				case 0x05:
					code = ResultCode.CryptoSuiteError;
					break;
				case 0x06:
					code = ResultCode.CommandNotEncapsulated;
					break;
				case 0x07:
					code = ResultCode.ResponseBufferOverflow;
					break;
				case 0x08:
					code = ResultCode.SecurityTimeout;
					break;
				default:
					code = ResultCode.Undefined;
					break;
				}

			} else if ( access.getFlagMacAccess() == 1 ) {

				switch ( access.getMacAccessErrorCode() ) {
				case 0x0001:
					code = ResultCode.HandleMismatch;
					break;
				case 0x0002:
					code = ResultCode.CRCError;
					break;
				case 0x0003:
					code = ResultCode.NoTagReply;
					break;
				case 0x0004:
					code = ResultCode.InvalidPassword;
					break;
				case 0x0005:
					code = ResultCode.ZeroKillPassword;
					break;
				case 0x0006:
					code = ResultCode.TagLost;
					break;
				case 0x000B:
					code = ResultCode.AuthenticateError;
					break;
				case 0x0007:
					code = ResultCode.CommandFormatError;
					break;
				case 0x0008:
					code = ResultCode.ReadCountInvalid;
					break;
				case 0x0009:
					code = ResultCode.OutOfRetries;
					break;
				case 0x000A:
					code = ResultCode.WriteVerificationError;
					break;
				case 0x000C:
					code = ResultCode.HostResponseError;
					break;
				case 0x000D:
					code = ResultCode.HostCanceled;
					break;
				case 0xFFFF:
					code = ResultCode.OperationFailed;
					break;
				default:
					code = ResultCode.Undefined;
					break;
				}
			}
		}

		mListener.onAccessResult( code, action, mTagAccess.getData(), access.getData(), mTagAccess.getRssi(),
		                          mTagAccess.getPhase() );

		return true;
	}

	// #endregion

}
