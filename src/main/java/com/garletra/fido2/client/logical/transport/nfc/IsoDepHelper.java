/*
 * Exchanges APDUs with an NFC card over IsoDep. execU2F sends a caller-built APDU unchanged, and
 * execFIDO wraps a payload into one or more class 0x80/0x90, instruction 0x10 APDUs. Each response
 * loop drops per-reply status words, concatenates the bodies, and keeps sending
 * GET_RESPONSE_COMMAND while the status high byte is 0x61 or 0x91. Status words are read
 * big-endian from the last two reply bytes.
 */
package com.garletra.fido2.client.logical.transport.nfc;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

//support two format request   U2F and Fido2
public class IsoDepHelper {
    private static final String TAG = "IsoDepHelper";
    //if the length of the request byte array > REQUEST_MAX_LENGTH,
    //the request will be handled as split APDUs.
    private static final int REQUEST_MAX_LENGTH = 255;

    /**
     * Connected in the constructor and shared by every exchange; nothing in this class closes it.
     */
    private final IsoDep tag;

    private static  final byte[] SELECT_COMMAND = new byte[]{
            (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)0x08,  //header
            (byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x06, (byte)0x47, (byte)0x2F, (byte)0x00, (byte)0x01   //body  Select aid  A0 00 00 06 47 2F 00 01
    };

    /**
     * Four-byte header with no Lc or Le, sent again after any reply that signals more data.
     */
    private static final byte[] GET_RESPONSE_COMMAND = new byte[]{(byte)0x00, (byte)0xC0, (byte)0x00, (byte)0x00};

    public IsoDepHelper(IsoDep tag) throws IOException {
        this.tag = tag;
        // The 5000 ms timeout is set before connect and applies to each transceive.
        tag.setTimeout(5000);
        tag.connect();
        //select interface when connect nfc. if u2f card not support select,go on
        try{
            // Goes through send, so a non-9000 status or a reply under two bytes is only logged,
            // while an IOException still escapes the constructor.
            send(SELECT_COMMAND);
        } catch (APDUError apduError) {
            Logger.e(TAG, "select failed,go on");
        }
    }

    /**
     * Appends only the first bLen bytes of b, which is how callers drop the trailing status word.
     */
    private static byte[] concat(byte[] a, byte[] b, int bLen) {
        byte[] ret = new byte[a.length + bLen];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, bLen);
        return ret;
    }

    /**
     * sendRaw puts the final status word last, so it is checked and removed here; replies AB 90 00
     * yield {AB}.
     */
    private byte[] send(byte[] data) throws APDUError, IOException {
        byte[] resp = sendRaw(data);
        //check protocol status
        if (resp == null || resp.length < 2){
            throw new APDUError(APDUError.ERR_INSTRUCTION);
        }
        int sw = (resp[resp.length - 2] & 255) << 8 | resp[resp.length - 1] & 255;
        if (sw != 0x9000){
            throw new APDUError(sw);
        }
        return Arrays.copyOf(resp, resp.length - 2);
    }


    /**
     * Does not check status itself. Example: replies {01 02 61 05} then {03 90 00} loop once on
     * 0x61, collect 01 02 03, and return {01 02 03 90 00}, with only the final status word
     * appended.
     */
    private byte[] sendRaw(byte[] data) throws IOException {
        byte[] resp = new byte[0];
        do {
            //exec
            byte[] raw = tag.transceive(data);
            Log.d(TAG, "REQ:" + UtilByte.byte2hex(data));
            Log.d(TAG, "RESP:" + UtilByte.byte2hex(raw));
            //check protocol status
            int sw = (raw[raw.length - 2] & 255) << 8 | raw[raw.length - 1] & 255;
            //append data
            resp = concat(resp, raw, raw.length - 2);
            data = GET_RESPONSE_COMMAND;
            //check if there are more data
            int s = sw & 0xFF00;
            if (s != 0x9100 && s != 0x6100){
                resp = concat(resp, UtilByte.short2ArrayBigEndian((short) sw), 2);
                break;
            }
        }while(true);
        return resp;
    }

