/*
 * Maps a fixed set of integer codes to their symbolic names. Each code is a public static int
 * constant, and the constants are grouped by name prefix into separate numeric ranges:
 * MACERR_SUCCESS at 0 with the CSM_ codes from 1 to 49 in decimal, HOSTIF_ at 0x01xx, a lone
 * PROTOCOL_ value at 0x0200, RFTC_ at 0x03xx, IO_ at 0x04xx, TILDENIF_ at 0x06xx and BIST_ at
 * 0x07xx. The static toString(int) switches over those same constants and returns each constant's
 * own name as text. Any value it does not list comes back as an eight-digit uppercase hex string.
 * The class has no instance state, so calls need no setup and can come in any order.
 */
package com.ellevio.lib.dev.rfid.protocol.type;

import java.util.Locale;

/**
 * Holds only static members, so callers share nothing beyond the constants themselves. The switch
 * in toString uses these fields as case labels, so each one must stay a compile-time constant
 * (static final with a constant initializer). No two may hold the same value, or the class stops
 * compiling.
 */
public class MacError {

  /**
   * Zero is listed like any other value, so toString(0) returns "MACERR_SUCCESS" rather than the
   * hex fallback "00000000".
   */
  public static final int MACERR_SUCCESS = 0;
  /**
   * The CSM_ codes run in plain decimal and stay at 49 or below. The hex groups further down all
   * start at 0x0101 (257) or above, so the two kinds of values never collide.
   */
  public static final int CSM_ERR_UNKNOWNCMD = 1;
  public static final int CSM_ERR_PREEXECPROC = 2;
  public static final int CSM_ERR_POSTEXECPROC = 3;
  public static final int CSM_ERR_BADENGTST1SUBCMD = 4;
  public static final int CSM_ERR_MBPRDADDR = 5;
  public static final int CSM_ERR_MBPWRADDR = 6;
  public static final int CSM_ERR_SUBSYSINIT_CPU = 7;
  public static final int CSM_ERR_SUBSYSINIT_DBG = 8;
  public static final int CSM_ERR_SUBSYSINIT_CSM = 9;
  public static final int CSM_ERR_SUBSYSINIT_OEMCFG = 10;
  public static final int CSM_ERR_SUBSYSINIT_HOSTIF = 11;
  public static final int CSM_ERR_SUBSYSINIT_TILIF = 12;
  public static final int CSM_ERR_SUBSYSINIT_BIST = 13;
  /**
   * Value 14 is skipped between SUBSYSINIT_BIST and SUBSYSINIT_GPIO. No constant holds it, so
   * toString(14) falls to the default branch and returns "0000000E".
   */
  public static final int CSM_ERR_SUBSYSINIT_GPIO = 15;
  public static final int CSM_ERR_SUBSYSINIT_RFTC = 16;
  public static final int CSM_ERR_SUBSYSINIT_PROT = 17;
  public static final int CSM_ERR_PROTSCHED_UNKST = 18;
  public static final int CSM_ERR_PROTSCHED_AMBANT = 19;
  public static final int CSM_ERR_PROTSCHED_NODESC = 20;
  public static final int CSM_ERR_PROTSCHED_PORTDEF = 21;
  public static final int CSM_ERR_PROTSCHED_NOFRQCH = 22;
  public static final int CSM_ERR_PROTSCHED_BADREGION = 23;
  public static final int CSM_ERR_PROTSCHED_BADFTIME = 24;
  public static final int CSM_ERR_PROTSCHED_FTUNETO = 25;
  public static final int CSM_ERR_SUBSYSINIT_OEMHWOPTS = 26;
  public static final int CSM_ERR_SUBSYSINIT_NVMEMUPD = 27;
  public static final int CSM_ERR_BAD_RESET_KEY = 28;
  public static final int CSM_ERR_DEV_RESET_FAILED = 29;
  public static final int CSM_ERR_NVMEMUPD_ABORT_MACERRNO = 30;
  public static final int CSM_ERR_NVMEMUPD_INT_MEMBNDS = 31;
  public static final int CSM_ERR_NVMEMUPD_ENTRYKEY = 32;
  public static final int CSM_ERR_NVMEMUPD_NVFLUSH = 33;
  public static final int CSM_ERR_NVMEMUPD_WRVERFAIL = 34;
  public static final int CSM_ERR_INVAL_START_CHAN = 35;
  public static final int CSM_ERR_PROTSCHED_UNK_ALGO = 36;
  public static final int CSM_ERR_INVAL_PWRMODE = 37;
  public static final int CSM_ERR_PWRMODE_CORRUPT = 38;
  public static final int CSM_ERR_NVMEMUPD_TXFAIL = 39;
  public static final int CSM_ERR_NVMEMUPD_UPD_BOUNDS = 40;
  public static final int CSM_ERR_NVMEMUPD_UNKNOWN = 41;
  public static final int CSM_ERR_NVMEMUPD_RXTO = 42;
  public static final int CSM_ERR_GPIO_NOTAVAIL = 43;
  public static final int CSM_ERR_ANT_NOTAVAIL = 44;
  public static final int CSM_ERR_CMDNOTAVAILABLE = 45;
  public static final int CSM_ERR_NOCORDICDEF = 46;
  public static final int CSM_ERR_SUBSYSINIT_DEBUG = 47;
  public static final int CSM_ERR_SUBSYSINIT_TRACE = 48;
  /**
   * This is the highest value in the CSM_ group. Any constant added to this class also needs its
   * own case in toString, because the switch never reads field names at run time. Without that
   * case the value prints through the hex fallback, for example 50 as "00000032".
   */
  public static final int CSM_ERR_BUILD_TARGET_DEVICE_MISMATCH = 49;

