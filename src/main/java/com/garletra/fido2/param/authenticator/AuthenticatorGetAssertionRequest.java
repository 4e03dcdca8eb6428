/*
 * Converts a get-assertion request between its public fields and a CBOR map whose keys are the
 * small unsigned integers 0x01 to 0x07, using the co.nstant.in.cbor library. decode walks the
 * top-level map and stores each known key in its field, handing each allow-list entry to
 * PublicKeyCredentialDescriptor.decode. encode builds the reverse map, always writing rpId and
 * clientDataHash and writing the other keys only when their fields hold data. The nested
 * GetAssertionOption keeps the two flags as nullable Booleans, so a flag that was not sent can be
 * told apart from one that is false.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * decode only assigns a field when it meets that field's key, so on a reused instance any key
 * missing from the new input keeps the value from an earlier decode or from the caller.
 */
public class AuthenticatorGetAssertionRequest extends Request {
    public String rpId;
    public byte[] clientDataHash;
    public List<PublicKeyCredentialDescriptor> allowList;
    public Map<String, Object> extensions;
    public GetAssertionOption options;
    public byte[] pinAuth;
    /**
     * A primitive int, so when key 0x07 is absent it stays 0; encode writes it only alongside
     * pinAuth.
     */
    public int pinProtocol;

