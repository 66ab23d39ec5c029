/*
 * Builds the message for a tag's AES authentication and checks the tag's encrypted reply. A caller
 * sets the 32-hex-character key with setKey, builds a 12-byte plain or 15-byte custom-data message
 * with a generateMessage overload, passes the tag's reply to setCryptoData, then calls verify and,
 * for custom data, reads the decrypted words with getData. The overload called last sets
 * mCustomData and mTamMessage, which decide how setCryptoData splits the reply and what verify
 * compares and decrypts.
 */
package com.ellevio.lib.dev.rfid.util.v2;

import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;

import java.security.SecureRandom;

public class UcodeAES extends AuthenticateTag {

    /* Private Constant Value */

    private final static String TAG = UcodeAES.class.getSimpleName();

    private static final int AUTHMETHOD_TAM = 0x00; // 00 - TAM 사용
    private static final int BLOCK_COUNT = 0x00;    // 00 - 사용 안함
    private static final int BLOCK_SIZE_BIT = 64;
    private static final int PROT_MODE_CBC = 0x01;  // 0001 - CBC
    private static final String TAM_MESSAGE = "FD5D8048F48DD09AAD22";

    /* Private Value */

    private int mAuthMethod = AUTHMETHOD_TAM;
    /**
     * Set to 1 by the profile/offset/count overloads and to 0 by the others; setCryptoData and
     * verify branch on it, so the reply passed in must belong to the last message generated.
     */
    private int mCustomData = 0x00;
    private int mRFU = 0x00;

    private int mKeyID = 0x00;
    private int mProfile = 0;
    private int mOffset = 0;
    private int mBlockCount = BLOCK_COUNT;
    private int mProtMode = PROT_MODE_CBC;

    private String mMessage = "";
    /**
     * Hex dump of the 10 TAM bytes from the last generated message; verify compares the decrypted
     * reply against it.
     */
    private String mTamMessage = "";

    private String mKeyData = "";
    private String mAuthEncryptData = "";
    /**
     * Holds the first 32 hex characters of the reply in custom-data mode, or the whole reply
     * otherwise; verify decrypts it first.
     */
    private String mIv = "";

    private String mData = "";

    /* Constructor */

    public UcodeAES() {
    }

    /* Public Method */

    /**
     * Auth에 필요한 키 데이터 설정
     *
     * @param keyData 키 데이터 (Hex 문자열 32자)
     */
    @Override
    public void setKey(String keyData) throws ATRfidReaderException {

        if (StringUtil.isNullOrEmpty(keyData)) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // 32 hex characters encode the 16 bytes of an AES-128 key.
        if (keyData.length() != 32) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        mKeyData = keyData;
    }

    private byte[] getRandomMessage(int min, int max, int length) {

        byte[] arr = new byte[length];
        SecureRandom random = new SecureRandom();

        for (int index = 0; index < arr.length; index++) {
            // nextInt(max - min) returns 0 to max - min - 1, so with (0, 255) each byte falls in
            // 0..254.
            arr[index] = (byte) ((random.nextInt(max - min) + min) & 0xFF);
        }

        return arr;
    }


