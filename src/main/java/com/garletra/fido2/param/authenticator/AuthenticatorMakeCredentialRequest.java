/*
 * Converts a make-credential request between its public fields and a CBOR map keyed by the
 * unsigned integers 0x01 to 0x09. decode sends each known key to its field and hands the rp, user,
 * credential-parameter and exclude-list maps to the decode methods of their model classes. encode
 * builds the map back, calling each model's encode. clientDataHash, rp and user are written
 * unconditionally, while the other keys appear only when their fields hold data.
 * MakeCredentialOption keeps rk and uv as nullable Booleans, so a flag that was not sent can be
 * told apart from false.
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
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * decode assigns only the fields whose keys it meets, so a reused instance keeps earlier values
 * for every key that is missing from new input.
 */
public class AuthenticatorMakeCredentialRequest extends Request {
    public byte[] clientDataHash;
    public PublicKeyCredentialRpEntity rp;
    public PublicKeyCredentialUserEntity user;
    public List<PublicKeyCredentialParameters> pubKeyCredParams;
    public List<PublicKeyCredentialDescriptor> excludeList;
    public Map<String, Object> extensions;
    public MakeCredentialOption options;
    public byte[] pinAuth;
    /**
     * A primitive int that stays 0 when key 0x09 is absent; encode writes it only alongside
     * pinAuth.
     */
    public int pinProtocol;