  /**
   * The HOSTIF_ group occupies 0x0101 to 0x011D, and 0x0100 itself is not named. The slots 0x0101,
   * 0x0105, 0x010A, 0x010C and 0x010F carry RESERVED_ names that embed their own hex value.
   * toString returns those names too, so a reserved code reads as "RESERVED_0x0105" instead of
   * falling to the hex branch.
   */
  public static final int RESERVED_0x0101 = 0x0101;
  public static final int HOSTIF_ERR_USBDESC = 0x0102;
  public static final int HOSTIF_ERR_USBDESCIDX = 0x0103;
  public static final int HOSTIF_ERR_USBTXEP0 = 0x0104;
  public static final int RESERVED_0x0105 = 0x0105;
  public static final int HOSTIF_ERR_USBRXBUFFSZ = 0x0106;
  public static final int HOSTIF_ERR_RXUNKNOWN = 0x0107;
  public static final int HOSTIF_ERR_TXUNKNOWN = 0x0108;
  public static final int HOSTIF_ERR_BADIFSTATE = 0x0109;
  public static final int RESERVED_0x010A = 0x010A;
  public static final int HOSTIF_ERR_REGADDR = 0x010B;
  public static final int RESERVED_0x010C = 0x010C;
  public static final int HOSTIF_ERR_STRDESCINIT = 0x010D;
  public static final int HOSTIF_ERR_SELECTORBNDS = 0x010E;
  public static final int RESERVED_0x010F = 0x010F;
  public static final int HOSTIF_ERR_PKTALIGN = 0x0110;
  public static final int HOSTIF_ERR_BADRAWMODE = 0x0111;
  public static final int HOSTIF_ERR_UNKLNKSTATE = 0x0112;
  public static final int HOSTIF_ERR_UNKUSBSETUP = 0x0113;
  public static final int HOSTIF_ERR_UARTRXBUFFSZ = 0x0114;
  public static final int HOSTIF_ERR_RAWMODECTL = 0x0115;
  public static final int HOSTIF_ERR_UNKHOSTIF = 0x0116;
  public static final int HOSTIF_ERR_UNKREGSTD = 0x0117;
  public static final int HOSTIF_ERR_DEBUGID = 0x0118;
  public static final int HOSTIF_ERR_DEBUGOVERFLOW = 0x0119;
  public static final int HOSTIF_ERR_REGREADONLY = 0x011A;
  public static final int HOSTIF_ERR_REGWRITEONLY = 0x011B;
  public static final int HOSTIF_ERR_BADREGIONINITVALUES = 0x011C;
  /**
   * This is the last HOSTIF_ value. Codes from 0x011E up to 0x01FF have no constant and print as
   * hex, for example 0x011E as "0000011E".
   */
  public static final int HOSTIF_ERR_INVALIDENGTSTARG = 0x011D;

