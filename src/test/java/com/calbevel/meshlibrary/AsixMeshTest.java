/*
 * Drives the mesh library end to end through the app's handlers. Each test launches MainActivity,
 * then posts messages to the library's shared static handler through BluetoothLayer and runs the
 * main looper. It then reads what the managed peers of the status and mesh handlers recorded.
 * Packets of what 0xd7 become status reports chosen by lead byte, sub-op byte and exact length,
 * while other messages pass unchanged to the mesh peer.
 */
package com.calbevel.meshlibrary;

import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.MESH_HANDLER;
import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.STATUS_HANDLER;
import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.received;
import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.send;
import static md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer.sendPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import md5a7fa9f4c6de7e420aafa4e94f6d1454f.BluetoothLayer;
import md5f1b902bf0a6f78b1705adc9708f74bb0.MeshHandler;
import md5f1b902bf0a6f78b1705adc9708f74bb0.StatusHandler;
import mono.android.ManagedPeer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the library does, through the app as MainActivity joins it. Packet bytes are chosen for what
 * the translation table makes of them: 0x29 0x23 0xbe 0x84 0xe1 0x6c 0xd6 0xae 0x52 translate to
 * 0..8, 0xa6 0x4d 0xf5 0x9e to 0x10 0x20 0x30 0x40, 0x6e to 0xf8, 0xa2 to 0xff and 0xcf to 0x80.
 */
@RunWith(RobolectricTestRunner.class)
public class AsixMeshTest {
    /**
     * The id travels only in the message's DEVICEID int: packet bytes 1 and 2 are 0x00 throughout,
     * yet every report carries this id.
     */
    private static final int DEVICE = 0x0102;

    /**
     * A fresh launch activates new managed peers and makes them the latest of their types, so
     * received(...) holds only this test's messages.
     */
    @Before
    public void launchApp() {
        BluetoothLayer.launch();
    }

    /** The data of the one message that the packet gave the status handler, of that what. */
    private static Bundle report(int what, int... bytes) {
        // sendPacket returns only what the status peer got for this packet, so a count of one
        // rules out a duplicate or stray report.
        List<Message> messages = sendPacket(DEVICE, bytes);
        assertEquals(1, messages.size());
        assertEquals(what, messages.get(0).what);
        assertEquals(DEVICE, messages.get(0).getData().getInt(asixMesh.DEVICEID));
        return messages.get(0).getData();
    }

