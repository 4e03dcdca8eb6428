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
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request for the make-credential command. Its map uses keys 0x01 to 0x09, so the numbers differ
 * from the get-assertion request for the same kinds of field.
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
    public int pinProtocol;

    /**
     * Fields are set only when the buffer decodes to exactly one item that is a k; otherwise
     * nothing changes. Non-v keys and unknown indexes are skipped, a repeated index overwrites,
     * and a value of the wrong type throws ClassCastException.
     */
    @Override
    public void decode(byte[] buf) throws d_2 {
        List<f> list = b_2.b(buf);
        if(list.size() == 1 && list.get(0) instanceof k){
            k map = (k)list.get(0);

            for(f e: map.j()){
                if (e instanceof v) {
                    int index = ((v) e).g().intValue();

                    if (index == 0x01) {
                        clientDataHash = ((b.a.a.a.h.d_2)map.i(e)).i();
                    }

                    if (index == 0x02) {
                        k m = (k)map.i(e);

                        rp = new PublicKeyCredentialRpEntity();
                        rp.decode(m);
                    }

                    if (index == 0x03) {
                        k m = (k)map.i(e);

                        user = new PublicKeyCredentialUserEntity();
                        user.decode(m);
                    }

                    // A repeated 0x04 replaces the list. Items that are not k are skipped, so an
                    // array of only such items yields an empty list rather than null.
                    if (index == 0x04) {
                        pubKeyCredParams = new ArrayList<>();
                        c_2 icborMajorTypeArray = (c_2)map.i(e);
                        for(f ee: icborMajorTypeArray.j()){
                            if(ee instanceof k){
                                PublicKeyCredentialParameters param = new PublicKeyCredentialParameters();
                                param.decode((k)ee);
                                pubKeyCredParams.add(param);
                            }
                        }
                    }

                    // The same rules as 0x04 apply: a fresh list each time, and non-k items
                    // dropped.
                    if (index == 0x05) {
                        excludeList = new ArrayList<>();
                        c_2 icborMajorTypeArray = (c_2)map.i(e);
                        for(f ee: icborMajorTypeArray.j()){
                            if(ee instanceof k){
                                PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor();
                                descriptor.decode((k)ee);
                                excludeList.add(descriptor);
                            }
                        }
                    }

                    // Only text keys with byte-string, v, text or o values are kept; other entries
                    // are silently dropped.
                    if(index == 0x06){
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
                                    boolean val = (value == o.h);
                                    extensions.put(key, val);
                                }
                            }
                        }
                    }

                    // Flags missing from the input stay null. A present flag is true only for the
                    // exact o.h instance, and keys other than "rk" and "uv" are ignored.
                    if(index == 0x07){
                        options = new MakeCredentialOption();

                        k m = (k)map.i(e);

                        for(f entry: m.j()){
                            if(entry instanceof u){
                                String key = ((u)entry).i();
                                f value = m.i(entry);

                                if("rk".equals(key)){
                                    options.rk = (value == o.h);
                                }else if("uv".equals(key)){
                                    options.uv = (value == o.h);
                                }
                            }
                        }
                    }

                    if (index == 0x08) {
                        pinAuth = ((b.a.a.a.h.d_2)map.i(e)).i();
                    }

                    // Without 0x09, pinProtocol keeps its current value, which is 0 on a new
                    // object.
                    if (index == 0x09) {
                        pinProtocol = ((v)map.i(e)).g().intValue();
                    }
                }
            }
        }
    }

    /**
     * clientDataHash, rp and user are always written. If rp or user is null, encode throws
     * NullPointerException before any bytes are produced.
     */
    public byte[] encode() throws d_2 {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        k m = new k();

        b.a.a.a.h.d_2 clientDataHashItem = new b.a.a.a.h.d_2(clientDataHash);
        m.k(new v(0x01L), clientDataHashItem);

        f rpItem = rp.encode();
        m.k(new v(0x02L), rpItem);

        f userItem = user.encode();
        m.k(new v(0x03L), userItem);

        // A null or empty pubKeyCredParams leaves key 0x04 out.
        if(pubKeyCredParams != null && pubKeyCredParams.size() > 0){
            c_2 array = new c_2();
            for(PublicKeyCredentialParameters pubKeyCredParam: pubKeyCredParams){
                array.i(pubKeyCredParam.encode());
            }
            m.k(new v(0x04L), array);
        }

        if(excludeList != null && excludeList.size() > 0){
            c_2 array = new c_2();
            for(PublicKeyCredentialDescriptor desc: excludeList){
                array.i(desc.encode());
            }
            m.k(new v(0x05L), array);
        }

        // Unsupported value types are skipped. An extensions map whose values are all skipped
        // still writes an empty map under 0x06.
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
            m.k(new v(0x06L), m2);
        }

        // Key 0x07 is written only when at least one flag is set, so an options object with both
        // flags null adds nothing.
        if(options != null && (options.rk != null || options.uv != null)){
            k m3 = new k();

            if(options.rk != null){
                u key3 = new u("rk");
                o value3 = (options.rk ? o.h : o.g);
                m3.k(key3, value3);
            }

            if(options.uv != null){
                u key3 = new u("uv");
                o value3 = (options.uv ? o.h : o.g);
                m3.k(key3, value3);
            }

            m.k(new v(0x07L), m3);
        }

        // pinProtocol goes out only alongside pinAuth, under 0x09.
        if(pinAuth != null){
            b.a.a.a.h.d_2 pinAuthItem = new b.a.a.a.h.d_2(pinAuth);
            m.k(new v(0x08L), pinAuthItem);

            v pinProtocolItem = new v(pinProtocol);
            m.k(new v(0x09L), pinProtocolItem);
        }

        b.a.a.a.c_2 cbor = new b.a.a.a.c_2(baos);
        cbor.a(m);

        return baos.toByteArray();
    }

    public static class MakeCredentialOption{
        public Boolean rk;
        public Boolean uv;
    }
}