    /**
     * Fields are set only when the buffer decodes to exactly one item that is a Map; otherwise
     * nothing changes. Non-UnsignedInteger keys and unknown indexes are skipped, a repeated index overwrites,
     * and a value of the wrong type throws ClassCastException.
     */
    @Override
    public void decode(byte[] buf) throws CborException {
        // Throws CborException on malformed bytes, before any field is touched.
        List<DataItem> list = CborDecoder.decode(buf);
        if(list.size() == 1 && list.get(0) instanceof co.nstant.in.cbor.model.Map){
            co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map)list.get(0);

            for(DataItem e: map.getKeys()){
                if (e instanceof UnsignedInteger) {
                    // BigInteger.intValue keeps only the low 32 bits, so a huge key such as 2^32 +
                    // 2 is treated as index 2.
                    int index = ((UnsignedInteger) e).getValue().intValue();

                    if (index == 0x01) {
                        clientDataHash = ((ByteString) map.get(e)).getBytes();
                    }

                    if (index == 0x02) {
                        // The cast runs before rp is replaced, so a non-map value throws and
                        // leaves the previous rp in place, unlike the list keys below.
                        co.nstant.in.cbor.model.Map m = (co.nstant.in.cbor.model.Map)map.get(e);

                        rp = new PublicKeyCredentialRpEntity();
                        rp.decode(m);
                    }

                    if (index == 0x03) {
                        // Same order as for rp: a wrong-typed value throws before user is
                        // replaced.
                        co.nstant.in.cbor.model.Map m = (co.nstant.in.cbor.model.Map)map.get(e);

                        user = new PublicKeyCredentialUserEntity();
                        user.decode(m);
                    }

                    // A repeated 0x04 replaces the list. Items that are not co.nstant.in.cbor.model.Map are skipped, so an
                    // array of only such items yields an empty list rather than null.
                    if (index == 0x04) {
                        // The empty list is assigned before the cast on the next line, so a
                        // non-array value throws with pubKeyCredParams already emptied.
                        pubKeyCredParams = new ArrayList<>();
                        Array icborMajorTypeArray = (Array)map.get(e);
                        for(DataItem ee: icborMajorTypeArray.getDataItems()){
                            if(ee instanceof co.nstant.in.cbor.model.Map){
                                PublicKeyCredentialParameters param = new PublicKeyCredentialParameters();
                                // Exceptions from the parameter's own decode escape this method,
                                // and fields set earlier in the loop are kept.
                                param.decode((co.nstant.in.cbor.model.Map)ee);
                                pubKeyCredParams.add(param);
                            }
                        }
                    }

                    // The same rules as 0x04 apply: a fresh list each time, and non-co.nstant.in.cbor.model.Map items
                    // dropped.
                    if (index == 0x05) {
                        excludeList = new ArrayList<>();
                        Array icborMajorTypeArray = (Array)map.get(e);
                        for(DataItem ee: icborMajorTypeArray.getDataItems()){
                            if(ee instanceof co.nstant.in.cbor.model.Map){
                                PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor();
                                descriptor.decode((co.nstant.in.cbor.model.Map)ee);
                                excludeList.add(descriptor);
                            }
                        }
                    }

                    // Only text keys with byte-string, UnsignedInteger, text or SimpleValue values are kept; other entries
                    // are silently dropped.
                    if(index == 0x06){
                        // Assigned before the cast below, so a non-map value under 0x06 throws
                        // with extensions already reset to an empty map.
                        extensions = new HashMap<>();

                        co.nstant.in.cbor.model.Map m = (co.nstant.in.cbor.model.Map)map.get(e);

                        for(DataItem entry: m.getKeys()){
                            if(entry instanceof UnicodeString){
                                String key = ((UnicodeString) entry).getString();
                                DataItem value = m.get(entry);

                                if(value instanceof ByteString){
                                    byte[] in = ((ByteString) value).getBytes();
                                    extensions.put(key, in);
                                }else if(value instanceof UnsignedInteger){
                                    // Values above Integer.MAX_VALUE wrap to negative numbers when
                                    // narrowed.
                                    Integer d = ((UnsignedInteger) value).getValue().intValue();
                                    extensions.put(key, d);
                                }else if(value instanceof UnicodeString){
                                    String val = ((UnicodeString) value).getString();
                                    extensions.put(key, val);
                                }else if(value instanceof SimpleValue){
                                    // Only the exact SimpleValue.TRUE instance becomes true; every
                                    // other SimpleValue becomes false.
                                    boolean val = (value == SimpleValue.TRUE);
                                    extensions.put(key, val);
                                }
                            }
                        }
                    }

                    // Flags missing from the input stay null. A present flag is true only for the
                    // exact SimpleValue.TRUE instance, and keys other than "rk" and "uv" are ignored.
                    if(index == 0x07){
                        // A new object each time, so both flags start null, and the cast after it
                        // means a non-map value throws with options already reset.
                        options = new MakeCredentialOption();

                        co.nstant.in.cbor.model.Map m = (co.nstant.in.cbor.model.Map)map.get(e);

                        for(DataItem entry: m.getKeys()){
                            if(entry instanceof UnicodeString){
                                String key = ((UnicodeString) entry).getString();
                                DataItem value = m.get(entry);

                                if("rk".equals(key)){
                                    options.rk = (value == SimpleValue.TRUE);
                                }else if("uv".equals(key)){
                                    options.uv = (value == SimpleValue.TRUE);
                                }
                            }
                        }
                    }

                    if (index == 0x08) {
                        pinAuth = ((ByteString) map.get(e)).getBytes();
                    }

                    if (index == 0x09) {
                        // Narrowed with intValue, so large values wrap.
                        pinProtocol = ((UnsignedInteger)map.get(e)).getValue().intValue();
                    }
                }
            }
        }
    }

    /**
     * Fills the map in ascending key order and serialises it. rp.encode and user.encode are called
     * with no null check, so a null rp or user throws NullPointerException.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        co.nstant.in.cbor.model.Map m = new co.nstant.in.cbor.model.Map();

        ByteString clientDataHashItem = new ByteString(clientDataHash);
        m.put(new UnsignedInteger(0x01L), clientDataHashItem);

        DataItem rpItem = rp.encode();
        m.put(new UnsignedInteger(0x02L), rpItem);

        DataItem userItem = user.encode();
        m.put(new UnsignedInteger(0x03L), userItem);

        // A null or empty list leaves out key 0x04, and the same holds for excludeList and key
        // 0x05 below.
        if(pubKeyCredParams != null && pubKeyCredParams.size() > 0){
            Array array = new Array();
            for(PublicKeyCredentialParameters pubKeyCredParam: pubKeyCredParams){
                array.add(pubKeyCredParam.encode());
            }
            m.put(new UnsignedInteger(0x04L), array);
        }

        if(excludeList != null && excludeList.size() > 0){
            Array array = new Array();
            for(PublicKeyCredentialDescriptor desc: excludeList){
                array.add(desc.encode());
            }
            m.put(new UnsignedInteger(0x05L), array);
        }

        // If every entry is skipped below, an empty map is still written under 0x06.
        if(extensions != null && extensions.size() > 0){
            co.nstant.in.cbor.model.Map extensionMap = new co.nstant.in.cbor.model.Map();
            for(Map.Entry<String, Object> entry: extensions.entrySet()){
                UnicodeString extensionKey = new UnicodeString(entry.getKey());
                DataItem value = null;

                Object obj = entry.getValue();
                if(obj instanceof byte[]){
                    value = new ByteString((byte[])obj);
                }else if(obj instanceof Integer){
                    value = new UnsignedInteger((int)obj);
                }else if(obj instanceof String){
                    value = new UnicodeString((String)obj);
                }else if(obj instanceof Boolean){
                    boolean a = (boolean) obj;
                    value = (a ? SimpleValue.TRUE : SimpleValue.FALSE);
                }else{
                    // Values of any type other than byte[], Integer, String or Boolean are left
                    // out; an Integer is required, so a Long is skipped too.
                    continue;
                }

                extensionMap.put(extensionKey, value);
            }
            m.put(new UnsignedInteger(0x06L), extensionMap);
        }

        // Key 0x07 is written only if at least one flag is set, so an options object with both
        // flags null adds nothing.
        if(options != null && (options.rk != null || options.uv != null)){
            co.nstant.in.cbor.model.Map optionMap = new co.nstant.in.cbor.model.Map();

            if(options.rk != null){
                UnicodeString optionKey = new UnicodeString("rk");
                SimpleValue optionValue = (options.rk ? SimpleValue.TRUE : SimpleValue.FALSE);
                optionMap.put(optionKey, optionValue);
            }

            if(options.uv != null){
                UnicodeString optionKey = new UnicodeString("uv");
                SimpleValue optionValue = (options.uv ? SimpleValue.TRUE : SimpleValue.FALSE);
                optionMap.put(optionKey, optionValue);
            }

            m.put(new UnsignedInteger(0x07L), optionMap);
        }

        // pinProtocol goes into the map only together with pinAuth, so setting it alone has no
        // effect on the output.
        if(pinAuth != null){
            ByteString pinAuthItem = new ByteString(pinAuth);
            m.put(new UnsignedInteger(0x08L), pinAuthItem);

            UnsignedInteger pinProtocolItem = new UnsignedInteger(pinProtocol);
            m.put(new UnsignedInteger(0x09L), pinProtocolItem);
        }

        co.nstant.in.cbor.CborEncoder cbor = new co.nstant.in.cbor.CborEncoder(baos);
        cbor.encode(m);

        return baos.toByteArray();
    }

    /**
     * A null flag is left out by encode, and decode sets a flag only when its key appears in the
     * input.
     */
    public static class MakeCredentialOption{
        public Boolean rk;
        public Boolean uv;
    }
}
