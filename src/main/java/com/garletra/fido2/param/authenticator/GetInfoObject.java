/*
 * Maps the getInfo answer to nullable fields and back. decode() leaves a field null when its key
 * is missing or holds another type, and encode() omits null fields except versions and aaguid. The
 * two texts() overloads convert between CBOR text arrays and lists. flag() and putFlag() do the
 * same for option booleans, keeping "not stated" as null apart from false.
 */
package com.garletra.fido2.param.authenticator;

import java.util.ArrayList;
import java.util.List;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * The body of a CTAP2 getInfo answer: 0x01 versions, 0x02 extensions, 0x03 aaguid, 0x04
 * options, 0x05 maxMsgSize, 0x06 pinProtocols.
 */
public class GetInfoObject {
    public List<String> versions;
    public List<String> extensions;
    public byte[] aaguid;
    /**
     * Null when key 4 is missing or not a map.
     */
    public Option option;
    /**
     * An Integer, so that absence is null rather than 0.
     */
    public Integer maxMsgSize;
    public List<Integer> pinProtocols;

    /** Options the authenticator states; null when it does not say. */
    public static class Option {
        public Boolean plat;
        public Boolean rk;
        public Boolean clientPin;
        public Boolean up;
        public Boolean uv;
    }

    public static GetInfoObject decode(byte[] data) throws CborException {
        Map map = Cbor.decodeMap(data);
        GetInfoObject info = new GetInfoObject();
        info.versions = texts(map.get(new UnsignedInteger(1)));
        info.extensions = texts(map.get(new UnsignedInteger(2)));
        DataItem aaguid = map.get(new UnsignedInteger(3));
        // encode() always writes key 3 from this field, absent or not.
        info.aaguid = aaguid instanceof ByteString ? ((ByteString) aaguid).getBytes() : null;
        DataItem options = map.get(new UnsignedInteger(4));
        if (options instanceof Map) {
            Map optionMap = (Map) options;
            info.option = new Option();
            info.option.plat = flag(optionMap, "plat");
            info.option.rk = flag(optionMap, "rk");
            info.option.clientPin = flag(optionMap, "clientPin");
            info.option.up = flag(optionMap, "up");
            info.option.uv = flag(optionMap, "uv");
        }
        DataItem maxMsgSize = map.get(new UnsignedInteger(5));
        info.maxMsgSize = maxMsgSize instanceof UnsignedInteger ? ((UnsignedInteger) maxMsgSize).getValue().intValue() : null;
        DataItem protocols = map.get(new UnsignedInteger(6));
        if (protocols instanceof Array) {
            info.pinProtocols = new ArrayList<>();
            for (DataItem protocol : ((Array) protocols).getDataItems()) {
                // Each entry must be an unsigned integer; anything else throws ClassCastException.
                info.pinProtocols.add(((UnsignedInteger) protocol).getValue().intValue());
            }
        }
        return info;
    }

    public byte[] encode() throws CborException {
        Map map = new Map();
        // versions must be set: texts(List) iterates it directly.
        map.put(new UnsignedInteger(1), texts(versions));
        if (extensions != null) {
            map.put(new UnsignedInteger(2), texts(extensions));
        }
        map.put(new UnsignedInteger(3), new ByteString(aaguid));
        if (option != null) {
            Map optionMap = new Map();
            putFlag(optionMap, "plat", option.plat);
            putFlag(optionMap, "rk", option.rk);
            putFlag(optionMap, "clientPin", option.clientPin);
            putFlag(optionMap, "up", option.up);
            putFlag(optionMap, "uv", option.uv);
            map.put(new UnsignedInteger(4), optionMap);
        }
        if (maxMsgSize != null) {
            map.put(new UnsignedInteger(5), new UnsignedInteger(maxMsgSize));
        }
        if (pinProtocols != null) {
            Array array = new Array();
            for (Integer protocol : pinProtocols) {
                array.add(new UnsignedInteger(protocol));
            }
            map.put(new UnsignedInteger(6), array);
        }
        return Cbor.encode(map);
    }

    /**
     * A non-array gives null; a non-text element throws ClassCastException.
     */
    private static List<String> texts(DataItem item) {
        if (!(item instanceof Array)) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        for (DataItem text : ((Array) item).getDataItems()) {
            texts.add(((UnicodeString) text).getString());
        }
        return texts;
    }

    private static Array texts(List<String> texts) {
        Array array = new Array();
        for (String text : texts) {
            array.add(new UnicodeString(text));
        }
        return array;
    }

    private static Boolean flag(Map map, String key) {
        DataItem value = map.get(new UnicodeString(key));
        // A present key gives true only for the CBOR simple value true; any other value gives
        // false.
        return value == null ? null : SimpleValue.TRUE.equals(value);
    }

    private static void putFlag(Map map, String key, Boolean value) {
        // Null, meaning not stated, is left out of the map.
        if (value != null) {
            map.put(new UnicodeString(key), value ? SimpleValue.TRUE : SimpleValue.FALSE);
        }
    }
}