    /**
     * Sends the APDUs from splitRequest in order. Chunks before the last get one transceive, their
     * bodies are discarded, and a status whose high byte is not 0x90 stops the loop early. Only
     * the last chunk's replies are gathered, with GET_RESPONSE_COMMAND follow-ups. The result has
     * no status word, and a final status other than 0x9000 throws.
     */
    private byte[] sendWrap(byte[] data) throws APDUError, IOException {
        //split request
        List<byte[]> requestList = splitRequest(data);
        byte[] resp = new byte[0];
        int sw = 0x9100;
        for(int i = 0;i < requestList.size();i++){
            Logger.d(TAG, "send list last one");

            byte[] req = requestList.get(i);
            //if last one,get the responseList,other send not need
            if(i == requestList.size() - 1){
                do {
                    //exec
                    byte[] raw = tag.transceive(req);
                    Log.d(TAG, "REQ:" + UtilByte.byte2hex(req));
                    Log.d(TAG, "RESP:" + UtilByte.byte2hex(raw));

                    //check protocol status
                    sw = (raw[raw.length - 2] & 255) << 8 | raw[raw.length - 1] & 255;
                    //append data
                    resp = concat(resp, raw, raw.length - 2);
                    req = GET_RESPONSE_COMMAND;
                    //check if there are more data
                    int s = sw & 0xFF00;
                    //check protocol status
                    if (s != 0x9100 && s!= 0x6100){
                        break;
                    }
                }while (true);
            }else{
                Logger.d(TAG, "send list index:"+i);
                byte[] raw = tag.transceive(req);
                Log.d(TAG, "REQ:" + UtilByte.byte2hex(req));
                Log.d(TAG, "RESP:" + UtilByte.byte2hex(raw));
                //check protocol status
                sw = (raw[raw.length - 2] & 255) << 8 | raw[raw.length - 1] & 255;
                int s = sw & 0xFF00;
                //check protocol status
                if (s != 0x9000){
                    break;
                }
            }
        }
        //check protocol status
        if (sw != 0x9000){
            throw new APDUError(sw);
        }
        return resp;
    }

