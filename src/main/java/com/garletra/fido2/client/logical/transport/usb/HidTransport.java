/*
 * Speaks CTAPHID framing over the claimed interface. send() splits a message into an
 * initialisation report and numbered continuation reports, and transact() reads reports until a
 * full answer on the current channel arrives. init() must run first: it sends CTAPHID_INIT on the
 * broadcast channel and keeps the channel id the key assigns, which every later report carries.
 * stop() only sets a flag that ends pending reads and writes with AkException, while close()
 * releases the interface and the connection.
 */
package com.garletra.fido2.client.logical.transport.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.garletra.android.utils.Logger;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.ITransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A FIDO key over USB HID (CTAPHID): 64-byte reports on the interface's interrupt endpoints.
 * init() opens a channel with CTAPHID_INIT; a U2F message (first byte 0) goes as CTAPHID_MSG,
 * a CTAP2 one as CTAPHID_CBOR. Keep-alives are passed on while the key works.
 */
public class HidTransport implements ITransport {
    private static final String TAG = "HidTransport";
    /**
     * Every report is exactly this size; write() and receive() accept no shorter transfer.
     */
    private static final int REPORT_SIZE = 64;
    /**
     * Per-transfer limit: write() fails on it, receive() polls again after it.
     */
    private static final int TIMEOUT_MS = 1000;
    private static final int CTAPHID_MSG = 0x83;
    private static final int CTAPHID_INIT = 0x86;
    private static final int CTAPHID_CBOR = 0x90;
    private static final int CTAPHID_KEEPALIVE = 0xBB;
    private static final int CTAPHID_ERROR = 0xBF;
    /**
     * All-ones channel, used for CTAPHID_INIT.
     */
    private static final byte[] BROADCAST_CHANNEL = {-1, -1, -1, -1};

    private final UsbDeviceConnection connection;
    private final UsbInterface hidInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private byte[] channel = BROADCAST_CHANNEL;
    /**
     * Set by init() and used to pass keep-alives on; may be null.
     */
    private IConnect callback;
    private volatile boolean stopped;

    public HidTransport(UsbDeviceConnection connection, UsbInterface hidInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.hidInterface = hidInterface;
        this.in = in;
        this.out = out;
    }

    @Override
    public void init(Context context, IConnect callback) throws AkException {
        this.callback = callback;
        // The INIT answer must echo this 8-byte nonce in bytes 0-7 and gives the new channel id in
        // bytes 8-11; a short answer or a different echo fails.
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        // Reset so that a repeated init() on a transport that already holds a channel still asks
        // on the broadcast channel.
        channel = BROADCAST_CHANNEL;
        byte[] answer = transact(CTAPHID_INIT, nonce);
        if (answer.length < 12 || !Arrays.equals(nonce, Arrays.copyOf(answer, 8))) {
            throw new AkException((short) 127);
        }
        channel = Arrays.copyOfRange(answer, 8, 12);
    }

    @Override
    public byte[] exec(String description, byte[] data) throws AkException {
        // A U2F APDU begins with CLA 0 and goes as MSG. A CTAP2 body begins with its non-zero
        // command byte and goes as CBOR, as does empty data.
        return transact(data.length > 0 && data[0] == 0 ? CTAPHID_MSG : CTAPHID_CBOR, data);
    }

    private byte[] transact(int command, byte[] data) throws AkException {
        send(command, data);
        while (true) {
            byte[] report = receive();
            // Reports of other channels are skipped, so traffic for another channel does not end
            // this call.
            if (!Arrays.equals(channel, Arrays.copyOf(report, 4))) {
                continue;
            }
            int answerCommand = report[4] & 0xFF;
            if (answerCommand == CTAPHID_KEEPALIVE) {
                if (callback != null) {
                    // report[7] is the first payload byte, the keep-alive status.
                    callback.onKeeplive("keepalive " + report[7]);
                }
                continue;
            }
            if (answerCommand == CTAPHID_ERROR) {
                // the error as a CTAP status, as NFC answers an instruction the key lacks: a
                // U2F-only key's error to getInfo turns the request to U2F
                return new byte[] {report[7]};
            }
            // Example: a 100-byte answer has length 0x0064; the first report yields 57 bytes (64 -
            // 7), and one continuation yields the other 43 (min(43, 59)).
            int length = ((report[5] & 0xFF) << 8) | (report[6] & 0xFF);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(report, 7, Math.min(length, REPORT_SIZE - 7));
            // Each continuation adds up to 59 bytes from offset 5 until the announced length is
            // reached.
            while (answer.size() < length) {
                byte[] continuation = receive();
                answer.write(continuation, 5, Math.min(length - answer.size(), REPORT_SIZE - 5));
            }
            return answer.toByteArray();
        }
    }

    private void send(int command, byte[] data) throws AkException {
        byte[] report = new byte[REPORT_SIZE];
        System.arraycopy(channel, 0, report, 0, 4);
        report[4] = (byte) command;
        // Bytes 5 and 6 hold the length as a big-endian 16-bit value.
        report[5] = (byte) (data.length >> 8);
        report[6] = (byte) data.length;
        int sent = Math.min(data.length, REPORT_SIZE - 7);
        System.arraycopy(data, 0, report, 7, sent);
        write(report);
        // Example: a 150-byte message sends 57 bytes in the first report, then 59 in sequence 0
        // and 34 in sequence 1.
        for (int sequence = 0; sent < data.length; sequence++) {
            report = new byte[REPORT_SIZE];
            System.arraycopy(channel, 0, report, 0, 4);
            report[4] = (byte) sequence;
            int length = Math.min(data.length - sent, REPORT_SIZE - 5);
            System.arraycopy(data, sent, report, 5, length);
            write(report);
            sent += length;
        }
    }

    private void write(byte[] report) throws AkException {
        // Fails after stop() or when bulkTransfer moves fewer than 64 bytes, including its
        // negative result on failure.
        if (stopped || connection.bulkTransfer(out, report, REPORT_SIZE, TIMEOUT_MS) != REPORT_SIZE) {
            Logger.e(TAG, "cannot write to the key");
            throw new AkException((short) 11);
        }
    }

    /** The next report; the key may take its time, so a timeout only means waiting on. */
    private byte[] receive() throws AkException {
        byte[] report = new byte[REPORT_SIZE];
        // A timeout gives a length other than 64, so the loop polls every TIMEOUT_MS until a
        // report arrives; only stop() ends it, with AkException.
        while (!stopped) {
            int length = connection.bulkTransfer(in, report, REPORT_SIZE, TIMEOUT_MS);
            if (length == REPORT_SIZE) {
                return report;
            }
        }
        throw new AkException((short) 11);
    }

    /**
     * The transport cannot be used after this.
     */
    public void close() throws IOException {
        connection.releaseInterface(hidInterface);
        connection.close();
    }

    @Override
    public void stop() throws AkException {
        // A blocked bulkTransfer is not interrupted; the flag is seen once it returns, within
        // TIMEOUT_MS.
        stopped = true;
    }
}