    @Test
    public void statusUpdateNeedsSevenBytesAndSplitsPowerFromType() {
        // With lead 0x82 and exactly seven bytes, status byte 0x6e translates to 0xf8, whose low
        // bit 0 becomes POWER and the rest, 0xf8, becomes TYPE; the following bytes keep packet
        // order, so 0xf5 0x4d 0xa6 give 0x30 0x20 0x10.
        Bundle update = report(asixMesh.MESSAGE_DEVICE_UPDATE, 0x82, 0x00, 0x00, 0x6e, 0xf5, 0x4d, 0xa6);
        assertEquals(0, update.getByte(asixMesh.POWER));
        assertEquals((byte) 0xf8, update.getByte(asixMesh.TYPE));
        assertEquals(0x30, update.getByte(asixMesh.DATA0));
        assertEquals(0x20, update.getByte(asixMesh.DATA1));
        assertEquals(0x10, update.getByte(asixMesh.DATA2));

        // One byte too many or too few drops the update entirely, even with lead 0x81, so the
        // length check is exact.
        assertTrue(sendPacket(DEVICE, 0x81, 0x00, 0x00, 0x6c, 0xa6, 0x4d, 0xf5, 0x00).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x81, 0x00, 0x00, 0x6c, 0xa6, 0x4d).isEmpty());
    }

    @Test
    public void deviceReportsEachAtItsOwnLength() {
        // Leads 0x83 and 0x84 both route to device reports. Byte 3 picks the report, and 0x29
        // gives sub-op 0. A keepalive has no payload, so it is four bytes in all.
        report(asixMesh.MESSAGE_DEVICE_KEEPALIVE, 0x83, 0x00, 0x00, 0x29);

        // Sub-op 1 carries one status byte, split like an update: 0x6c gives 0x05, so POWER is 1
        // and TYPE is 4.
        Bundle power = report(asixMesh.MESSAGE_DEVICE_POWER_CHANGE, 0x84, 0x00, 0x00, 0x23, 0x6c);
        assertEquals(1, power.getByte(asixMesh.POWER));
        assertEquals(4, power.getByte(asixMesh.TYPE));

        // Colour needs three payload bytes, seven in all; group needs four, eight in all.
        Bundle color = report(asixMesh.MESSAGE_DEVICE_COLOR_CHANGE, 0x83, 0x00, 0x00, 0xbe, 0xa6, 0x4d, 0xf5);
        assertEquals(0x10, color.getByte(asixMesh.DATA0));
        assertEquals(0x20, color.getByte(asixMesh.DATA1));
        assertEquals(0x30, color.getByte(asixMesh.DATA2));

        Bundle group = report(asixMesh.MESSAGE_DEVICE_GROUP_CHANGE, 0x83, 0x00, 0x00, 0x84, 0xa6, 0x4d, 0xf5, 0x9e);
        assertEquals(0x10, group.getByte(asixMesh.GROUP0));
        assertEquals(0x20, group.getByte(asixMesh.GROUP1));
        assertEquals(0x30, group.getByte(asixMesh.GROUP2));
        assertEquals(0x40, group.getByte(asixMesh.GROUP3));

        Bundle battery = report(asixMesh.MESSAGE_DEVICE_BATTERY_CHANGE, 0x83, 0x00, 0x00, 0xe1, 0x9e);
        assertEquals(0x40, battery.getByte(asixMesh.BATTERY));

        // The two payload bytes form the int with the first byte high: 0xa2 and 0xcf give 0xff and
        // 0x80, so MAXID is 0xff80.
        Bundle lastIndex = report(asixMesh.MESSAGE_DEVICE_LAST_INDEX, 0x84, 0x00, 0x00, 0x6c, 0xa2, 0xcf);
        assertEquals(0xff80, lastIndex.getInt(asixMesh.MAXID));

        Bundle light = report(asixMesh.MESSAGE_DEVICE_LIGHT_SENSOR, 0x83, 0x00, 0x00, 0xd6, 0xa6, 0x4d);
        assertEquals(0x10, light.getByte(asixMesh.DATA0));
        assertEquals(0x20, light.getByte(asixMesh.DATA1));

        Bundle temperature = report(asixMesh.MESSAGE_DEVICE_TEMPERATURE_SENSOR, 0x83, 0x00, 0x00, 0xae, 0x4d, 0xa6);
        assertEquals(0x20, temperature.getByte(asixMesh.DATA0));
        assertEquals(0x10, temperature.getByte(asixMesh.DATA1));
    }

    @Test
    public void deviceReportsOfAnotherLengthOrSubOpSendNothing() {
        // Each of these packets misses one length rule above by a byte, in turn for power, colour,
        // group, battery, last index, light and temperature. The 0x52 packet's sub-op 8 has no
        // report, and a three-byte packet has no sub-op at all.
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0x23, 0x6c, 0x6c).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0xbe, 0xa6, 0x4d).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x84, 0x00, 0x00, 0x84, 0xa6, 0x4d, 0xf5, 0x9e, 0x9e).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0xe1, 0x9e, 0x9e).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0x6c, 0xa2).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0xd6, 0xa6).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0xae, 0xa6, 0x4d, 0xf5).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00, 0x52, 0x6c).isEmpty());
        assertTrue(sendPacket(DEVICE, 0x83, 0x00, 0x00).isEmpty());
        // Rejected packets are dropped, not forwarded: a 0xd7 message with data never reaches the
        // mesh peer.
        assertTrue(received(MESH_HANDLER).isEmpty());
    }

    @Test
    public void rawAndTransparentDataCarryTheUntranslatedBytes() {
        // Raw data (lead 0xa1 or 0xa8) skips translation. arg1 is the packet length less one, so 8
        // bytes give 7, and DATA0 onward hold the bytes from index 3.
        Message raw = sendPacket(DEVICE, 0xa1, 0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55).get(0);
        assertEquals(asixMesh.MESSAGE_RAW_DATA, raw.what);
        assertEquals(7, raw.arg1);
        assertEquals(DEVICE, raw.getData().getInt(asixMesh.DEVICEID));
        assertEquals(0x11, raw.getData().getByte(asixMesh.DATA0));
        assertEquals(0x22, raw.getData().getByte(asixMesh.DATA1));
        assertEquals(0x33, raw.getData().getByte(asixMesh.DATA2));
        assertEquals(0x44, raw.getData().getByte(asixMesh.DATA3));
        assertEquals(0x55, raw.getData().getByte(asixMesh.DATA4));

        // Four bytes give arg1 3 and a single DATA0; keys beyond the payload are absent, not zero.
        Message shortRaw = sendPacket(DEVICE, 0xa8, 0x00, 0x00, 0x99).get(0);
        assertEquals(asixMesh.MESSAGE_RAW_DATA, shortRaw.what);
        assertEquals(3, shortRaw.arg1);
        assertEquals((byte) 0x99, shortRaw.getData().getByte(asixMesh.DATA0));
        assertFalse(shortRaw.getData().containsKey(asixMesh.DATA1));

        // Transparent data counts differently: arg1 is only the payload length, so nine bytes less
        // the three header bytes give 6.
        Message transparent = sendPacket(DEVICE, 0xa2, 0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66).get(0);
        assertEquals(asixMesh.MESSAGE_TRANSPARENT_DATA, transparent.what);
        assertEquals(6, transparent.arg1);
        assertEquals(DEVICE, transparent.getData().getInt(asixMesh.DEVICEID));
        assertEquals(0x11, transparent.getData().getByte(asixMesh.DATA0));
        assertEquals(0x44, transparent.getData().getByte(asixMesh.DATA3));
        assertEquals(0x66, transparent.getData().getByte(asixMesh.DATA5));

        Message shortTransparent = sendPacket(DEVICE, 0xa2, 0x00, 0x00, 0x11, 0x22).get(0);
        assertEquals(2, shortTransparent.arg1);
        assertEquals(0x22, shortTransparent.getData().getByte(asixMesh.DATA1));
        assertFalse(shortTransparent.getData().containsKey(asixMesh.DATA2));
    }

    @Test
    public void unparsedMessagesPassUnchangedToTheMeshHandler() {
        Object payload = new Object();
        // Any what other than 0xd7 goes through as is, arg2 and obj included.
        // Message.obtain(Message) keeps the same obj reference in its copy, so assertSame holds.
        send(Message.obtain(asixMesh.mAsixMeshHandler, 0x55, 1, 2, payload));
        // A 0xd7 message without a DATA array, or with an empty one, is not parsed and passes
        // through with its bundle intact.
        Message noData = Message.obtain(asixMesh.mAsixMeshHandler, 0xd7, 3, 4);
        noData.getData().putInt("DEVICEID", DEVICE);
        send(noData);
        Message emptyData = Message.obtain(asixMesh.mAsixMeshHandler, 0xd7, 5, 6);
        emptyData.getData().putByteArray("DATA", new byte[0]);
        send(emptyData);

        List<Message> mesh = received(MESH_HANDLER);
        assertEquals(3, mesh.size());
        assertEquals(0x55, mesh.get(0).what);
        assertEquals(1, mesh.get(0).arg1);
        assertEquals(2, mesh.get(0).arg2);
        assertSame(payload, mesh.get(0).obj);
        assertEquals(0xd7, mesh.get(1).what);
        assertEquals(3, mesh.get(1).arg1);
        assertEquals(DEVICE, mesh.get(1).getData().getInt("DEVICEID"));
        assertEquals(0xd7, mesh.get(2).what);
        assertEquals(6, mesh.get(2).arg2);
        assertEquals(0, mesh.get(2).getData().getByteArray("DATA").length);
        assertTrue(received(STATUS_HANDLER).isEmpty());
    }

    @Test
    public void onlyTheLatestInstalledHandlersReceiveUntilUninstalled() {
        // These are captured before the new handlers are built, because each handler constructor
        // activates a peer that replaces the app's as the latest of its type.
        ManagedPeer appStatus = ManagedPeer.named(STATUS_HANDLER);
        ManagedPeer appMesh = ManagedPeer.named(MESH_HANDLER);
        StatusHandler status = new StatusHandler(Looper.getMainLooper());
        MeshHandler mesh = new MeshHandler(Looper.getMainLooper());
        // Installs through this second instance redirect what the shared static mAsixMeshHandler
        // delivers.
        asixMesh library = new asixMesh();
        library.InstallStatusHandler(status);
        library.InstallMeshHandler(mesh);

        sendPacket(DEVICE, 0x83, 0x00, 0x00, 0x29);
        send(Message.obtain(asixMesh.mAsixMeshHandler, 0x55));

        assertEquals(asixMesh.MESSAGE_DEVICE_KEEPALIVE, ManagedPeer.of(status).received().get(0).what);
        assertEquals(0x55, ManagedPeer.of(mesh).received().get(0).what);
        // The app's peers got nothing, so installing replaces the earlier handler rather than
        // adding one.
        assertTrue(appStatus.received().isEmpty());
        assertTrue(appMesh.received().isEmpty());

        library.UnInstallStatusHandler();
        library.UnInstallMeshHandler();
        sendPacket(DEVICE, 0x83, 0x00, 0x00, 0x29);
        send(Message.obtain(asixMesh.mAsixMeshHandler, 0x55));
        // After uninstalling, the same traffic reaches neither handler, and each peer still holds
        // only its first message.
        assertEquals(1, ManagedPeer.of(status).received().size());
        assertEquals(1, ManagedPeer.of(mesh).received().size());
    }
}