    /**
     * Builds one extended APDU, class 0x80, instruction 0x10. A non-empty payload gets a
     * three-byte Lc and Le 00 00, while an empty one gets no Lc and Le 00 00 00. A 300-byte
     * payload gives Lc 00 01 2C and 4+3+300+2 = 309 bytes. Replies are gathered as in sendRaw.
     */
    private byte[] sendWrapExtended(byte[] data) throws APDUError, IOException {
        // A null payload is handled as empty.
        if(data == null){
            data = new byte[0];
        }
        int totalLen = data.length;
        byte[] lengthBytes;
        if(totalLen == 0){
            lengthBytes = new byte[0];
        }else{
            lengthBytes = new byte[]{0, (byte) (totalLen >> 8), (byte) totalLen};
        }
        byte[] le;
        if(totalLen == 0){
            le = new byte[]{0, 0, 0};
        }else{
            le = new byte[]{0, 0};
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate( 4 + lengthBytes.length + totalLen + le.length);
        //CLA
        byteBuffer.put((byte) 0x80);
        //INS
        byteBuffer.put((byte) 0x10);
        //P1
        byteBuffer.put((byte) 0x00);
        //P2
        byteBuffer.put((byte) 0x00);
        //lc
        byteBuffer.put(lengthBytes);
        //data
        byteBuffer.put(data);
        //LE
        byteBuffer.put(le);
        //GET
        byte[] handlerData = byteBuffer.array();

        byte[] resp = new byte[0];
        int sw;
        do {
            byte[] raw = tag.transceive(handlerData);
            Log.d(TAG, "REQ:" + UtilByte.byte2hex(handlerData));
            Log.d(TAG, "RESP:" + UtilByte.byte2hex(raw));
            //check protocol status
            sw = (raw[raw.length - 2] & 255) << 8 | raw[raw.length - 1] & 255;
            //append data,except status word
            resp = concat(resp, raw, raw.length - 2);
            handlerData = GET_RESPONSE_COMMAND;
            //check if there are more data
            int s = sw & 0xFF00;
            if (s != 0x9100 && s != 0x6100){
                break;
            }
        }
        while(true);
        //check protocol status
        if (sw != 0x9000){
            throw new APDUError(sw);
        }
        return resp;
    }

    /**
     * Every APDU has one-byte Lc and Le 0xFF. Data up to 255 bytes gives one class-0x80 APDU,
     * while longer data is cut into 255-byte chunks, all but the last using class 0x90. For
     * example, 600 bytes give ceil(600/255) = 3 chunks of 255, 255 and 90 bytes.
     */
    private static List<byte[]> splitRequest(byte[] data) {
        Logger.d(TAG, "splitRequest start");

        List<byte[]> resultList = new ArrayList<>();

        //split request
        if (data.length > REQUEST_MAX_LENGTH) {
            //split data
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            int bodyListLength = (data.length + REQUEST_MAX_LENGTH - 1) / REQUEST_MAX_LENGTH;
            for (int j = 0; j < bodyListLength; j++) {
                int bodyLength = byteBuffer.remaining() > REQUEST_MAX_LENGTH ? REQUEST_MAX_LENGTH : byteBuffer.remaining();
                int totalLength = 5 + bodyLength + 1;
                byte[] body = new byte[totalLength];
                //CLA
                if (j == bodyListLength - 1) {
                    body[0] = (byte) 0x80;
                } else {
                    body[0] = (byte) 0x90;
                }
                //INS
                body[1] = (byte) 0x10;
                //P1
                body[2] = (byte) 0x00;
                //P2
                body[3] = (byte) 0x00;
                //lc
                body[4] = (byte) bodyLength;
                //data
                byteBuffer.get(body, 5, bodyLength);
                //LE
                body[totalLength - 1] = (byte) 0xFF;
                resultList.add(body);
            }
        } else {
            int totalLength = 5 + data.length + 1;
            byte[] total = new byte[totalLength];
            //CLA
            total[0] = (byte) 0x80;
            //INS
            total[1] = (byte) 0x10;
            //P1
            total[2] = (byte) 0x00;
            //P2
            total[3] = (byte) 0x00;
            //lc
            total[4] = (byte) data.length;
            //data
            System.arraycopy(data, 0, total, 5, data.length);
            //LE
            total[totalLength - 1] = (byte) 0xFF;

            resultList.add(total);
        }

        Iterator<byte[]> iterator = resultList.iterator();
        while(iterator.hasNext()){
            byte[] resu = iterator.next();
            Logger.d(TAG, "splitRequest result:"+UtilByte.byte2hex(resu));
        }

        return resultList;
    }

    /**
     * The returned bytes exclude the status word, since sendWrap strips it.
     */
    public byte[] execFIDO(byte[] data) throws APDUError, IOException {
        Log.d(TAG, "exec FIDO request:"+UtilByte.byte2hex(data));
        byte[] res = sendWrap(data);
        Log.d(TAG, "exec FIDO response:"+UtilByte.byte2hex(res));
        return res;
    }

    /**
     * The status is not checked here, and the result ends with the card's final status word, which
     * the caller must inspect.
     */
    public byte[] execU2F(byte[] data) throws IOException {
        Log.d(TAG, "exec u2f request:"+UtilByte.byte2hex(data));
        byte[] res = sendRaw(data);
        Log.d(TAG, "exec u2f response:"+UtilByte.byte2hex(res));
        return res;
    }
}
