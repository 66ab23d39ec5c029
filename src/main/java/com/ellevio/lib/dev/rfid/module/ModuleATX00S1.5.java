package com.ellevio.lib.dev.rfid.module;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cItem;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import java.util.Random;

/**
 * Drives an RFID module through ProtocolATX00S1. It reads and writes Gen2 selection masks through
 * MAC registers and writes the global band, with its channel table, to OEM data.
 */
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    // Field
    private ProtocolATX00S1 mProtocol;

    /**
     * Reads all 8 mask descriptors and returns only the enabled ones. Throws OperationFailed when
     * the MAC state check fails.
     */
    public SelectionMask6cList getSelectionMaskList() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        SelectionMask6cList result = new SelectionMask6cList();

        for (int nKey = 0; nKey < 8; ++nKey) {
            // Selecting the descriptor index must come first, because the following CFG, BANK,
            // PTR, LEN and mask reads all apply to the descriptor selected here.
            mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, nKey);
            int nCfg = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);
            // Bit 0 of CFG is the enable flag. Disabled slots are skipped, so the returned list
            // can be shorter than 8 and its positions need not match slot numbers.
            if ((nCfg & 0x01) > 0) {
                SelectionMask6cItem item = new SelectionMask6cItem();
                // CFG layout: bits 1 to 3 hold the target, bits 4 to 6 the action, and bit 7 the
                // truncate flag. setSelectionMaskList packs the same layout.
                item.setTarget(MaskTargetType.valueOf((nCfg >> 1) & 0x07));
                item.setAction(MaskActionType.valueOf((nCfg >> 4) & 0x07));
                item.setTruncate(((nCfg >> 7) & 0x01) > 0);
                item.setBank(BankType.valueOf((mProtocol.readMacRegister(MacRegister.HST_TAGMSK_BANK)) & 0x03));
                item.setPointer(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_PTR));
                item.setLength(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_LEN) & 0xFF);

                //  Mask
                int nValue = 0;
                // The length is in bits and is rounded up to whole bytes. For example, a length of
                // 20 gives 3 bytes.
                int nLength = (int)Math.ceil(item.getLength() / 8.0d);
                short nBase = MacRegister.HST_TAGMSK_0_3.getValue();
                byte[] arrLocal = new byte[nLength];

                // Each 32-bit mask register holds 4 mask bytes, lowest byte first. A register is
                // read at every 4th byte, and nValue is shifted right 8 bits after each byte so
                // the next byte sits in the low 8 bits.
                for (int nIndex = 0; nIndex < nLength; ++nIndex, nValue >>= 8) {
                    if (nIndex % 4 == 0) {
                        MacRegister nAddr = MacRegister.valueOf(nBase + (nIndex/4));
                        nValue = mProtocol.readMacRegister(nAddr);
                    }
                    arrLocal[nIndex] = (byte)(nValue & 0xFF);
                }
                item.setMask(HexUtil.toHexString(arrLocal, nLength));
                result.add(item);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getSelectionMaskList() - [%s]", result);
        }

        return result;
    }

    /**
     * Writes the list into the 8 descriptor slots in list order. Slots past the list size are
     * disabled, and items beyond the 8th are ignored. A null list only logs and returns, after the
     * state check has already passed.
     */
    public void setSelectionMaskList(SelectionMask6cList value) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        if (value == null) {
            ATLog.e(TAG, "ERROR. %s() - parameter is null !!!!", ATLog.getMethodName());
            return;
        }

        for (int nKey = 0; nKey < 8; ++nKey) {

            // Selects the descriptor first, so every register write below lands in slot nKey.
            mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, nKey);

            if (nKey < value.size()) {

                SelectionMask6cItem item = value.get(nKey);

                //  Register (Config)
                int nData = ((item.getTarget().getValue() & 0x07) << 1) |
                            0b01 |
                            ((item.getAction().getValue() & 0x07) << 4) |
                            ((item.getTruncate() ? 1 : 0) << 7);
                // Bit 0 is always set here, so every written item is enabled.
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, nData);

                //  Register (Bank)
                nData = item.getBank().getValue() & 0x03;
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, nData);

                //  Register (Mask Pointer)
                nData = item.getPointer();
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, nData);

                //  Register (Mask Length)
                nData = (item.getLength() & 0xFF);
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, nData);

                byte[] arrLocal;
                int nValue = 0;

                try {
                    // CFG, BANK, PTR and LEN for this slot are already written before the mask
                    // text is parsed. A parse failure throws InvalidParameter with those registers
                    // left set, and slots before this one also stay written.
                    arrLocal = HexUtil.toBytes(item.getMask());
                }
                catch (Exception e) {

                    ATLog.e(TAG, e, "INFO. %s([%s]) - Failed to convert parameter", ATLog.getMethodName(), value);
                    throw new ATRfidReaderException(ResultCode.InvalidParameter);
                }

                // The byte count is rounded up to a whole number of 32-bit registers, and the
                // padding bytes are zero. For example, 5 mask bytes give 8, which fill two
                // registers. An empty mask gives 0, and no mask register is written.
                int nLength = (int)Math.ceil((arrLocal.length * 8.0d) / 32.0d) * 4;
                byte[] arrTarget = new byte[nLength];

                System.arraycopy(arrLocal, 0, arrTarget, 0, arrLocal.length);

                short nBase = MacRegister.HST_TAGMSK_0_3.getValue();

                for (int nIndex = 0; nIndex < arrTarget.length; ++nIndex) {

                    int nMod = nIndex % 4;
                    if (nMod == 0) {
                        nValue = 0;
                    }
                    // Packs bytes lowest first, matching the order getSelectionMaskList reads them
                    // back. Bytes 0x12, 0x34, 0x56, 0x78 give the register value 0x78563412.
                    nValue |= ((int)arrTarget[nIndex] & 0xFF) << (nMod * 8);
                    // A register is written only after its 4th byte. This is why nLength must be a
                    // multiple of 4.
                    if (nMod == 3) {
                        MacRegister nAddr = MacRegister.valueOf(nBase + (nIndex/4));
                        mProtocol.writeMacRegister(nAddr, nValue);
                    }
                }
            } else {

                //  CFG
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setSelectionMaskList([%s])", value);
        }

    }

    /**
     * Reads the band from OEM address 172, which is 0xAC, the address setGlobalBand writes. Throws
     * OperationFailed on a bad MAC state. Any read or conversion failure returns Vietnam instead
     * of throwing.
     */
    public GlobalBandType getGlobalBand() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        GlobalBandType result;

        try {
            result = GlobalBandType.valueOf(mProtocol.readOemData(172));
        }
        catch (Exception e) {

            ATLog.e(TAG, e, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

            //  fallback when the stored band can't be read
            return GlobalBandType.Vietnam;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getGlobalBand() - [%s]", result);
        }

        return result;
    }

    /**
     * Writes the band and a 50-slot channel table to OEM data. Returns false if any verified
     * read-back differs. Writing continues after a mismatch, so the table may end up partly
     * applied.
     */
    public boolean setGlobalBand(GlobalBandType value) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        boolean OEM = true;

        //  OEM 값 적용
        int[] value_cnt = new int[50];

        int i = 0;
        int k = 0;
        Random rnd = new Random();
        int R_num = 0;
        int Is_oveid = 0;

        int OEM_Region_Freq_SWHS = 0; // OEM 영역 저장내용
        int OEM_Region_Freq_Channel = 0; // OEM 영역 저장내용

        int Freq_Start_F =3611;// 시작주파수
        int Freq_ChannS  = 2;
        int Freq_MaxC = 50;  // 채널수
        int Freq_SW_HS = 60;
        int Freq_Shom = 0; // OEM 영역 저장내용

        int AA;
        int recv;

        int islbt;

        int Set_Freq;

        // Each band sets a start value, a step per channel, the channel count (at most 50) and the
        // value stored above bit 16 of each frequency word.
        switch(value) {
            case NorthAmerica:
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case Chile_0_5W:
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case Chile_1W:
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case China:
                Freq_Start_F = 7365;
                Freq_ChannS = 2;
                Freq_MaxC = 16;
                Freq_SW_HS = 48;
                break;

            case Taiwan:
                Freq_Start_F = 3689;
                Freq_ChannS = 2;
                Freq_MaxC = 12;
                Freq_SW_HS = 24;
                break;

            case Malaysia:
                Freq_Start_F = 3677;
                Freq_ChannS = 2;
                Freq_MaxC = 8;
                Freq_SW_HS = 24;
                break;

            case Hongkong:
                Freq_Start_F = 3680;
                Freq_ChannS = 2;
                Freq_MaxC = 10;
                Freq_SW_HS = 24;
                break;

            case Brazil: // 브라질
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case Europe: // 유럽 베이직
                Freq_Start_F = 8657;
                Freq_ChannS = 6;
                Freq_MaxC = 4;
                Freq_SW_HS = 60;
                break;

            case Europe_B1: // 유럽 베이직1
                Freq_Start_F = 8651;
                Freq_ChannS = 2;
                Freq_MaxC = 3;
                Freq_SW_HS = 60;
                break;

            case Europe_B2: // 유럽 베이직2
                Freq_Start_F = 8657;
                Freq_ChannS = 2;
                Freq_MaxC = 10;
                Freq_SW_HS = 60;
                break;

            case Europe_B3: // 유럽 베이직3
                Freq_Start_F = 8677;
                Freq_ChannS = 2;
                Freq_MaxC = 2;
                Freq_SW_HS = 60;
                break;

            case India: // 인도
                Freq_Start_F = 8651;
                Freq_ChannS = 6;
                Freq_MaxC = 4;
                Freq_SW_HS = 60;
                break;

            case Japan1W: // 고출력  (1W)
                Freq_Start_F = 9168;
                Freq_ChannS = 2;
                Freq_MaxC = 21;
                Freq_SW_HS = 60;

                OEM_Region_Freq_SWHS  = 0x3F;
                // The Japan cases write OEM 0xAB here, before 0xAC and the table. Unknown bands
                // throw before any OEM write.
                mProtocol.writeOemData(0xAB, OEM_Region_Freq_SWHS);

                break;

            case Japan250mW: // 저출력 (250mW)
                Freq_Start_F = 9168;
                Freq_ChannS = 2;
                Freq_MaxC = 34;
                Freq_SW_HS = 60;

                OEM_Region_Freq_SWHS  = 0x00;
                mProtocol.writeOemData(0xAB, OEM_Region_Freq_SWHS);

                break;

            case Japan125mW: // 저출력  (125mW)
                Freq_Start_F = 9168;
                Freq_ChannS = 2;
                Freq_MaxC = 34;
                Freq_SW_HS = 60;

                OEM_Region_Freq_SWHS  = 0x00;
                mProtocol.writeOemData(0xAB, OEM_Region_Freq_SWHS);

                break;

            case Newzealand: // 뉴질랜드
                Freq_Start_F = 3689;
                Freq_ChannS = 2;
                Freq_MaxC = 11;
                Freq_SW_HS = 24;
                break;

            case Australia: // 호주
                Freq_Start_F = 3681;
                Freq_ChannS = 2;
                Freq_MaxC = 12;
                Freq_SW_HS = 24;
                break;

            case Philippines:	// 필리핀
                Freq_Start_F = 3673;
                Freq_ChannS = 2;
                Freq_MaxC = 4;
                Freq_SW_HS = 24;
                break;

            case Singapore:	// 싱가포르
            case Thailand:    // 태국
            case Vietnam:    // 베트남
                Freq_Start_F = 3681;
                Freq_ChannS = 2;
                Freq_MaxC = 10;
                Freq_SW_HS = 24;
                break;

            case Indonesia:	// 인도네시아
                Freq_Start_F = 3693;
                Freq_ChannS = 2;
                Freq_MaxC = 4;
                Freq_SW_HS = 24;
                break;

            case Israel: // 이스라엘
                Freq_Start_F = 3665;
                Freq_ChannS = 2;
                Freq_MaxC = 1;
                Freq_SW_HS = 24;
                break;

            case Morocco: // 모로코
                Freq_Start_F = 8677;
                Freq_ChannS = 2;
                Freq_MaxC = 2;
                Freq_SW_HS = 60;
                break;

            case Uruguay: // 우루과이
                Freq_Start_F = 3665;
                Freq_ChannS = 2;
                Freq_MaxC = 23;
                Freq_SW_HS = 24;
                break;

            case Peru: // 페루
            case Colombia: // 콜롬비아
                Freq_Start_F = 3661;
                Freq_ChannS = 2;
                Freq_MaxC = 25;
                Freq_SW_HS = 24;
                break;

            case Peru_Test: // 페루 시험용
                Freq_Start_F = 3649;
                Freq_ChannS = 2;
                Freq_MaxC = 28;
                Freq_SW_HS = 24;
                break;

            case SouthAfrica: // 남아프리카공화국
                Freq_Start_F = 9156;
                Freq_ChannS = 2;
                Freq_MaxC = 17;
                Freq_SW_HS = 60;
                break;

            case Korea:	// 한국
                Freq_Start_F = 9173;
                Freq_ChannS = 6;
                Freq_MaxC = 6;
                Freq_SW_HS = 60;
                break;

            default:

                ATLog.e(TAG, String.format("ERROR. %s(%s) - invalid parameter", ATLog.getMethodName(), value));
                throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // Stored in the band's own value format, which getGlobalBand later reads back through
        // GlobalBandType.valueOf.
        mProtocol.writeOemData(0xAC, (int)value.getValue());

        if (value != GlobalBandType.Japan125mW && value != GlobalBandType.Japan1W && value != GlobalBandType.Japan250mW) {

            // 사용하지 않는 칸은 255
            for (i = 0; i < 50; i++) {
                // 255 marks a slot that holds no channel. The branches below test for it.
                value_cnt[i] = 255;
            }

            // 0 ~ Freq_MaxC-1 채널을 중복 없이 무작위 순서로 배치
            for (i = 0; i < Freq_MaxC; i++) {

                Is_oveid = 0;

                // Draws until an unused channel appears, which gives a random order of channels 0
                // to Freq_MaxC-1 in slots 0 to Freq_MaxC-1. Decrementing i retries the same slot.
                // A duplicate only costs another draw, and the loop always ends because every
                // channel below Freq_MaxC is reachable.
                R_num = rnd.nextInt(50) % Freq_MaxC;

                for (k = 0; k < i; k++) {
                    if ( value_cnt[k] == R_num ) {
                        Is_oveid = 1;
                        break;
                    }
                }

                if (Is_oveid == 1) {
                    i--;
                } else {
                    value_cnt[i] = R_num;
                }
            }

            // Each slot i owns three OEM words starting at 0xBC + 3*i: a flag, a frequency word,
            // and a constant word. Flag 3 is used with a written frequency, and flag 1 for a slot
            // left without one.
            if ( value == GlobalBandType.Brazil ) {

                // 브라질: 10 ~ 24 채널은 주파수를 설정하지 않는다
                for ( int ii = 0 ; ii < 50 ; ii++) {

                    islbt = 3;

                    // For Brazil, slots whose channel is 10 to 24 get flag 1 and no frequency.
                    // Unused slots are 255 and cannot occur here, since Brazil fills all 50.
                    if ( value_cnt[ii] > 9 && value_cnt[ii] < 25 ) {
                        islbt = 1;
                    }

                    mProtocol.writeOemData(0xBC + (ii*3), islbt);

                    recv = mProtocol.readOemData(0xBC + (ii*3));

                    if (recv != islbt ) {
                        ATLog.e(TAG, String.format("ERROR. %s() -Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (ii*3), islbt, recv));
                        OEM = false;
                    }

                    if ( value_cnt[ii] <= 9 || value_cnt[ii] >= 25 ) {

                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[ii]);
                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        // 0xBD + 3*ii is the same word as 0xBC + 3*ii + 1, and the next write is
                        // the slot's third word, so the layout matches the other branches.
                        mProtocol.writeOemData(0xBD + (ii*3), Set_Freq);

                        recv = mProtocol.readOemData(0xBD + (ii*3));

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBD + (ii*3), Set_Freq, recv));
                            OEM = false;
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBD + (ii*3)+1, Set_Freq);

                        recv = mProtocol.readOemData(0xBD + (ii*3)+1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBD + (ii*3)+1, Set_Freq, recv));
                            OEM = false;
                        }
                    }
                }

            } else if (value != GlobalBandType.Chile_1W && value != GlobalBandType.Chile_0_5W) {

                for (i = 0; i < 50; i++) {

                    if (value_cnt[i] == 255 ) {
                        AA = 1;
                    } else {
                        AA = 3;
                    }

                    // Every one of the 50 flag words is rewritten, so slots a previous band used
                    // are turned off as well.
                    mProtocol.writeOemData(0xBC + (i*3), AA);

                    recv = mProtocol.readOemData(0xBC + (i*3));

                    if (recv != AA ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3), AA, recv));
                        OEM = false;
                    }

                    if (value_cnt[i] != 255 ) {

                        // Frequency word = start + step * channel, with Freq_SW_HS above bit 16.
                        // For example, North America channel 3 gives 3611 + 2*3 = 3617 = 0xE21,
                        // and ORing with 24<<16 gives 0x180E21.
                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[i]);
                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBC + (i*3) + 1, Set_Freq);

                        recv = mProtocol.readOemData(0xBC + (i*3) + 1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 1, Set_Freq, recv));
                            OEM = false;
                        }

                        if ( value == GlobalBandType.Europe || value == GlobalBandType.India ) {
                            // 0xBE is slot 0's third word. It is rewritten on every active slot,
                            // after slot 0 has already verified its own value there. For Europe
                            // and India the active slots are 0 to 3, so 0xBE ends up holding
                            // 0x14070300, and this last write is not read back.
                            mProtocol.writeOemData(0xBE, 0x14070300);
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBC + (i*3) + 2, Set_Freq);

                        recv = mProtocol.readOemData(0xBC + (i*3) + 2);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 2, Set_Freq, recv));
                            OEM = false;
                        }
                    }
                }

            } else { //칠레 채널 설정

                for( i= 0 ; i < 50 ; i++) {

                    AA = 0;

                    // Chile_1W: channels 0 to 20 and 33 to 44 get flag 1 and no frequency; the
                    // rest get flag 3. Chile_0_5W: channels 0 to 24 get flag 1.
                    if (value == GlobalBandType.Chile_1W) {

                        if ((value_cnt[i] >= 0 && value_cnt[i] < 21) || (value_cnt[i] > 32 && value_cnt[i] < 45)) {
                            AA = 0x01;
                        } else {
                            AA = 0x03;
                        }

                    } else if ( value == GlobalBandType.Chile_0_5W ) {
                        if (value_cnt[i] >= 0 && value_cnt[i] < 25 ) {
                            AA = 0x01;
                        } else {
                            AA = 0x03;
                        }
                    }

                    mProtocol.writeOemData(0xBC+(i*3), AA);

                    recv = mProtocol.readOemData(0xBC+(i*3));

                    if (recv != AA ) {
                        ATLog.e(TAG, String.format("ERROR. %s() -Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i * 3), AA, recv));
                        OEM = false;
                    }

                    // Only the channels that got flag 3 above have their frequency and third word
                    // written. Slots holding 255 fall in neither range, so they get a flag only.
                    if (( (value_cnt[i] >= 21 && value_cnt[i] <= 32) || (value_cnt[i] >= 45 && value_cnt[i] <= 49) )
                            && (value == GlobalBandType.Chile_1W)) {
                        // OEM 영역 저장내용
                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[i]);
                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBC+(i*3)+1, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC+(i*3)+1, Set_Freq, recv));
                            OEM = false;
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBC+(i*3)+2, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+2);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC+(i*3)+2, Set_Freq, recv));
                            OEM = false;
                        }

                    } else if ( ((value_cnt[i] >= 25 && value_cnt[i] <= 49) || (value_cnt[i] >= 45 && value_cnt[i] <= 49) )
                            && (value == GlobalBandType.Chile_0_5W) ) {

                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[i]);

                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBC+(i*3)+1, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 1, Set_Freq, recv));
                            OEM = false;
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBC+(i*3)+2, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+2);

                        if (recv != Set_Freq) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 2, Set_Freq, recv));
                            OEM = false;
                        }
                    }
                }
            }

        } else {

            // 일본: 고정된 채널 배치
            for (i= 0 ; i < 50 ; i++) {
                if ( i < Freq_MaxC
                && ( i == 0
                || i == 6
                || i == 12
                || i == 18
                || i == 19
                || i == 20
                || i == 21
                || i == 22
                || i == 23
                || i == 24
                || i == 25
                || i == 26
                || i == 27
                || i == 28
                || i == 29
                || i == 30
                || i == 31
                || i == 32
                || i == 33 ) ) {
                    mProtocol.writeOemData(0xBC+(i*3), 3);

                    recv = mProtocol.readOemData(0xBC+(i*3));

                    if (recv != 3 ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}",ATLog.getMethodName(), 0xBC + (i*3), 3, recv));
                        OEM = false;
                    }

                    // OEM 영역 저장내용
                    Freq_Shom = Freq_Start_F + (Freq_ChannS * i);
                    OEM_Region_Freq_Channel = Freq_Shom | (Freq_SW_HS << 16);

                    mProtocol.writeOemData(0xBC+(i*3) + 1, OEM_Region_Freq_Channel);

                    recv = mProtocol.readOemData(0xBC+(i*3) +1);

                    if (recv != OEM_Region_Freq_Channel ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 1, OEM_Region_Freq_Channel, recv));
                        OEM = false;
                    }

                    mProtocol.writeOemData(0xBC+(i*3) + 2, 0x14070100);

                    recv = mProtocol.readOemData(0xBC+(i*3) + 2);

                    if (recv != 0x14070100 ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 2, 0x14070100, recv));
                        OEM = false;
                    }

                } else {
                    // Inactive Japan slots get only flag 1. Their frequency words keep whatever
                    // was stored before.
                    mProtocol.writeOemData(0xBC+(i*3), 1);

                    recv = mProtocol.readOemData(0xBC+(i*3));

                    if (recv != 1 ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}",ATLog.getMethodName(), 0xBC + (i*3), 1, recv));
                        OEM = false;
                    }
                }
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, String.format("INFO. setGlobalBand(%s)", value));
        }

        // True only if every verified read-back matched. A false result does not undo any of the
        // writes.
        return OEM;
    }

}
