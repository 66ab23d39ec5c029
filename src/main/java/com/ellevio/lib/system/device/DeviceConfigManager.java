/*
 * Holds the device's module settings (barcode, RFID, GPS, NFC, sleep) in one shared instance and
 * persists them as a small XML file. getInstance creates the instance on first use and immediately
 * calls load, so callers see the file's values, or the None defaults when the file is missing or
 * unreadable. Setters only change memory; nothing is written until save is called. Both load and
 * save resolve the file location through GetUserDataPath, which depends on the device type from
 * ATDeviceManager, so reads and writes use the same folder on a given model.
 */
package com.ellevio.lib.system.device;

import android.os.Environment;
import android.util.Xml;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.system.device.type.BarcodeModuleType;
import com.ellevio.lib.system.device.type.GpsModuleStateType;
import com.ellevio.lib.system.device.type.NfcModuleStateType;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.system.device.type.SleepType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class DeviceConfigManager {
    /**
     * Read and written as "<user data path>/dev_option.config"; with PATH_NAME this becomes, for
     * example, "<external storage>/device/dev_option.config".
     */
    private static final String FILE_NAME = "dev_option.config";
    private static final String PATH_NAME = "device";
    private static final String ROOT_TAG = "configuration";
    private static final String ITEM_TAG = "item";
    private static final String DEV_TYPE_ATTR = "type";
    private static final String TYPE_BARCODE = "barcode";
    private static final String TYPE_RFID = "rfid";
    private static final String TYPE_GPS = "gps";
    private static final String TYPE_NFC = "nfc";
    private static final String TYPE_SLEEP = "sleep";

    private static final String TAG = DeviceConfigManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and never reset, so after first use the same object and its
     * loaded values are reused.
     */
    private static DeviceConfigManager smManager = null;

    /**
     * Each setting starts as None and keeps that value unless load finds a readable item for it or
     * a setter changes it.
     */
    private BarcodeModuleType mBarcode = BarcodeModuleType.None;
    private RfidModuleType mRfid = RfidModuleType.None;
    private GpsModuleStateType mGps = GpsModuleStateType.None;
    private NfcModuleStateType mNfc = NfcModuleStateType.None;
    private SleepType mSleep = SleepType.None;

    private DeviceConfigManager() {
    }

    public BarcodeModuleType getBarcodeType() {
        return mBarcode;
    }
    /**
     * Setters change only the in-memory value; call save to persist it.
     */
    public void setBarcodeType(BarcodeModuleType type) {
        mBarcode = type;
    }

    public RfidModuleType getRfidType() {
        return mRfid;
    }
    public void setRfidType(RfidModuleType type) {
        mRfid = type;
    }

    public GpsModuleStateType getGpsState() {
        return mGps;
    }
    public void setGpsState(GpsModuleStateType state) {
        mGps = state;
    }

    public NfcModuleStateType getNfcState() {
        return mNfc;
    }
    public void setNfcState(NfcModuleStateType state) {
        mNfc = state;
    }

    public SleepType getSleepType() {
        return mSleep;
    }
    public void setSleepType(SleepType type) {
        mSleep = type;
    }

    /**
     * Reads the XML file into the five fields. A missing file leaves every field as it was, and a
     * file that cannot be opened resets all five to None. Inside the file each item is applied on
     * its own, so one bad value is logged and its field keeps its earlier value while the other
     * items still load.
     */
    public void load() {

        String fileName = String.format(Locale.US, "%s/%s", GetUserDataPath(), FILE_NAME);
        File file = new File(fileName);
        if (!file.exists()) {
            ATLog.e(TAG, "ERROR. load() - Failed to not exist file [%s]", fileName);
            return;
        }

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. load() - Failed to open input device option stream [%s]", fileName);
            mBarcode = BarcodeModuleType.None;
            mRfid = RfidModuleType.None;
            mGps = GpsModuleStateType.None;
            mNfc = NfcModuleStateType.None;
            mSleep = SleepType.None;
            return;
        }

        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document dom = db.parse(stream);
            final Element docEle = dom.getDocumentElement();
            // getElementsByTagName matches item elements at any depth under the root, in document
            // order, so if a type appears twice the later item wins.
            final NodeList items = docEle.getElementsByTagName(ITEM_TAG);
            for (int i = 0; i < items.getLength(); i++) {
                final Node node = items.item(i);
                // An item without a type attribute makes getNamedItem return null. The resulting
                // exception is caught by the outer handler and ends the loop, while items already
                // read stay applied.
                String type = node.getAttributes().getNamedItem(DEV_TYPE_ATTR).getNodeValue();
                // Type names are compared case-sensitively, and an item whose type is none of the
                // five names is skipped.
                if (type.equals(TYPE_BARCODE)) {
                    try {
                        // The element text must be a decimal integer; for <item
                        // type="barcode">2</item> the code 2 is passed to
                        // BarcodeModuleType.valueOf. An empty element has no first child, so the
                        // call fails and the error is logged here.
                        mBarcode = BarcodeModuleType.valueOf(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. load() - Failed to read barcode device type");
                    }
                } else if (type.equals(TYPE_RFID)) {
                    try {
                        mRfid = RfidModuleType.valueOf(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. load() - Failed to read RFID device type");
                    }
                } else if (type.equals(TYPE_GPS)) {
                    try {
                        mGps = GpsModuleStateType.valueOf(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. load() - Failed to read GPS device type");
                    }
                } else if (type.equals(TYPE_NFC)) {
                    try {
                        mNfc = NfcModuleStateType.valueOf(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } catch (Exception e) {
                        ATLog.e(TAG, "ERROR. load() - Failed to read NFC device type");
                    }
                } else if (type.equals(TYPE_SLEEP)) {
                    try {
                        mSleep = SleepType.valueOf(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. load() - Failed to read sleep type");
                    }
                }
            }
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. load() - Failed to read device option");
        }

        // Closing runs whether or not parsing succeeded; stream is non-null here because a failed
        // open returns earlier.
        try {
            stream.close();
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. load() - Failed to close input device option stream [%s]", fileName);
        }
    }

    /**
     * Writes all five fields to the XML file, creating the folder and the file first when they are
     * absent. A failure to create either one stops the save with nothing written; other failures
     * are logged and the method carries on.
     */
    public void save() {
        String path = GetUserDataPath();
        String fileName = String.format(Locale.US, "%s/%s", path, FILE_NAME);
        File folder = new File(path);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                ATLog.e(TAG, "ERROR. save() - Failed to create device option folder [%s]", path);
                return;
            }
            // These commands run only when the folder was just created, and their failure is
            // logged without stopping the save.
            try {
                Runtime.getRuntime().exec("su");
                Runtime.getRuntime().exec("chmod 777 " + path);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to change permission option folder [%s]", path);
            }
        }

        File file = new File(fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to create device option file [%s]", fileName);
                return;
            }

            try {
                Runtime.getRuntime().exec("su");
                Runtime.getRuntime().exec("chmod 777 " + fileName);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to change permission device option file [%s]", fileName);
            }
        }

        FileOutputStream stream = null;
        try {
            // FileOutputStream truncates any existing content, so the whole file is rewritten on
            // each save.
            stream = new FileOutputStream(file);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. save() - Failed to open output device option stream [%s]", fileName);
            return;
        }

        try {
            XmlSerializer xml = Xml.newSerializer();

            xml.setOutput(stream, "UTF-8");
            // No encoding attribute is passed and the declaration is marked standalone;
            // indentation is turned on right after.
            xml.startDocument(null, Boolean.valueOf(true));
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Output has the shape <configuration><item
            // type="barcode">code</item>…</configuration>, with items in the order barcode, rfid,
            // gps, nfc, sleep. load reads each code back with Integer.parseInt, so getCode must
            // yield an integer for the values to round-trip.
            xml.startTag(null, ROOT_TAG);
            // Each item has its own try, so a failure on one is logged and the following items are
            // still attempted.
            try {
                xml.startTag(null, ITEM_TAG);
                xml.attribute(null, DEV_TYPE_ATTR, TYPE_BARCODE);
                xml.text(mBarcode.getCode() + "");
                xml.endTag(null, ITEM_TAG);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to write barcode device type");
            }
            try {
                xml.startTag(null, ITEM_TAG);
                xml.attribute(null, DEV_TYPE_ATTR, TYPE_RFID);
                xml.text(mRfid.getCode() + "");
                xml.endTag(null, ITEM_TAG);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to write rfid device type");
            }
            try {
                xml.startTag(null, ITEM_TAG);
                xml.attribute(null, DEV_TYPE_ATTR, TYPE_GPS);
                xml.text(mGps.getCode() + "");
                xml.endTag(null, ITEM_TAG);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to write gps device type");
            }
            try {
                xml.startTag(null, ITEM_TAG);
                xml.attribute(null, DEV_TYPE_ATTR, TYPE_NFC);
                xml.text(mNfc.getCode() + "");
                xml.endTag(null, ITEM_TAG);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to write nfc device type");
            }
            try {
                xml.startTag(null, ITEM_TAG);
                xml.attribute(null, DEV_TYPE_ATTR, TYPE_SLEEP);
                xml.text(mSleep.getCode() + "");
                xml.endTag(null, ITEM_TAG);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. save() - Failed to write sleep device type");
            }
            xml.endTag(null, ROOT_TAG);

            xml.endDocument();
            xml.flush();
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. save() - Failed to write device option");
        }

        // The flush pushes any buffered bytes before closing. This runs even when writing failed,
        // and stream is non-null because a failed open returns earlier.
        try {
            stream.flush();
            stream.close();
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. save() - Failed to close output device option stream [%s]", fileName);
        }
    }

    /**
     * The first call builds the instance and loads the file. Later calls return the same object
     * without reloading, so changes made to the file elsewhere are not seen until load is called
     * again.
     */
    public static DeviceConfigManager getInstance() {
        if (smManager == null) {
            smManager = new DeviceConfigManager();
            smManager.load();
        }
        return smManager;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, %s, %s, %s, %s",
                mBarcode, mRfid, mGps, mNfc, mSleep);
    }

    /**
     * Picks the folder from the device type: the three AT911 variants use the system data
     * directory plus "/device", and every other type, Unknown included, uses external storage plus
     * "/device". For example, an AT311 reads and writes under the external storage directory.
     */
    private String GetUserDataPath() {
        String path = null;
        switch (ATDeviceManager.getDeviceType()) {
            case AT911:
            case AT911_HILTI_US:
            case AT911_HILTI_EU:
                path = String.format(Locale.US, "%s/%s", Environment.getDataDirectory(), PATH_NAME);
                break;
            case AT911N:
            case AT911N_HILTI_US:
            case AT911N_HILTI_EU:
            case AT511:
            case AT311:
            case AT312:
            case XCRF1003:
            case AT870A:
            default:
                path = String.format(Locale.US, "%s/%s", Environment.getExternalStorageDirectory(), PATH_NAME);
                break;
        }

        return path;
    }
}