    /**
     * Fields are set only when the buffer decodes to exactly one item that is a Map; anything else
     * returns without error and changes nothing. Entries whose key is not an UnsignedInteger, and unknown
     * indexes, are skipped. A repeated index overwrites the earlier value, and a value of an
     * unexpected type throws ClassCastException.
     */
    @Override
    public void decode(byte[] buf) throws CborException {
        // Returns every top-level item in the buffer and throws CborException if the bytes are not
        // well-formed CBOR.
        List<DataItem> list =  CborDecoder.decode(buf);
        if(list.size() == 1 && list.get(0) instanceof co.nstant.in.cbor.model.Map){
            co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map)list.get(0);

            for(DataItem e: map.getKeys()){
                if(e instanceof UnsignedInteger){
                    // BigInteger.intValue keeps only the low 32 bits, so a very large key can land
                    // on a small index, for example 2^32 + 1 becomes 1.
                    int index = ((UnsignedInteger) e).getValue().intValue();

                    if(index == 0x01){
                        rpId = ((UnicodeString) map.get(e)).getString();
                    }

                    if(index == 0x02){
                        clientDataHash = ((ByteString) map.get(e)).getBytes();
                    }

                    // A repeated 0x03 starts a fresh list. Array items that are not co.nstant.in.cbor.model.Map are dropped,
                    // so an array of only such items gives an empty list, not null.
                    if(index == 0x03){
                        // The empty list is assigned before the cast on the next line, so if the
                        // value is not an Array the ClassCastException leaves allowList empty
                        // rather than at its old value.
                        allowList = new ArrayList<>();
                        Array icborMajorTypeArray = (Array)map.get(e);
                        for(DataItem ee: icborMajorTypeArray.getDataItems()){
                            if(ee instanceof co.nstant.in.cbor.model.Map){
                                PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor();
                                // An exception from the descriptor's own decode escapes this
                                // method, and fields assigned earlier in the loop stay set.
                                descriptor.decode((co.nstant.in.cbor.model.Map)ee);
                                allowList.add(descriptor);
                            }
                        }
                    }

                    if(index == 0x04){
                        // Assigned before the cast below, so a value under 0x04 that is not a map
                        // throws with extensions already reset to an empty map.
                        extensions = new HashMap<>();

                        co.nstant.in.cbor.model.Map m = (co.nstant.in.cbor.model.Map)map.get(e);

                        for(DataItem entry: m.getKeys()){
                            // Entries with non-text keys are skipped.
                            if(entry instanceof UnicodeString){
                                String key = ((UnicodeString) entry).getString();
                                DataItem value = m.get(entry);

                                // Values of any other item type, such as arrays or nested maps,
                                // are dropped without error.
                                if(value instanceof ByteString){
                                    byte[] in = ((ByteString) value).getBytes();
                                    extensions.put(key, in);
                                }else if(value instanceof UnsignedInteger){
                                    // Values above Integer.MAX_VALUE wrap when narrowed, for
                                    // example 2^31 becomes -2147483648.
                                    Integer d = ((UnsignedInteger) value).getValue().intValue();
                                    extensions.put(key, d);
                                }else if(value instanceof UnicodeString){
                                    String val = ((UnicodeString) value).getString();
                                    extensions.put(key, val);
                                }else if(value instanceof SimpleValue){
                                    // Only the exact SimpleValue.TRUE instance counts as true; any other SimpleValue
                                    // gives false.
                                    boolean val = (value == SimpleValue.TRUE);
                                    extensions.put(key, val);
                                }
                            }
                        }
                    }

                    // Flags absent from the input stay null. A flag present with any value other
                    // than SimpleValue.TRUE becomes false, and keys other than "up" and "uv" are ignored.
                    if(index == 0x05){
                        // A new object each time, so both flags start as null and only the flags
                        // seen in this input get set.
                        options = new GetAssertionOption();

                        // The cast comes after options is replaced, so a non-map value throws with
                        // options already reset to two null flags.
                        co.nstant.in.cbor.model.Map m = (co.nstant.in.cbor.model.Map)map.get(e);

                        for(DataItem entry: m.getKeys()){
                            if(entry instanceof UnicodeString){
                                String key = ((UnicodeString) entry).getString();
                                DataItem value = m.get(entry);

                                if("up".equals(key)){
                                    options.up = (value == SimpleValue.TRUE);
                                }else if("uv".equals(key)){
                                    options.uv = (value == SimpleValue.TRUE);
                                }
                            }
                        }
                    }

                    if(index == 0x06){
                        pinAuth = ((ByteString) map.get(e)).getBytes();
                    }

                    if(index == 0x07){
                        // Narrowed with intValue, so values above Integer.MAX_VALUE wrap to
                        // negative numbers.
                        pinProtocol = ((UnsignedInteger)map.get(e)).getValue().intValue();
                    }
                }
            }
        }
    }

    /**
     * Fills the map in ascending key order and serialises it into a byte array. rpId and
     * clientDataHash are put in every time with no null check, so they need to be set before
     * calling.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        co.nstant.in.cbor.model.Map m = new co.nstant.in.cbor.model.Map();

        UnicodeString icborMajorTypeTextString = new UnicodeString(rpId);
        m.put(new UnsignedInteger(0x01L), icborMajorTypeTextString);

        ByteString icborMajorTypeByteString = new ByteString(clientDataHash);
        m.put(new UnsignedInteger(0x02L), icborMajorTypeByteString);

        // A null or empty list leaves out key 0x03 altogether, so decoding the output leaves
        // allowList unchanged rather than empty.
        if(allowList != null && allowList.size() > 0){
            Array array = new Array();
            for(PublicKeyCredentialDescriptor desc: allowList){
                array.add(desc.encode());
            }
            m.put(new UnsignedInteger(0x03L), array);
        }

        // If every entry is skipped below, an empty map is still written under 0x04.
        if(extensions != null && extensions.size() > 0){
            co.nstant.in.cbor.model.Map extensionMap = new co.nstant.in.cbor.model.Map();
            for(Map.Entry<String, Object> entry: extensions.entrySet()){
                UnicodeString extensionKey = new UnicodeString(entry.getKey());
                DataItem value = null;

                Object obj = entry.getValue();
                if(obj instanceof byte[]){
                    value = new ByteString((byte[])obj);
                }else if(obj instanceof Integer){
                    // Only an Integer matches this branch, so a Long or other Number falls through
                    // to the skip branch.
                    value = new UnsignedInteger((int)obj);
                }else if(obj instanceof String){
                    value = new UnicodeString((String)obj);
                }else if(obj instanceof Boolean){
                    boolean a = (boolean) obj;
                    value = (a ? SimpleValue.TRUE : SimpleValue.FALSE);
                }else{
                    // Values of any type other than byte[], Integer, String or Boolean are left
                    // out without error.
                    continue;
                }

                extensionMap.put(extensionKey, value);
            }
            m.put(new UnsignedInteger(0x04L), extensionMap);
        }

        // Unlike the make-credential request, a non-null options object writes key 0x05 even when
        // both flags are null, which gives an empty map.
        if(options != null){
            co.nstant.in.cbor.model.Map optionMap = new co.nstant.in.cbor.model.Map();

            if(options.up != null){
                UnicodeString optionKey = new UnicodeString("up");
                SimpleValue optionValue = (options.up ? SimpleValue.TRUE : SimpleValue.FALSE);
                optionMap.put(optionKey, optionValue);
            }

            if(options.uv != null){
                UnicodeString optionKey = new UnicodeString("uv");
                SimpleValue optionValue = (options.uv ? SimpleValue.TRUE : SimpleValue.FALSE);
                optionMap.put(optionKey, optionValue);
            }

            m.put(new UnsignedInteger(0x05L), optionMap);
        }

        // pinProtocol is written only when pinAuth is non-null, so a protocol set without pinAuth
        // does not appear in the output.
        if(pinAuth != null){
            ByteString pinAuthItem = new ByteString(pinAuth);
            m.put(new UnsignedInteger(0x06L), pinAuthItem);

            UnsignedInteger pinProtocolItem = new UnsignedInteger(pinProtocol);
            m.put(new UnsignedInteger(0x07L), pinProtocolItem);
        }

        // The encoder writes into baos, and toByteArray returns the bytes it has collected.
        co.nstant.in.cbor.CborEncoder cbor = new co.nstant.in.cbor.CborEncoder(baos);
        cbor.encode(m);

        return baos.toByteArray();
    }

    /**
     * A null flag is left out by encode, and decode sets a flag only when its key is present.
     */
    public static class GetAssertionOption{
        public Boolean up;
        public Boolean uv;
    }
}