  /**
   * The RFTC_ group starts at 0x0300 itself. The HOSTIF_, IO_, TILDENIF_ and BIST_ groups instead
   * start at offset 01 within their high byte.
   */
  public static final int RFTC_ERR_BADFRQCHAN = 0x0300;
  public static final int RFTC_ERR_BADHOPMODE = 0x0301;
  public static final int RFTC_ERR_PLLFAILEDTOLOCK = 0x0302;
  public static final int RFTC_ERR_XCVRADC_TIMEDOUT = 0x0303;
  public static final int RFTC_ERR_FILTTUNE_TIMEOUT = 0x0304;
  public static final int RFTC_ERR_AMBIENTTEMPTOOHOT = 0x0305;
  public static final int RFTC_ERR_XCVRTEMPTOOHOT = 0x0306;
  public static final int RFTC_ERR_PATEMPTOOHOT = 0x0307;
  public static final int RFTC_ERR_PADELTATEMPTOOBIG = 0x0308;
  public static final int RFTC_ERR_REVPWRLEVTOOHIGH = 0x0309;
  public static final int RFTC_ERR_BADIFLNAGAIN = 0x030A;
  public static final int RFTC_ERR_TXRF_BIT_FAILED = 0x030B;
  public static final int RFTC_ERR_TXRF_BYTE_FAILED = 0x030C;
  public static final int RFTC_ERR_TXRF_EOT_FAILED = 0x030D;
  public static final int RFTC_ERR_TXRF_PREAM_FAILED = 0x030E;
  public static final int RFTC_ERR_TXRF_FSYNC_FAILED = 0x030F;
  public static final int RFTC_ERR_RXRF_ISR_TIMEOUT = 0x0310;
  public static final int RFTC_ERR_INVALIDLINKPARMS = 0x0311;
  public static final int RFTC_ERR_RXRF_INTERPKTTIMEOUT = 0x0312;
  public static final int RFTC_ERR_NO_LINKPROFHDR = 0x0313;
  public static final int RFTC_ERR_PROFILE_INVALID = 0x0314;
  public static final int RFTC_ERR_DBMVALOUTOFRANGE = 0x0315;
  public static final int RFTC_ERR_FWDPWRLEVTOOHIGH = 0x0316;
  public static final int RFTC_ERR_NO_GROSSPWRENTRY = 0x0317;
  /**
   * This reserved slot sits inside the RFTC_ run with no gap around it. It has its own case, so
   * toString(0x0318) returns "RESERVED_0x0318".
   */
  public static final int RESERVED_0x0318 = 0x0318;
  public static final int RFTC_ERR_TARGETPWRTOOHIGH = 0x0319;
  public static final int RFTC_ERR_ANTENNADISCONNECTED = 0x031A;
  public static final int RFTC_ERR_UNREC_HWOPTFORMAT = 0x031B;
  public static final int RFTC_ERR_HWOPT_BADFWDPWROPT = 0x031C;
  public static final int RFTC_ERR_HWOPT_BADREVPWROPT = 0x031D;
  public static final int RFTC_ERR_HWOPT_BADDRMFILTOPT = 0x031E;
  public static final int RFTC_ERR_HWOPT_BADAMBTEMPOPT = 0x031F;
  public static final int RFTC_ERR_HWOPT_BADPATEMPOPT = 0x0320;
  public static final int RFTC_ERR_HWOPT_BADXCVRTEMPOPT = 0x0321;
  public static final int RFTC_ERR_HWOPT_BADANTSENSOPT = 0x0322;
  public static final int RFTC_ERR_BADIFLNAAGCRANGE = 0x0323;
  public static final int RFTC_ERR_LPROFBADSELECTOR = 0x0324;
  public static final int RFTC_ERR_BADXCVRADDR = 0x0325;
  public static final int RFTC_ERR_XCVRADDRNOTINLIST = 0x0326;
  public static final int RFTC_ERR_BAD_RFLNA_GAIN_REQ = 0x0327;
  public static final int RFTC_ERR_BAD_IFLNA_GAIN_REQ = 0x0328;
  public static final int RFTC_ERR_BAD_AGCMIX_GAIN_REQ = 0x0329;
  public static final int RFTC_ERR_HWOPT_BADFWDPWRCOMPOPT = 0x032A;
  public static final int RFTC_ERR_INVALID_PLL_DIVIDER_VALUE = 0x032B;
  public static final int RFTC_ERR_SJC_EXTERNALLOTOOLOW = 0x032C;
  public static final int RFTC_ERR_SJC_EXTERNALLONOTSELECTED = 0x032D;
  public static final int RFTC_ERR_BADLOSOURCE = 0x032E;
  public static final int RFTC_ERR_GENERALRANDOMDATA = 0x032F;
  public static final int RFTC_ERR_XVCR_HEALTH_CHECK_FAIL = 0x0330;
  public static final int RFTC_ERR_INVALID_OEM_PROFILE_HEADER = 0x0331;
  public static final int RFTC_ERR_AUTO_READ_RX_FIFO = 0x0332;
  /**
   * Values 0x0333 to 0x0335 are skipped before this one. toString therefore returns those three as
   * "00000333", "00000334" and "00000335".
   */
  public static final int RFTC_ERR_FWDPWRLEVERROR = 0x0336;

