/*
 * Connects the FIDO2 TEE transport base class to the native bridge. It registers fingerprint and
 * face matchers, and forwards each request through HnFidoCaJni.processForFido2 with auth settings
 * chosen from the current matcher type. It also reports authenticator indexes as unsupported when
 * a biometric is unusable, and maps two fixed aaguid strings to matcher types.
 */
package com.hihonor.fido2;

import android.content.Context;

import com.garletra.fido2.ak.qsee.AbstractTeeTransport;
import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.hihonor.fido.ca.HnFidoCaJni;
import com.hihonor.fido2.common.FidoLog;
import com.hihonor.fido2.face.FaceIdMatcher;
import com.hihonor.fido2.face.FaceStatusChecker;
import com.hihonor.fido2.fp.FingerprintHelper;
import com.hihonor.fido2.fp.FingerprintMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tee transport
 */
public class TeeTransport extends AbstractTeeTransport {
    public TeeTransport(Context context) {
        super(context);
    }

    @Override
    public Map<MatcherType, IMatcher> getMatcher() {
        // Holds the two matchers keyed by type; getMatcherType later selects which setup sendData
        // uses.
        Map<MatcherType, IMatcher> matcherMap = new HashMap<>(4);
        matcherMap.put(MatcherType.FINGER, new FingerprintMatcher(mContext));
        matcherMap.put(MatcherType.FACE, new FaceIdMatcher(mContext));
        return matcherMap;
    }

    @Override
    public byte[] sendData(byte[] data) {
        FidoLog.info("TeeTransport", "send data begin.");
        // Input shorter than 2 bytes is rejected with an empty array before any native call.
        if (data == null || data.length < 2) {
            FidoLog.error("TeeTransport", "send data invalid data.");
            return new byte[0];
        }
        // A fresh instance per call means auth settings never carry over between requests.
        HnFidoCaJni hnFidoCaJni = new HnFidoCaJni(mContext);
        // Fingerprint uses bio type 0 and the sensor type as TA index, e.g. sensor type 1 gives
        // type 0x10. Face uses bio type 1 with index 0, giving type 1. Any other matcher keeps
        // both at 0, giving type 0.
        if (getMatcherType() == MatcherType.FINGER) {
            // BIO_FINGER_AUTH
            hnFidoCaJni.setBioAuthType(0);
            hnFidoCaJni.setFingerTaIndex(new FingerprintHelper(mContext).getSensorType());
        } else if (getMatcherType() == MatcherType.FACE) {
            // BIO_FACE_AUTH
            hnFidoCaJni.setBioAuthType(1);
        } else {
            FidoLog.info("TeeTransport", "other type is:"+ getMatcherType());
        }
        byte[] dataRsp = hnFidoCaJni.processForFido2(data);
        FidoLog.info("TeeTransport", "send data to client finish.");
        return dataRsp;
    }

    /**
     * Returns null when both biometrics are usable. Otherwise it returns the collected indexes in
     * insertion order, e.g. both unusable gives {0, 2, 3, 8, 6, 7}.
     */
    @Override
    protected byte[] notSupportAk() {
        FaceStatusChecker faceStatusChecker = new FaceStatusChecker(mContext);
        FingerprintHelper fingerprintHelper = new FingerprintHelper(mContext);
        List<Byte> tmpNotSupportAK = new ArrayList<>(4);
        if (!fingerprintHelper.isFingerprintUsable()) {
            tmpNotSupportAK.addAll(Arrays.asList(
                    (byte) 0,
                    (byte) 2,
                    (byte) 3));
        }

        if (!faceStatusChecker.isFaceUsable()) {
            tmpNotSupportAK.addAll(Arrays.asList(
                    (byte) 8,
                    (byte) 6,
                    (byte) 7));
        }

        // Signals "all supported" with null rather than an empty array.
        if (tmpNotSupportAK.size() <= 0) {
            return null;
        }

        byte[] notSupportAK = new byte[tmpNotSupportAK.size()];
        for (int i = 0; i < tmpNotSupportAK.size(); i++) {
            notSupportAK[i] = tmpNotSupportAK.get(i);
        }
        return notSupportAK;
    }

    /**
     * Exact, case-sensitive match. A null or unknown aaguid returns null because equals is called
     * on the literal.
     */
    @Override
    public MatcherType aaguidMatcher(String aaguid) {
        MatcherType matcherType = null;
        if ("honor_fp_0000001".equals(aaguid)) {
            matcherType = MatcherType.FINGER;
        } else if ("honor_face_00001".equals(aaguid)) {
            matcherType = MatcherType.FACE;
        }
        return matcherType;
    }
}
