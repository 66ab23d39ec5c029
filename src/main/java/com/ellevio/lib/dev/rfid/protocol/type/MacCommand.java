/*
 * Maps each MAC command constant to a one-byte code and back. The constructor narrows the int
 * given to each constant to a byte, and valueOf narrows its argument the same way before
 * comparing, so both sides agree. Any code with no constant resolves to CMD_NONE.
 */
package com.ellevio.lib.dev.rfid.protocol.type;

public enum MacCommand {
  
  CMD_NONE(0x00),
  CMD_NV_MEM_UPDATE(0x01),
  CMD_WROEM(0x02),
  CMD_RDOEM(0x03),
  CMD_ENGTEST(0x04),
  CMD_MBPRDREG(0x05),
  CMD_MBPWRREG(0x06),
  CMD_RESERVED_07(0x07),
  CMD_RESERVED_08(0x08),
  CMD_RESERVED_09(0x09),
  CMD_RESERVED_0A(0x0A),
  CMD_RESERVED_0B(0x0B),
  CMD_RDGPIO(0x0C),
  CMD_WRGPIO(0x0D),
  CMD_CFGGPIO(0x0E),
  CMD_18K6CINV(0x0F),
  CMD_18K6CREAD(0x10),
  CMD_18K6CWRITE(0x11),
  CMD_18K6CLOCK(0x12),
  CMD_18K6CKILL(0x13),
  CMD_SETPWRMGMTCFG(0x14),
  CMD_CLRERR(0x15),
  CMD_RESERVED_16(0x16),
  CMD_CWON(0x17),
  CMD_CWOFF(0x18),
  CMD_UPDATELINKPROFILE(0x19),
  CMD_RESERVED_1A(0x1A),
  CMD_CALIBRATE_GG(0x1B),
  CMD_LPROF_RDXCVRREG(0x1C),
  CMD_LPROF_WRXCVRREG(0x1D),
  CMD_18K6CBLOCKERASE(0x1E),
  CMD_18K6CBLOCKWRITE(0x1F),
  CMD_POP_SPURWATABLE(0x20),
  CMD_UPDATESENSORCOEFF(0x21),
  CMD_TX_RANDOM_DATA(0x22),
  CMD_18K6CQT(0x23),
  CMD_CALIBRATE_DC_OFFSET(0x24),
  CMD_OEM_STRING_READ(0x25),
  CMD_OEM_STRING_WRITE(0x26),
  CMD_SET_FREQUENCY(0x27),
  CMD_FLUSH_OEM(0x28),
  CMD_KEY_GEN(0x29),
  CMD_FORMAT_OEM(0x2A),
  CMD_CALIBRATE_LBT_RSSI(0x2B),
  CMD_CALIBRATE_PA_BIAS(0x2C),
  CMD_INJECT_RANDOM_TX(0x2D),
  CMD_18K6BINV(0x2E),

  /**
   * Codes 0x2F through 0x37 have no constant, so valueOf returns CMD_NONE for them.
   */
  CMD_RAILINV(0x38),

  /*! Version 2  command codes */
  CMD_V2_READ_BLOCKPERMALOCK(0x39),
  CMD_V2_WRITE_BLOCKPERMALOCK(0x3A),
  CMD_V2_AUTHENTICATE(0x3B),
  CMD_V2_AUTHCOMM(0x3C),
  CMD_V2_SECURECOMM(0x3D),
  CMD_V2_KEYUPDATE(0x3E),
  CMD_V2_READ_TAGPRIVILEGE(0x3F),
  CMD_V2_WRITE_TAGPRIVILEGE(0x40),
  CMD_V2_UNTRACEABLE(0x41),
  CMD_V2_FILEOPEN(0x42),
  CMD_V2_FILELIST(0x43),
  CMD_V2_READ_FILEPRIVILEGE(0x44),
  CMD_V2_WRITE_FILEPRIVILEGE(0x45),
  CMD_V2_FILESETUP(0x46),
  CMD_V2_READBUFFER(0x47),
  CMD_V2_READ_FILE(0x48),
  CMD_V2_WRITE_FILE(0x49);
  
  private final byte mValue;
  
  private MacCommand(int value) {
    // Narrowing keeps only the low eight bits; every listed code is at most 0x49, so each value
    // stays positive and unchanged.
    mValue = (byte) value;
  }
  
  public byte getValue() {
    return mValue;
  }

  public static MacCommand valueOf(int value) {
    for (MacCommand command : MacCommand.values()) {
      // Casting the argument means only its low byte counts: 0x110 narrows to 0x10 and yields
      // CMD_18K6CREAD.
      if (command.getValue() == (byte) value) {
        return command;
      }
    }
    return CMD_NONE;
  }
}