  /**
   * The IO_ codes fill 0x0401 to 0x040D without gaps. No constant uses the 0x05xx range, so every
   * value there formats as hex.
   */
  public static final int IO_INVAL_RDMASK = 0x0401;
  public static final int IO_INVAL_WRMASK = 0x0402;
  public static final int IO_INVAL_PTR_RAM = 0x0403;
  public static final int IO_INVAL_PTR_NV = 0x0404;
  public static final int IO_INVAL_PTR_NV_ALIGN = 0x0405;
  public static final int IO_NV_LOCK_ERR = 0x0406;
  public static final int IO_NV_PROG_ERR = 0x0407;
  public static final int IO_OEMCFG_ADDR_BOUNDS = 0x0408;
  public static final int IO_OEMCFG_NV_BOUNDS = 0x0409;
  public static final int IO_OEMCFG_FMT_KEY = 0x040A;
  public static final int IO_OEMCFG_FLUSH = 0x040B;
  public static final int IO_OEMCFG_FORMAT = 0x040C;
  public static final int IO_INVAL_IORSVD = 0x040D;

  /**
   * Three TILDENIF_ codes at 0x0601 to 0x0603 and two BIST_ codes at 0x0701 and 0x0702 close out
   * the higher ranges. 0x0702 is the largest value named anywhere in the class, so anything above
   * it always takes the hex fallback.
   */
  public static final int TILDENIF_ERR_ADDRMISMAT = 0x0601;
  public static final int TILDENIF_ERR_RDFAILSAFE = 0x0602;
  public static final int TILDENIF_ERR_INVALPWRST = 0x0603;

  public static final int BIST_ERR_RF_IO_REG_CHK = 0x0701;
  public static final int BIST_ERR_RF_REG_BITS = 0x0702;

  /**
   * This constant is declared last but valued 0x0200, which places it between the HOSTIF_ and
   * RFTC_ ranges. Declaration order has no effect on lookup: a switch matches by value, so this
   * constant and its case can sit anywhere in the source.
   */
  public static final int PROTOCOL_ERR_TRUNCATION_UNSUPPORTED = 0x0200;

