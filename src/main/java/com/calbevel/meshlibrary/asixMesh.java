/*
 * Decodes mesh radio packets that arrive as Android Handler messages and republishes them as typed
 * status messages. A message whose what is 0xd7 and which carries a non-empty "DATA" byte array
 * goes through data_translate and is classified by its first byte. Its fields are then copied into
 * a Bundle under the public key constants and sent to the installed status handler. Every other
 * message is copied unchanged to the installed mesh handler. All three handlers are static, so
 * every instance shares them and each constructor call replaces mAsixMeshHandler. Messages built
 * while a target handler is null are discarded.
 */
package com.calbevel.meshlibrary;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class asixMesh {
    /**
     * This gates only Dbg; the hex dump strings in handleMessage are still built for every packet
     * whatever this is set to.
     */
    private static final boolean SHOW_DEBUG_MSG = true;

    //
    // Mesh packet data bundle
    //
    public static final String DATA0 = "DATA0";              // Mesh byte raw packet
    /**
     * DATA0 to DATA5 are also reused as generic byte slots: color channels, sensor readings, and
     * bytes 3 onward of raw or transparent packets.
     */
    public static final String DATA1 = "DATA1";              // Mesh byte raw packet
    public static final String DATA2 = "DATA2";              // Mesh byte raw packet
    public static final String DATA3 = "DATA3";              // Mesh byte raw packet
    public static final String DATA4 = "DATA4";              // Mesh byte raw packet
    public static final String DATA5 = "DATA5";              // Mesh byte raw packet
    /**
     * Stored as an int copied from the incoming message's "DEVICEID" extra; Bundle.getInt yields 0
     * when that extra is absent.
     */
    public static final String DEVICEID = "DEVICEID";        // Mesh 16bit source ID

    //
    // Device function flags
    //
    public static final int FUNC_LIGHT = 2;
    /**
     * The flag values 2, 4, 8 and 128 are distinct single bits, so several can be combined with
     * bitwise OR and tested with AND.
     */
    public static final int FUNC_LIGHT_SENSOR = 4;
    public static final int FUNC_TEMPERATURE_SENSOR = 8;
    public static final int FUNC_TRANSPARENT = 128;

    //
    // Message Hanndler Definition
    //
    public static final int MESSAGE_DEVICE_KEEPALIVE = 0;
    /**
     * Values 0 through 7 double as the sub-op codes matched against translated byte 3 of 0x83/0x84
     * packets, and the matched value becomes the what of the forwarded message.
     */
    public static final int MESSAGE_DEVICE_POWER_CHANGE = 1;
    public static final int MESSAGE_DEVICE_COLOR_CHANGE = 2;
    public static final int MESSAGE_DEVICE_GROUP_CHANGE = 3;
    public static final int MESSAGE_DEVICE_BATTERY_CHANGE = 4;
    public static final int MESSAGE_DEVICE_LAST_INDEX = 5;
    public static final int MESSAGE_DEVICE_LIGHT_SENSOR = 6;
    public static final int MESSAGE_DEVICE_TEMPERATURE_SENSOR = 7;
    public static final int MESSAGE_DEVICE_MAC_INFO = 0x30;
    /**
     * 0x1000 lies outside the range of a single byte, so it cannot clash with the sub-op code
     * values reused as what.
     */
    public static final int MESSAGE_DEVICE_UPDATE = 0x1000;

    /**
     * Unlike the other message kinds, transparent and raw packets are passed on with the
     * untranslated bytes.
     */
    public static final int MESSAGE_TRANSPARENT_DATA = 0x10;
    public static final int MESSAGE_RAW_DATA = 0x20;

    // With MESSAGE_DEVICE_POWER_CHANGE / MESSAGE_DEVICE_UPDATE
    public static final String TYPE = "TYPE";         // 1 byte, Status byte without the power bit
    public static final String POWER = "POWER";       // 1 byte, ON/OFF

    // With MESSAGE_DEVICE_COLOR_CHANGE
    // DATA0 ~ DATA2 for Light color setting

    // With MESSAGE_DEVICE_GROUP_CHANGE
    public static final String GROUP0 = "GROUP0";     // 1 byte, Light group id
    /**
     * GROUP0 to GROUP3 take translated bytes 4 to 7 of a group-change packet, in that order.
     */
    public static final String GROUP1 = "GROUP1";     // 1 byte, Light group id
    public static final String GROUP2 = "GROUP2";     // 1 byte, Light group id
    public static final String GROUP3 = "GROUP3";     // 1 byte, Light group id

    // With MESSAGE_DEVICE_BATTERY_CHANGE
    public static final String BATTERY = "BATTERY";   // 1 byte, Battery level

    // With MESSAGE_DEVICE_LAST_INDEX
    public static final String MAXID = "MAXID";       // 2 byte, Last index of added node

    /**
     * Public and static, so all instances and the code that feeds packets share one handler.
     * Packets must be sent here for any parsing to happen.
     */
    public static Handler mAsixMeshHandler = null;  // Handler used for aSIX Mesh Internal

    //
    // Calculation Table for mesh bluetooth raw data translation
    //
    private final static short RX_BIT_MAP[] = {
            120, 168, 83, 37, 158, 143, 27, 145, 179, 40, 53, 171, 20, 25, 139, 180, 194, 165, 31, 51, 68, 144, 111,
            (short)211, (short)147, (short)215, (short)217, (short)214, 26, 113, 109, 36, 55, (short)220, 77, 1, 23, 42, (short)203, (short)175,
            170, 0, (short)133, (short)137, 86, 98, (short)223, (short)160, 75, (short)227, 54, 121, (short)208, (short)127, 61, (short)230, 41, 119,
            (short)231, 50, 18, (short)173, 21, (short)209, 59, (short)212, (short)234, 34, 70, 49, (short)156, 29, (short)130, 10, 115, (short)236, (short)233,
            32, (short)195, 67, 57, (short)239, 8, 95, (short)151, (short)193, (short)241, 102, (short)243, (short)126, 38, (short)225, (short)245, 43, 24, (short)140,
            (short)172, 103, (short)206, (short)202, (short)150, (short)199, 71, 97, (short)161, 105, (short)157, 73, 5, (short)205, (short)248, (short)249,
            (short)148, (short)196, 85, (short)159, 122, (short)131, (short)163, 116, 60, (short)167, (short)201, (short)142, (short)238, 39, 88,
            (short)222, 87, (short)138, (short)146, 100, 3, (short)154, (short)190, 19, (short)166, 52, (short)176, 35, (short)183,
            (short)141, 99, 106, 9, 78, (short)149, (short)247, (short)251, (short)186, 47, (short)174, (short)253, 22, 56, (short)187, 110,
            79, 64, 124, (short)218, 76, (short)255, (short)254, 125, (short)181, 16, (short)189, (short)188, (short)184, (short)224, (short)252, (short)250,
            66, 7, (short)246, 81, (short)153, 91, 15, (short)198, (short)191, (short)244, 28, (short)228, 84, (short)242, 12, (short)240,
            (short)237, 2, 96, (short)135, (short)182, (short)177, (short)235, 74, 89, (short)232, (short)229, 33, 93, 82, 45, 94,
            107, (short)152, (short)128, 72, 108, (short)226, (short)129, 44, 90, 6, 117, (short)169, (short)132, 80, 17, 65,
            (short)221, 30, (short)204, (short)207, 4, (short)197, (short)210, (short)219, (short)134, 112, (short)192, 118, 13, 92, 14,
            (short)216, (short)213, 58, 101, 114, 11, 69, (short)200, (short)123, 48, 63, (short)136, (short)155, (short)185,
            (short)164, (short)178, 46, 62, (short)162, 104 };

    /**
     * Receives copies of the messages that are not parsed; because it is static, installing it
     * through any instance replaces it for all.
     */
    private static Handler mMeshHandler = null;       // Mesh bluetooth message handler
    /**
     * Receives every parsed status, update, raw and transparent message; when null, those messages
     * are built and then discarded.
     */
    private static Handler mStatusHandler = null;     // Device status message handler

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this must run
     * on a thread that has one, such as the main thread, or Android throws a RuntimeException.
     */
    public asixMesh() {
        mAsixMeshHandler = new AsixMeshMsgHandler();  // Setup Hanlder
    }

    /**************************************************************************************************/
    // API used to install/uninstall bluetooth message data handler                                      /
    //
    // Receives the messages that are not parsed by the library
    /**************************************************************************************************/
    public void InstallMeshHandler(Handler mHandler){
        // There is a single slot, so a later install replaces any earlier handler; it receives
        // messages only after the library's own handler has processed them.
        mMeshHandler = mHandler;
    }

    public void UnInstallMeshHandler(){
        mMeshHandler = null;
    }

    /**************************************************************************************************/
    // API used to install/uninstall application status handler                                        /
    /**************************************************************************************************/
    public void InstallStatusHandler(Handler mHandler){
        mStatusHandler = mHandler;
    }

    public void UnInstallStatusHandler(){
        mStatusHandler = null;
    }

    /**************************************************************************************************/
    // Byte to unsigned integer
    /**************************************************************************************************/
    private static int byteTouInt(byte b) {
        // Masking after widening drops the sign extension, so the byte 0xFF (-1) becomes 255;
        // results always lie in 0 to 255.
        return b & 0xFF;
    }

    static void Dbg(String s1, String s2)
    {
        // The caller has already formatted its message before this check, so turning the flag off
        // saves only the Log call.
        if (SHOW_DEBUG_MSG) {
            Log.i(s1, s2);
        }
    }

    /**************************************************************************************************/
    // Data translation
    // The first byte is copied, every following byte is mapped through RX_BIT_MAP
    /**************************************************************************************************/
    private static byte[] data_translate(byte[] mInput) {
        // The output has the same length as the input, so the later length checks on translated
        // data equal those on the raw packet.
        byte[] mOutput = new byte[mInput.length];

        // The input must hold at least one byte or this index throws; handleMessage calls this
        // only after checking the length is above zero.
        mOutput[0] = mInput[0];                   // Copy original first byte
        for (int i = 1; i < mInput.length; ++i) {  // Start from offset 1
            // Each byte's unsigned value is the table index, so a signed byte such as -128 looks
            // up entry 128 rather than a negative index.
            int bitmap_index = byteTouInt(mInput[i]);
            // Table entries above 127 are narrowed to a byte here, so an entry of 255 comes out as
            // the byte -1 and readers must mask again to read it as unsigned.
            mOutput[i] = (byte) (RX_BIT_MAP[bitmap_index] & 0xff);
        }

        return mOutput;
    }

    /**
     * Being a static nested class, it holds no reference to an asixMesh instance and reads only
     * the static target handlers.
     */
    private static class AsixMeshMsgHandler extends Handler {

        public void handleMessage(Message msg){
            // A fresh Message is made on every call because a Message already passed to
            // sendMessage cannot be sent again; each call sends at most one, and for unrecognised
            // packets none.
            Message   k_Msg = new Message();
            int sub_op_code;

            // Incoming messages are expected to carry a byte array under "DATA" and the source id
            // as an int under "DEVICEID".
            if(msg.what == 0xd7) { // Only Mesh data is parsed
                byte[] mOriginalData = msg.getData().getByteArray("DATA");

                // This length check lets data_translate and the op-code read both access index 0.
                if(mOriginalData != null && mOriginalData.length > 0) {   // RF Data Format
                    int mRxDeviceId = msg.getData().getInt("DEVICEID");

                    Bundle   mDataBundle = new Bundle();          // Store device ID
                    mDataBundle.putInt(DEVICEID, mRxDeviceId);

                    Dbg("Library", String.format("Device id = 0x%x", mRxDeviceId));

                    byte[] mTranslatedData = data_translate(mOriginalData);

                    // Both dumps print each byte with %x, and Formatter shows a negative byte as
                    // its unsigned value, so a byte of 0xA2 prints as a2.
                    String debugMsg = String.format("0x%x: Original data: ", mRxDeviceId);
                    for(int i=0; i<mOriginalData.length; ++i) {
                        debugMsg += String.format("%x ", mOriginalData[i]);
                    }
                    Dbg("Library", debugMsg);

                    debugMsg = String.format("0x%x: Translated data: ", mRxDeviceId);
                    for(int i=0; i<mTranslatedData.length; ++i) {
                        debugMsg += String.format("%x ", mTranslatedData[i]);
                    }
                    Dbg("Library", debugMsg);

                    // The op code is read from untranslated byte 0, which data_translate copies
                    // unchanged, so it equals mTranslatedData[0]. Packets whose op code matches
                    // none of the branches below produce no message for either handler.
                    int op_code = byteTouInt(mOriginalData[0]);               // 1st byte is op code
                    // A full status update needs exactly seven bytes: the op code, two bytes not
                    // read here, status byte 3 and color bytes 4 to 6. Other lengths with these op
                    // codes match no later branch and are dropped.
                    if((op_code == 0x81 || op_code == 0x82) &&
                            mOriginalData.length == 7) {             // Device status update
                        Dbg("Library", "MESSAGE_DEVICE_UPDATE");

                        k_Msg.what = MESSAGE_DEVICE_UPDATE;

                        mDataBundle.putByte(POWER, (byte) (mTranslatedData[3] & 0x1));              // ON/OFF
                        mDataBundle.putByte(TYPE, (byte) (mTranslatedData[3] & 0xfe));              // Light mode
                        mDataBundle.putByte(DATA0, mTranslatedData[4]);          // color 1
                        mDataBundle.putByte(DATA1, mTranslatedData[5]);          // color 2
                        mDataBundle.putByte(DATA2, mTranslatedData[6]);          // color 3
                        k_Msg.setData(mDataBundle);
                        // While no status handler is installed, the message is dropped.
                        if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                    }
                    else if((op_code == 0x83 || op_code == 0x84) &&
                            mTranslatedData.length > 3) {
                        // The translated byte is widened with its sign, so values 0x80 to 0xFF
                        // become negative and match no case; as with any other unlisted value,
                        // nothing is sent.
                        sub_op_code = mTranslatedData[3];
                        switch(sub_op_code) {
                            case MESSAGE_DEVICE_KEEPALIVE:
                                Dbg("Library", "MESSAGE_DEVICE_KEEPALIVE");

                                k_Msg.what = MESSAGE_DEVICE_KEEPALIVE;
                                k_Msg.setData(mDataBundle);
                                if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                break;
                            case MESSAGE_DEVICE_POWER_CHANGE:
                                Dbg("Library", "MESSAGE_DEVICE_POWER_CHANGE");

                                // Each case checks an exact length, and a packet of the wrong size
                                // is logged but not forwarded.
                                if(mTranslatedData.length == 5) {
                                    k_Msg.what = MESSAGE_DEVICE_POWER_CHANGE;

                                    mDataBundle.putByte(POWER, (byte) (mTranslatedData[4] & 0x1));         // ON/OFF
                                    mDataBundle.putByte(TYPE, (byte) (mTranslatedData[4] & 0xfe));         // Light mode
                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                            case MESSAGE_DEVICE_COLOR_CHANGE:
                                Dbg("Library", "MESSAGE_DEVICE_COLOR_CHANGE");

                                if(mTranslatedData.length == 7) {
                                    k_Msg.what = MESSAGE_DEVICE_COLOR_CHANGE;

                                    mDataBundle.putByte(DATA0, mTranslatedData[4]);     // Color 1
                                    mDataBundle.putByte(DATA1, mTranslatedData[5]);     // Color 2
                                    mDataBundle.putByte(DATA2, mTranslatedData[6]);     // Color 3

                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                            case MESSAGE_DEVICE_GROUP_CHANGE:
                                Dbg("Library", "MESSAGE_DEVICE_GROUP_CHANGE");

                                if(mTranslatedData.length == 8) {
                                    k_Msg.what = MESSAGE_DEVICE_GROUP_CHANGE;

                                    mDataBundle.putByte(GROUP0, mTranslatedData[4]);
                                    mDataBundle.putByte(GROUP1, mTranslatedData[5]);
                                    mDataBundle.putByte(GROUP2, mTranslatedData[6]);
                                    mDataBundle.putByte(GROUP3, mTranslatedData[7]);
                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                            case MESSAGE_DEVICE_BATTERY_CHANGE:
                                Dbg("Library", "MESSAGE_DEVICE_BATTERY_CHANGE");

                                if(mTranslatedData.length == 5) {
                                    k_Msg.what = MESSAGE_DEVICE_BATTERY_CHANGE;

                                    mDataBundle.putByte(BATTERY, mTranslatedData[4]);
                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                            case MESSAGE_DEVICE_LAST_INDEX:
                                Dbg("Library", "MESSAGE_DEVICE_LAST_INDEX");

                                if(mTranslatedData.length == 6) {
                                    k_Msg.what = MESSAGE_DEVICE_LAST_INDEX;

                                    // Translated bytes 4 and 5 form a big-endian 16-bit value; for
                                    // bytes 0x01 and 0x2C, last_id is 0x012C, which is 300.
                                    int last_id = ((byteTouInt(mTranslatedData[4]) << 8) & 0xFF00) | byteTouInt(mTranslatedData[5]);
                                    mDataBundle.putInt(MAXID, last_id);
                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                            case MESSAGE_DEVICE_LIGHT_SENSOR:
                                Dbg("Library", "MESSAGE_DEVICE_LIGHT_SENSOR");

                                if(mTranslatedData.length == 6) {
                                    k_Msg.what = MESSAGE_DEVICE_LIGHT_SENSOR;

                                    // The two bytes are passed separately; the receiver has to
                                    // combine them into one reading.
                                    mDataBundle.putByte(DATA0, mTranslatedData[4]);     // Brightness 2 bytes
                                    mDataBundle.putByte(DATA1, mTranslatedData[5]);

                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                            case MESSAGE_DEVICE_TEMPERATURE_SENSOR:
                                Dbg("Library", "MESSAGE_DEVICE_TEMPERATURE_SENSOR");

                                if(mTranslatedData.length == 6) {
                                    k_Msg.what = MESSAGE_DEVICE_TEMPERATURE_SENSOR;

                                    mDataBundle.putByte(DATA0, mTranslatedData[4]);     // Temperature, 2 bytes
                                    mDataBundle.putByte(DATA1, mTranslatedData[5]);

                                    k_Msg.setData(mDataBundle);
                                    if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                                }
                                break;
                        }
                    }
                    else if ((op_code == 0xa8) || (op_code == 0xa1)) {              // Raw data
                        k_Msg.what = MESSAGE_RAW_DATA;

                        // arg1 counts every byte after the op code; a six-byte packet gives arg1 =
                        // 5, with DATA0 to DATA2 set from bytes 3 to 5.
                        k_Msg.arg1 = mOriginalData.length - 1;     // Data length
                        mDataBundle.putInt(DEVICEID, mRxDeviceId);   // Source node
                        // Bytes 1 and 2 and anything past index 7 are not put in the bundle, so at
                        // most five payload bytes reach the receiver; keys left out read back as
                        // the Bundle default.
                        if(mOriginalData.length > 3) {
                            mDataBundle.putByte(DATA0, mOriginalData[3]);      // Raw byte
                        }
                        if(mOriginalData.length > 4) {
                            mDataBundle.putByte(DATA1, mOriginalData[4]);
                        }
                        if(mOriginalData.length > 5) {
                            mDataBundle.putByte(DATA2, mOriginalData[5]);
                        }
                        if(mOriginalData.length > 6) {
                            mDataBundle.putByte(DATA3, mOriginalData[6]);
                        }
                        if(mOriginalData.length > 7) {
                            mDataBundle.putByte(DATA4, mOriginalData[7]);
                        }

                        k_Msg.setData(mDataBundle);
                        if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                    }
                    else if (op_code == 0xa2) {              // Transparent data
                        k_Msg.what = MESSAGE_TRANSPARENT_DATA;

                        // arg1 counts the bytes from index 3 onward; a nine-byte packet gives arg1
                        // = 6, with DATA0 to DATA5 filled from bytes 3 to 8.
                        k_Msg.arg1 = mOriginalData.length - 3;     // Data length
                        mDataBundle.putInt(DEVICEID, mRxDeviceId);   // Source node
                        if(mOriginalData.length > 3) {
                            mDataBundle.putByte(DATA0, mOriginalData[3]);      // Raw byte
                        }
                        if(mOriginalData.length > 4) {
                            mDataBundle.putByte(DATA1, mOriginalData[4]);
                        }
                        if(mOriginalData.length > 5) {
                            mDataBundle.putByte(DATA2, mOriginalData[5]);
                        }
                        if(mOriginalData.length > 6) {
                            mDataBundle.putByte(DATA3, mOriginalData[6]);
                        }
                        if(mOriginalData.length > 7) {
                            mDataBundle.putByte(DATA4, mOriginalData[7]);
                        }
                        // This branch copies up to six payload bytes, one more than the raw data
                        // branch.
                        if(mOriginalData.length > 8) {
                            mDataBundle.putByte(DATA5, mOriginalData[8]);
                        }

                        k_Msg.setData(mDataBundle);
                        if(mStatusHandler != null) mStatusHandler.sendMessage(k_Msg);
                    }
                }
                else {
                    // A 0xd7 message with no DATA array, or an empty one, is forwarded unparsed to
                    // the mesh handler, or dropped while none is installed.
                    k_Msg.copyFrom(msg);
                    if(mMeshHandler != null) mMeshHandler.sendMessage(k_Msg);
                }
            }
            else {
                // copyFrom copies what, the arg fields, obj and a shallow copy of the data Bundle,
                // but not the target, so the copy can be sent on to another handler.
                k_Msg.copyFrom(msg);
                if(mMeshHandler != null) mMeshHandler.sendMessage(k_Msg);
            }
        }
    }

}