    /**
     * AES가 요구하는 Message 생성 (무작위 TAM 데이터 사용)
     *
     * @return 생성된 Message (12Byte)
     */
    @Override
    public String generateMessage() throws ATRfidReaderException {

        mCustomData = 0;
        mKeyID = 0;

        int index = 0;
        // TAM method goes in bits 7-6, the custom-data flag is cleared in bit 5, and RFU fills
        // bits 4-0; with the defaults the byte is 0x00.
        int firstByte = ((mAuthMethod << 6) & 0xC0) |
                ((0 << 5) & 0x20) |
                (mRFU & 0x1F);

        byte[] data = new byte[12];
        data[index++] = (byte) (firstByte & 0xFF);
        data[index++] = (byte) 0x00;

        //무작위 TAM 만들기
        byte[] random = getRandomMessage(0, 255, 10);

        try {
            System.arraycopy(random, 0, data, index, random.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The TAM bytes are kept apart from the full message so verify can match them without the
        // two header bytes.
        mTamMessage = String.format("%s", HexUtil.dump(random));
        mMessage = String.format("%s", HexUtil.dump(data));

        return mMessage;
    }

    /**
     * AES가 요구하는 Message 생성 (Enc Data 지정)
     *
     * @param encData 암호화 요구 데이터 (10 Byte)
     * @return 생성된 Message (12Byte)
     */
    @Override
    public String generateMessage(String encData) throws ATRfidReaderException {

        if (StringUtil.isNullOrEmpty(encData) || encData.length() != 10) {
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        mCustomData = 0;
        mKeyID = 0;

        int index = 0;
        int firstByte = ((mAuthMethod << 6) & 0xC0) |
                ((0 << 5) & 0x20) |
                (mRFU & 0x1F);

        byte[] data = new byte[12];
        data[index++] = (byte) (firstByte & 0xFF);
        data[index++] = (byte) 0x00;

        // The 10 characters are copied as their encoded bytes, not parsed as hex, so ASCII input
        // fills exactly the 10 TAM bytes.
        byte[] random = encData.getBytes();

        try {
            System.arraycopy(random, 0, data, index, random.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTamMessage = String.format("%s", HexUtil.dump(random));
        mMessage = String.format("%s", HexUtil.dump(data));

        return mMessage;
    }

    /**
     * AES가 요구하는 Message 생성 (무작위 TAM 데이터 사용)
     *
     * @param profile      Memory Profile
     * @param offset       가져올 데이터의 첫 번째 오프셋 (Word 단위)
     * @param count        가져올 데이터의 크기 (Word 단위)
     *                     !Caution 값은 1~2 범위이다.
     * @return 생성된 Message (15Byte)
     */
    @Override
    public String generateMessage(int profile, int offset, int count) throws ATRfidReaderException {

        if (profile < 0 || profile > 0x02) {
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        if (offset < 0) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter offset[%d]", ATLog.getMethodName(), offset);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // count is stored as count - 1, so the 4-bit block-count field carries only 0 or 1.
        if (count < 1 || count > 2) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter count[%d]", ATLog.getMethodName(), count);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        mCustomData = 0x01;
        mKeyID = 0x01;

        mProfile = profile;
        mOffset = offset;
        mBlockCount = count - 1;


        int index = 0;
        // With mCustomData set to 1, bit 5 is set, so the first byte is 0x20 under the default TAM
        // method and RFU.
        int firstByte = ((mAuthMethod << 6) & 0xC0) |
                ((mCustomData << 5) & 0x20) |
                (mRFU & 0x1F);

        // Packs profile into bits 23-20, offset into bits 19-8, block count into bits 7-4 and CBC
        // mode into bits 3-0; e.g. profile 1, offset 3, count 2 gives 0x100000 | 0x300 | 0x10 |
        // 0x1 = 0x100311. Offsets above 0xFFF lose their high bits to the mask.
        int secondConfig =
                ((mProfile << 20) & 0xf00000) |
                        ((mOffset << 8) & 0xfff00) |
                        ((mBlockCount << 4) & 0xf0) |
                        (mProtMode & 0xf);

        // Layout: first byte, key ID byte, 10 TAM bytes, then the three config bytes, 15 in all.
        byte[] data = new byte[12 + 3];
        data[index++] = (byte) (firstByte & 0xFF);
        data[index++] = (byte) 0x01;

        //무작위 TAM 만들기
        byte[] random = getRandomMessage(0, 255, 10);

        try {
            System.arraycopy(random, 0, data, index, random.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Advance past the TAM bytes so the config bytes land at indexes 12 to 14.
        index += random.length;

        // Config is written most significant byte first, so 0x100311 becomes 10 03 11.
        data[index++] = (byte) ((secondConfig >> 16) & 0xff);
        data[index++] = (byte) ((secondConfig >> 8) & 0xff);
        data[index++] = (byte) (secondConfig & 0xff);

        mTamMessage = String.format("%s", HexUtil.dump(random));
        mMessage = String.format("%s", HexUtil.dump(data));

        return mMessage;
    }

    /**
     * AES가 요구하는 Message 생성
     *
     * @param profile      Memory Profile
     * @param offset       가져올 데이터의 첫 번째 오프셋 (Word 단위)
     * @param count        가져올 데이터의 크기 (Word 단위)
     *                     !Caution 값은 1~2 범위이다.
     * @param encData      암호화 요구 데이터 (10 Byte)
     * @return Message
     */
    @Override
    public String generateMessage(int profile, int offset, int count, String encData) throws ATRfidReaderException {

        if (profile < 0 || profile > 0x02) {
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // Same as the random overload except the TAM bytes come from encData, so exactly 10
        // characters are required.
        if (StringUtil.isNullOrEmpty(encData) || encData.length() != 10) {
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        if (offset < 0) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter offset[%d]", ATLog.getMethodName(), offset);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        if (count < 1 || count > 2) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter count[%d]", ATLog.getMethodName(), count);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        mCustomData = 0x01;
        mKeyID = 0x01;

        mProfile = profile;
        mOffset = offset;
        mBlockCount = count - 1;

        int index = 0;
        int firstByte = ((mAuthMethod << 6) & 0xC0) |
                ((mCustomData << 5) & 0x20) |
                (mRFU & 0x1F);

        int secondConfig =
                ((mProfile << 20) & 0xf00000) |
                        ((mOffset << 8) & 0xfff00) |
                        ((mBlockCount << 4) & 0xf0) |
                        (mProtMode & 0xf);

        byte[] data = new byte[12 + 3];
        data[index++] = (byte) (firstByte & 0xFF);
        data[index++] = (byte) 0x01;

        byte[] random = encData.getBytes();

        try {
            System.arraycopy(random, 0, data, index, random.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        index += random.length;

        data[index++] = (byte) ((secondConfig >> 16) & 0xff);
        data[index++] = (byte) ((secondConfig >> 8) & 0xff);
        data[index++] = (byte) (secondConfig & 0xff);

        mTamMessage = String.format("%s", HexUtil.dump(random));
        mMessage = String.format("%s", HexUtil.dump(data));

        return mMessage;
    }

    /**
     * AES에서 요구하는 IV 및 Data 설정
     *
     * @param cryptoData 응답 데이터 : IV (Hex 문자열 32자) + Data
     */
    @Override
    public void setCryptoData(String cryptoData) throws ATRfidReaderException {

        if (StringUtil.isNullOrEmpty(cryptoData)) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // In custom-data mode the reply is a 32-character IV block followed by the encrypted data;
        // a string shorter than 32 makes substring throw StringIndexOutOfBoundsException, not an
        // ATRfidReaderException.
        if (mCustomData == 0x01) {
            mAuthEncryptData = cryptoData.substring(32);
            mIv = cryptoData.substring(0, 32);
        } else {
            // Plain mode has no data payload, so the whole reply is the single block that verify
            // decrypts.
            mIv = cryptoData;
        }
    }

    /**
     * 데이터 검증
     * 데이터 검증 후 Data를 얻어와야 함
     *
     * @return NoError: 데이터 검증 성공, InvalidCryptoParameterResponse: 응답값 포멧 이상, InvalidCryptoMessageResponse: TAM 비교 실패
     */
    @Override
    public ResultCode verify() throws ATRfidReaderException {

        ResultCode result = ResultCode.NoError;

        // Validate Parameter
        if (mCustomData == 0x01 && StringUtil.isNullOrEmpty(mAuthEncryptData)) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // These are filled by setKey, a generateMessage overload and setCryptoData, so all three
        // must run before verify.
        if (StringUtil.isNullOrEmpty(mTamMessage) ||
                StringUtil.isNullOrEmpty(mKeyData) ||
                StringUtil.isNullOrEmpty(mIv)) {
            ATLog.e(TAG, "ERROR. %s() - Invalid Parameter", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        try {

            // The first block is decrypted with a null IV; its plaintext must hold the TAM1_TAM2
            // code in bytes 0-1 and the TAM bytes from byte 6 on.
            byte[] responseData = AES128.decrypt(HexUtil.toBytes(mIv), null, HexUtil.toBytes(mKeyData));
            if (responseData == null) {
                return ResultCode.InvalidResponse;
            }

            // Bytes 0 and 1 are read big-endian, so bytes 0x12 0x34 give id 0x1234.
            int id = ((responseData[0] << 8) & 0xff00) | (responseData[1] & 0xff);
            if (id == Constant.TAM1_TAM2.getCode()) {

                int length = responseData.length;
                // Hex of bytes 6 to the end is compared case-insensitively with mTamMessage, so
                // any difference in length or content yields InvalidCryptoMessageResponse.
                if (HexUtil.toHexString(responseData, 6, length - 6).compareToIgnoreCase(mTamMessage) != 0) {
                    result = ResultCode.InvalidCryptoMessageResponse;
                }

            } else {
                result = ResultCode.InvalidCryptoParameterResponse;
            }

            // The data payload is decrypted only after the TAM check passes, using the reply's
            // first block as IV; otherwise mData keeps its previous value.
            if (mCustomData == 0x01 && result == ResultCode.NoError) {
                responseData = AES128.decrypt(HexUtil.toBytes(mAuthEncryptData), HexUtil.toBytes(mIv), HexUtil.toBytes(mKeyData));
                mData = HexUtil.toHexString(responseData, 0, responseData.length);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception thrown while decoding or decrypting maps to InvalidResponse, and the
            // raw reply fields are logged.
            result = ResultCode.InvalidResponse;

            if (mCustomData == 0x01) {
                ATLog.e(TAG, "ERROR %s() - [%s], [%s]", ATLog.getMethodName(),
                        StringUtil.isNullOrEmpty(mAuthEncryptData) ? "NULL" : mAuthEncryptData,
                        StringUtil.isNullOrEmpty(mIv) ? "NULL" : mIv
                );
            } else {
                ATLog.e(TAG, "ERROR %s() - [%s]", ATLog.getMethodName(),
                        StringUtil.isNullOrEmpty(mIv) ? "NULL" : mIv
                );
            }
        }
        return result;
    }

    /**
     * Hex of the decrypted custom-data payload, filled only by a verify that returned NoError in
     * custom-data mode.
     */
    @Override
    public String getData() {
        return mData;
    }

    @Override
    public int getBlockSize() {
        // Returns 64 / 16 = 4, derived from BLOCK_SIZE_BIT rather than from the AES block length.
        return (BLOCK_SIZE_BIT) / 16;
    }
}