  /**
   * Returns the symbolic name for code through a single switch over the constants above. Each
   * listed case returns the constant's name as a string literal, so a renamed constant keeps its
   * old text here until the literal is edited as well. The method is static and takes an int, so
   * it overloads rather than overrides Object.toString(), and callers write
   * MacError.toString(code). Every branch returns a literal or the formatted string, so the result
   * is never null for any int input.
   */
  public static String toString(int code) {
    // Every case ends in its own return, so no case falls through to the next and no break is
    // needed. A case added without a return would drop into the following case and hand back that
    // case's name instead.
    switch (code) {
      case MACERR_SUCCESS:
        return "MACERR_SUCCESS";
      case CSM_ERR_UNKNOWNCMD:
        return "CSM_ERR_UNKNOWNCMD";
      case CSM_ERR_PREEXECPROC:
        return "CSM_ERR_PREEXECPROC";
      case CSM_ERR_POSTEXECPROC:
        return "CSM_ERR_POSTEXECPROC";
      case CSM_ERR_BADENGTST1SUBCMD:
        return "CSM_ERR_BADENGTST1SUBCMD";
      case CSM_ERR_MBPRDADDR:
        return "CSM_ERR_MBPRDADDR";
      case CSM_ERR_MBPWRADDR:
        return "CSM_ERR_MBPWRADDR";
      case CSM_ERR_SUBSYSINIT_CPU:
        return "CSM_ERR_SUBSYSINIT_CPU";
      case CSM_ERR_SUBSYSINIT_DBG:
        return "CSM_ERR_SUBSYSINIT_DBG";
      case CSM_ERR_SUBSYSINIT_CSM:
        return "CSM_ERR_SUBSYSINIT_CSM";
      case CSM_ERR_SUBSYSINIT_OEMCFG:
        return "CSM_ERR_SUBSYSINIT_OEMCFG";
      case CSM_ERR_SUBSYSINIT_HOSTIF:
        return "CSM_ERR_SUBSYSINIT_HOSTIF";
      case CSM_ERR_SUBSYSINIT_TILIF:
        return "CSM_ERR_SUBSYSINIT_TILIF";
      case CSM_ERR_SUBSYSINIT_BIST:
        return "CSM_ERR_SUBSYSINIT_BIST";
      case CSM_ERR_SUBSYSINIT_GPIO:
        return "CSM_ERR_SUBSYSINIT_GPIO";
      case CSM_ERR_SUBSYSINIT_RFTC:
        return "CSM_ERR_SUBSYSINIT_RFTC";
      case CSM_ERR_SUBSYSINIT_PROT:
        return "CSM_ERR_SUBSYSINIT_PROT";
      case CSM_ERR_PROTSCHED_UNKST:
        return "CSM_ERR_PROTSCHED_UNKST";
      case CSM_ERR_PROTSCHED_AMBANT:
        return "CSM_ERR_PROTSCHED_AMBANT";
      case CSM_ERR_PROTSCHED_NODESC:
        return "CSM_ERR_PROTSCHED_NODESC";
      case CSM_ERR_PROTSCHED_PORTDEF:
        return "CSM_ERR_PROTSCHED_PORTDEF";
      case CSM_ERR_PROTSCHED_NOFRQCH:
        return "CSM_ERR_PROTSCHED_NOFRQCH";
      case CSM_ERR_PROTSCHED_BADREGION:
        return "CSM_ERR_PROTSCHED_BADREGION";
      case CSM_ERR_PROTSCHED_BADFTIME:
        return "CSM_ERR_PROTSCHED_BADFTIME";
      case CSM_ERR_PROTSCHED_FTUNETO:
        return "CSM_ERR_PROTSCHED_FTUNETO";
      case CSM_ERR_SUBSYSINIT_OEMHWOPTS:
        return "CSM_ERR_SUBSYSINIT_OEMHWOPTS";
      case CSM_ERR_SUBSYSINIT_NVMEMUPD:
        return "CSM_ERR_SUBSYSINIT_NVMEMUPD";
      case CSM_ERR_BAD_RESET_KEY:
        return "CSM_ERR_BAD_RESET_KEY";
      case CSM_ERR_DEV_RESET_FAILED:
        return "CSM_ERR_DEV_RESET_FAILED";
      case CSM_ERR_NVMEMUPD_ABORT_MACERRNO:
        return "CSM_ERR_NVMEMUPD_ABORT_MACERRNO";
      case CSM_ERR_NVMEMUPD_INT_MEMBNDS:
        return "CSM_ERR_NVMEMUPD_INT_MEMBNDS";
      case CSM_ERR_NVMEMUPD_ENTRYKEY:
        return "CSM_ERR_NVMEMUPD_ENTRYKEY";
      case CSM_ERR_NVMEMUPD_NVFLUSH:
        return "CSM_ERR_NVMEMUPD_NVFLUSH";
      case CSM_ERR_NVMEMUPD_WRVERFAIL:
        return "CSM_ERR_NVMEMUPD_WRVERFAIL";
      case CSM_ERR_INVAL_START_CHAN:
        return "CSM_ERR_INVAL_START_CHAN";
      case CSM_ERR_PROTSCHED_UNK_ALGO:
        return "CSM_ERR_PROTSCHED_UNK_ALGO";
      case CSM_ERR_INVAL_PWRMODE:
        return "CSM_ERR_INVAL_PWRMODE";
      case CSM_ERR_PWRMODE_CORRUPT:
        return "CSM_ERR_PWRMODE_CORRUPT";
      case CSM_ERR_NVMEMUPD_TXFAIL:
        return "CSM_ERR_NVMEMUPD_TXFAIL";
      case CSM_ERR_NVMEMUPD_UPD_BOUNDS:
        return "CSM_ERR_NVMEMUPD_UPD_BOUNDS";
      case CSM_ERR_NVMEMUPD_UNKNOWN:
        return "CSM_ERR_NVMEMUPD_UNKNOWN";
      case CSM_ERR_NVMEMUPD_RXTO:
        return "CSM_ERR_NVMEMUPD_RXTO";
      case CSM_ERR_GPIO_NOTAVAIL:
        return "CSM_ERR_GPIO_NOTAVAIL";
      case CSM_ERR_ANT_NOTAVAIL:
        return "CSM_ERR_ANT_NOTAVAIL";
      case CSM_ERR_CMDNOTAVAILABLE:
        return "CSM_ERR_CMDNOTAVAILABLE";
      case CSM_ERR_NOCORDICDEF:
        return "CSM_ERR_NOCORDICDEF";
      case CSM_ERR_SUBSYSINIT_DEBUG:
        return "CSM_ERR_SUBSYSINIT_DEBUG";
      case CSM_ERR_SUBSYSINIT_TRACE:
        return "CSM_ERR_SUBSYSINIT_TRACE";
      case CSM_ERR_BUILD_TARGET_DEVICE_MISMATCH:
        return "CSM_ERR_BUILD_TARGET_DEVICE_MISMATCH";

      // These are the HOSTIF_ cases, including one for each RESERVED_ slot so that reserved codes
      // still print by name. A code of 0x0100 has no case and formats as "00000100".
      case RESERVED_0x0101:
        return "RESERVED_0x0101";
      case HOSTIF_ERR_USBDESC:
        return "HOSTIF_ERR_USBDESC";
      case HOSTIF_ERR_USBDESCIDX:
        return "HOSTIF_ERR_USBDESCIDX";
      case HOSTIF_ERR_USBTXEP0:
        return "HOSTIF_ERR_USBTXEP0";
      case RESERVED_0x0105:
        return "RESERVED_0x0105";
      case HOSTIF_ERR_USBRXBUFFSZ:
        return "HOSTIF_ERR_USBRXBUFFSZ";
      case HOSTIF_ERR_RXUNKNOWN:
        return "HOSTIF_ERR_RXUNKNOWN";
      case HOSTIF_ERR_TXUNKNOWN:
        return "HOSTIF_ERR_TXUNKNOWN";
      case HOSTIF_ERR_BADIFSTATE:
        return "HOSTIF_ERR_BADIFSTATE";
      case RESERVED_0x010A:
        return "RESERVED_0x010A";
      case HOSTIF_ERR_REGADDR:
        return "HOSTIF_ERR_REGADDR";
      case RESERVED_0x010C:
        return "RESERVED_0x010C";
      case HOSTIF_ERR_STRDESCINIT:
        return "HOSTIF_ERR_STRDESCINIT";
      case HOSTIF_ERR_SELECTORBNDS:
        return "HOSTIF_ERR_SELECTORBNDS";
      case RESERVED_0x010F:
        return "RESERVED_0x010F";
      case HOSTIF_ERR_PKTALIGN:
        return "HOSTIF_ERR_PKTALIGN";
      case HOSTIF_ERR_BADRAWMODE:
        return "HOSTIF_ERR_BADRAWMODE";
      case HOSTIF_ERR_UNKLNKSTATE:
        return "HOSTIF_ERR_UNKLNKSTATE";
      case HOSTIF_ERR_UNKUSBSETUP:
        return "HOSTIF_ERR_UNKUSBSETUP";
      case HOSTIF_ERR_UARTRXBUFFSZ:
        return "HOSTIF_ERR_UARTRXBUFFSZ";
      case HOSTIF_ERR_RAWMODECTL:
        return "HOSTIF_ERR_RAWMODECTL";
      case HOSTIF_ERR_UNKHOSTIF:
        return "HOSTIF_ERR_UNKHOSTIF";
      case HOSTIF_ERR_UNKREGSTD:
        return "HOSTIF_ERR_UNKREGSTD";
      case HOSTIF_ERR_DEBUGID:
        return "HOSTIF_ERR_DEBUGID";
      case HOSTIF_ERR_DEBUGOVERFLOW:
        return "HOSTIF_ERR_DEBUGOVERFLOW";
      case HOSTIF_ERR_REGREADONLY:
        return "HOSTIF_ERR_REGREADONLY";
      case HOSTIF_ERR_REGWRITEONLY:
        return "HOSTIF_ERR_REGWRITEONLY";
      case HOSTIF_ERR_BADREGIONINITVALUES:
        return "HOSTIF_ERR_BADREGIONINITVALUES";
      case HOSTIF_ERR_INVALIDENGTSTARG:
        return "HOSTIF_ERR_INVALIDENGTSTARG";


      // These are the RFTC_ cases. The PROTOCOL_ value 0x0200, which comes before them
      // numerically, is handled near the end of the switch. That works the same way because cases
      // match by value, not by position.
      case RFTC_ERR_BADFRQCHAN:
        return "RFTC_ERR_BADFRQCHAN";
      case RFTC_ERR_BADHOPMODE:
        return "RFTC_ERR_BADHOPMODE";
      case RFTC_ERR_PLLFAILEDTOLOCK:
        return "RFTC_ERR_PLLFAILEDTOLOCK";
      case RFTC_ERR_XCVRADC_TIMEDOUT:
        return "RFTC_ERR_XCVRADC_TIMEDOUT";
      case RFTC_ERR_FILTTUNE_TIMEOUT:
        return "RFTC_ERR_FILTTUNE_TIMEOUT";
      case RFTC_ERR_AMBIENTTEMPTOOHOT:
        return "RFTC_ERR_AMBIENTTEMPTOOHOT";
      case RFTC_ERR_XCVRTEMPTOOHOT:
        return "RFTC_ERR_XCVRTEMPTOOHOT";
      case RFTC_ERR_PATEMPTOOHOT:
        return "RFTC_ERR_PATEMPTOOHOT";
      case RFTC_ERR_PADELTATEMPTOOBIG:
        return "RFTC_ERR_PADELTATEMPTOOBIG";
      case RFTC_ERR_REVPWRLEVTOOHIGH:
        return "RFTC_ERR_REVPWRLEVTOOHIGH";
      case RFTC_ERR_BADIFLNAGAIN:
        return "RFTC_ERR_BADIFLNAGAIN";
      case RFTC_ERR_TXRF_BIT_FAILED:
        return "RFTC_ERR_TXRF_BIT_FAILED";
      case RFTC_ERR_TXRF_BYTE_FAILED:
        return "RFTC_ERR_TXRF_BYTE_FAILED";
      case RFTC_ERR_TXRF_EOT_FAILED:
        return "RFTC_ERR_TXRF_EOT_FAILED";
      case RFTC_ERR_TXRF_PREAM_FAILED:
        return "RFTC_ERR_TXRF_PREAM_FAILED";
      case RFTC_ERR_TXRF_FSYNC_FAILED:
        return "RFTC_ERR_TXRF_FSYNC_FAILED";
      case RFTC_ERR_RXRF_ISR_TIMEOUT:
        return "RFTC_ERR_RXRF_ISR_TIMEOUT";
      case RFTC_ERR_INVALIDLINKPARMS:
        return "RFTC_ERR_INVALIDLINKPARMS";
      case RFTC_ERR_RXRF_INTERPKTTIMEOUT:
        return "RFTC_ERR_RXRF_INTERPKTTIMEOUT";
      case RFTC_ERR_NO_LINKPROFHDR:
        return "RFTC_ERR_NO_LINKPROFHDR";
      case RFTC_ERR_PROFILE_INVALID:
        return "RFTC_ERR_PROFILE_INVALID";
      case RFTC_ERR_DBMVALOUTOFRANGE:
        return "RFTC_ERR_DBMVALOUTOFRANGE";
      case RFTC_ERR_FWDPWRLEVTOOHIGH:
        return "RFTC_ERR_FWDPWRLEVTOOHIGH";
      case RFTC_ERR_NO_GROSSPWRENTRY:
        return "RFTC_ERR_NO_GROSSPWRENTRY";
      case RESERVED_0x0318:
        return "RESERVED_0x0318";
      case RFTC_ERR_TARGETPWRTOOHIGH:
        return "RFTC_ERR_TARGETPWRTOOHIGH";
      case RFTC_ERR_ANTENNADISCONNECTED:
        return "RFTC_ERR_ANTENNADISCONNECTED";
      case RFTC_ERR_UNREC_HWOPTFORMAT:
        return "RFTC_ERR_UNREC_HWOPTFORMAT";
      case RFTC_ERR_HWOPT_BADFWDPWROPT:
        return "RFTC_ERR_HWOPT_BADFWDPWROPT";
      case RFTC_ERR_HWOPT_BADREVPWROPT:
        return "RFTC_ERR_HWOPT_BADREVPWROPT";
      case RFTC_ERR_HWOPT_BADDRMFILTOPT:
        return "RFTC_ERR_HWOPT_BADDRMFILTOPT";
      case RFTC_ERR_HWOPT_BADAMBTEMPOPT:
        return "RFTC_ERR_HWOPT_BADAMBTEMPOPT";
      case RFTC_ERR_HWOPT_BADPATEMPOPT:
        return "RFTC_ERR_HWOPT_BADPATEMPOPT";
      case RFTC_ERR_HWOPT_BADXCVRTEMPOPT:
        return "RFTC_ERR_HWOPT_BADXCVRTEMPOPT";
      case RFTC_ERR_HWOPT_BADANTSENSOPT:
        return "RFTC_ERR_HWOPT_BADANTSENSOPT";
      case RFTC_ERR_BADIFLNAAGCRANGE:
        return "RFTC_ERR_BADIFLNAAGCRANGE";
      case RFTC_ERR_LPROFBADSELECTOR:
        return "RFTC_ERR_LPROFBADSELECTOR";
      case RFTC_ERR_BADXCVRADDR:
        return "RFTC_ERR_BADXCVRADDR";
      case RFTC_ERR_XCVRADDRNOTINLIST:
        return "RFTC_ERR_XCVRADDRNOTINLIST";
      case RFTC_ERR_BAD_RFLNA_GAIN_REQ:
        return "RFTC_ERR_BAD_RFLNA_GAIN_REQ";
      case RFTC_ERR_BAD_IFLNA_GAIN_REQ:
        return "RFTC_ERR_BAD_IFLNA_GAIN_REQ";
      case RFTC_ERR_BAD_AGCMIX_GAIN_REQ:
        return "RFTC_ERR_BAD_AGCMIX_GAIN_REQ";
      case RFTC_ERR_HWOPT_BADFWDPWRCOMPOPT:
        return "RFTC_ERR_HWOPT_BADFWDPWRCOMPOPT";
      case RFTC_ERR_INVALID_PLL_DIVIDER_VALUE:
        return "RFTC_ERR_INVALID_PLL_DIVIDER_VALUE";
      case RFTC_ERR_SJC_EXTERNALLOTOOLOW:
        return "RFTC_ERR_SJC_EXTERNALLOTOOLOW";
      case RFTC_ERR_SJC_EXTERNALLONOTSELECTED:
        return "RFTC_ERR_SJC_EXTERNALLONOTSELECTED";
      case RFTC_ERR_BADLOSOURCE:
        return "RFTC_ERR_BADLOSOURCE";
      case RFTC_ERR_GENERALRANDOMDATA:
        return "RFTC_ERR_GENERALRANDOMDATA";
      case RFTC_ERR_XVCR_HEALTH_CHECK_FAIL:
        return "RFTC_ERR_XVCR_HEALTH_CHECK_FAIL";
      case RFTC_ERR_INVALID_OEM_PROFILE_HEADER:
        return "RFTC_ERR_INVALID_OEM_PROFILE_HEADER";
      case RFTC_ERR_AUTO_READ_RX_FIFO:
        return "RFTC_ERR_AUTO_READ_RX_FIFO";
      // This case follows 0x0332 directly because the gap values 0x0333 to 0x0335 have no
      // constants to list.
      case RFTC_ERR_FWDPWRLEVERROR:
        return "RFTC_ERR_FWDPWRLEVERROR";

      // The IO_ cases and those below follow the same name-equals-literal pattern. A code at
      // 0x0400, 0x0600 or 0x0700 itself has no case and formats as "00000400", "00000600" or
      // "00000700".
      case IO_INVAL_RDMASK:
        return "IO_INVAL_RDMASK";
      case IO_INVAL_WRMASK:
        return "IO_INVAL_WRMASK";
      case IO_INVAL_PTR_RAM:
        return "IO_INVAL_PTR_RAM";
      case IO_INVAL_PTR_NV:
        return "IO_INVAL_PTR_NV";
      case IO_INVAL_PTR_NV_ALIGN:
        return "IO_INVAL_PTR_NV_ALIGN";
      case IO_NV_LOCK_ERR:
        return "IO_NV_LOCK_ERR";
      case IO_NV_PROG_ERR:
        return "IO_NV_PROG_ERR";
      case IO_OEMCFG_ADDR_BOUNDS:
        return "IO_OEMCFG_ADDR_BOUNDS";
      case IO_OEMCFG_NV_BOUNDS:
        return "IO_OEMCFG_NV_BOUNDS";
      case IO_OEMCFG_FMT_KEY:
        return "IO_OEMCFG_FMT_KEY";
      case IO_OEMCFG_FLUSH:
        return "IO_OEMCFG_FLUSH";
      case IO_OEMCFG_FORMAT:
        return "IO_OEMCFG_FORMAT";
      case IO_INVAL_IORSVD:
        return "IO_INVAL_IORSVD";

      case TILDENIF_ERR_ADDRMISMAT:
        return "TILDENIF_ERR_ADDRMISMAT";
      case TILDENIF_ERR_RDFAILSAFE:
        return "TILDENIF_ERR_RDFAILSAFE";
      case TILDENIF_ERR_INVALPWRST:
        return "TILDENIF_ERR_INVALPWRST";

      case BIST_ERR_RF_IO_REG_CHK:
        return "BIST_ERR_RF_IO_REG_CHK";
      case BIST_ERR_RF_REG_BITS:
        return "BIST_ERR_RF_REG_BITS";

      // This is the only case whose group prefix is PROTOCOL_. Moving it next to the HOSTIF_ cases
      // would not change any result.
      case PROTOCOL_ERR_TRUNCATION_UNSUPPORTED:
        return "PROTOCOL_ERR_TRUNCATION_UNSUPPORTED";

      // This branch handles any int not named above, including negatives. %08X renders the value
      // as uppercase hexadecimal, left-padded with zeros to eight digits, which is the full width
      // of an int. For example, 14 becomes "0000000E", 0x0333 becomes "00000333", and -1 becomes
      // "FFFFFFFF" because Formatter prints a negative int in two's complement. The result has no
      // "0x" prefix. A caller can still tell a fallback from a name, because every listed name
      // contains an underscore and a hex string never does.
      default:
        // Locale.US is passed explicitly, so this call does not consult the JVM's default locale.
        return String.format(Locale.US, "%08X", code);
    }
  }

}
