package com.garletra.fido2.param.authenticator;

import b.a.a.a.b_2;
import b.a.a.a.d_2;
import b.a.a.a.h.c_2;
import b.a.a.a.h.f;
import b.a.a.a.h.k;
import b.a.a.a.h.o;
import b.a.a.a.h.u;
import b.a.a.a.h.v;

import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request for the get-assertion command. decode reads, and encode writes, one map keyed by the
 * integers 0x01 to 0x07, one key per field below.
 */
public class AuthenticatorGetAssertionRequest extends Request {
    public String rpId;
    public byte[] clientDataHash;
    public List<PublicKeyCredentialDescriptor> allowList;
    public Map<String, Object> extensions;
    public GetAssertionOption options;
    public byte[] pinAuth;
    public int pinProtocol;

    /**
     * Fields are set only when the buffer decodes to exactly one item that is a k; anything else
     * returns without error and changes nothing. Entries whose key is not a v, and unknown
     * indexes, are skipped. A repeated index overwrites the earlier value, and a value of an
     * unexpected type throws ClassCastException.
     */
    @Override
    public void decode(byte[] buf) throws d_2 {
        List<f> list =  b_2.b(buf);
        if(list.size() == 1 && list.get(0) instanceof k){
            k map = (k)list.get(0);

            for(f e: map.j()){
                if(e instanceof v){
                    int index = ((v) e).g().intValue();

                    if(index == 0x01){
                        rpId = ((u)map.i(e)).i();
                    }

                    if(index == 0x02){
                        clientDataHash = ((b.a.a.a.h.d_2)map.i(e)).i();
                    }

                    // A repeated 0x03 starts a fresh list. Array items that are not k are dropped,
                    // so an array of only such items gives an empty list, not null.
                    if(index == 0x03){
                        allowList = new ArrayList<>();
                        c_2 icborMajorTypeArray = (c_2)map.i(e);
                        for(f ee: icborMajorTypeArray.j()){
                            if(ee instanceof k){
                                PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor();
                                descriptor.decode((k)ee);
                                allowList.add(descriptor);
                            }
                        }
                    }

                    // Only entries with text keys and one of four value kinds are kept; any other
                    // entry is dropped without error.
                    if(index == 0x04){
                        extensions = new HashMap<>();

                        k m = (k)map.i(e);

                        for(f entry: m.j()){
                            if(entry instanceof u){
                                String key = ((u)entry).i();
                                f value = m.i(entry);

                                if(value instanceof b.a.a.a.h.d_2){
                                    byte[] in = ((b.a.a.a.h.d_2)value).i();
                                    extensions.put(key, in);
                                }else if(value instanceof v){
                                    Integer d = ((v) value).g().intValue();
                                    extensions.put(key, d);
                                }else if(value instanceof u){
                                    String val = ((u)value).i();
                                    extensions.put(key, val);
                                }else if(value instanceof o){
                                    // Only the exact o.h instance counts as true; any other o
                                    // gives false.
                                    boolean val = (value == o.h);
                                    extensions.put(key, val);
                                }
                            }
                        }
                    }

                    // Flags absent from the input stay null. A flag present with any value other
                    // than o.h becomes false, and keys other than "up" and "uv" are ignored.
                    if(index == 0x05){
                        options = new GetAssertionOption();

                        k m = (k)map.i(e);

                        for(f entry: m.j()){
                            if(entry instanceof u){
                                String key = ((u)entry).i();
                                f value = m.i(entry);

                                if("up".equals(key)){
                                    options.up = (value == o.h);
                                }else if("uv".equals(key)){
                                    options.uv = (value == o.h);
                                }
                            }
                        }
                    }

                    if(index == 0x06){
                        pinAuth = ((b.a.a.a.h.d_2)map.i(e)).i();
                    }

                    // Without index 0x07, pinProtocol keeps its current value, which is 0 on a new
                    // object.
                    if(index == 0x07){
                        pinProtocol = ((v)map.i(e)).g().intValue();
                    }
                }
            }
        }
    }

    /**
     * rpId and clientDataHash are always written; the other entries appear only when set. Keys are
     * added in ascending order from 0x01 to 0x07.
     */
    public byte[] encode() throws d_2 {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        k m = new k();

        u icborMajorTypeTextString = new u(rpId);
        m.k(new v(0x01L), icborMajorTypeTextString);

        b.a.a.a.h.d_2 icborMajorTypeByteString = new b.a.a.a.h.d_2(clientDataHash);
        m.k(new v(0x02L), icborMajorTypeByteString);

        // A null or empty allowList leaves key 0x03 out entirely.
        if(allowList != null && allowList.size() > 0){
            c_2 array = new c_2();
            for(PublicKeyCredentialDescriptor desc: allowList){
                array.i(desc.encode());
            }
            m.k(new v(0x03L), array);
        }

        // Values other than byte[], Integer, String or Boolean are skipped. If all are skipped, an
        // empty map is still written under 0x04.
        if(extensions != null && extensions.size() > 0){
            k m2 = new k();
            Set<Map.Entry<String, Object>> set3 = extensions.entrySet();
            for(Map.Entry<String, Object> entry: set3){
                u icborMajorTypeTextString2 = new u(entry.getKey());
                f value = null;

                Object obj = entry.getValue();
                if(obj instanceof byte[]){
                    value = new b.a.a.a.h.d_2((byte[])obj);
                }else if(obj instanceof Integer){
                    value = new v((int)obj);
                }else if(obj instanceof String){
                    value = new u((String)obj);
                }else if(obj instanceof Boolean){
                    boolean a = (boolean) obj;
                    value = (a ? o.h : o.g);
                }else{
                    continue;
                }

                m2.k(icborMajorTypeTextString2, value);
            }
            m.k(new v(0x04L), m2);
        }

        // Any non-null options is written, even when both flags are null, which gives an empty map
        // under 0x05.
        if(options != null){
            k m3 = new k();

            if(options.up != null){
                u key3 = new u("up");
                o value3 = (options.up ? o.h : o.g);
                m3.k(key3, value3);
            }

            if(options.uv != null){
                u key3 = new u("uv");
                o value3 = (options.uv ? o.h : o.g);
                m3.k(key3, value3);
            }

            m.k(new v(0x05L), m3);
        }

        // pinProtocol is written only together with pinAuth; a protocol set without pinAuth is not
        // sent.
        if(pinAuth != null){
            b.a.a.a.h.d_2 pinAuthItem = new b.a.a.a.h.d_2(pinAuth);
            m.k(new v(0x06L), pinAuthItem);

            v pinProtocolItem = new v(pinProtocol);
            m.k(new v(0x07L), pinProtocolItem);
        }

        b.a.a.a.c_2 cbor = new b.a.a.a.c_2(baos);
        cbor.a(m);

        return baos.toByteArray();
    }

    public static class GetAssertionOption{
        public Boolean up;
        public Boolean uv;
    }
}
