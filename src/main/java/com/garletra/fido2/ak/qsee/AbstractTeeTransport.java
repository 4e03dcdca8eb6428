/*
 * Routes FIDO2 authenticator commands to one of several authenticator slots in a trusted execution
 * environment. Each request is prefixed with a slot index byte before it is handed to the
 * subclass's sendData. initRequest picks the slot from the request options' extensions and stores
 * it in targetAk, which exec, support, forceLocal and getMatcherType all read, so initRequest must
 * run before them. For register and authenticate commands, exec first runs the matcher for the
 * slot's verification type. When that matcher yields a token, exec rewrites the CBOR request to
 * carry it before sending.
 */
package com.garletra.fido2.ak.qsee;

import android.content.Context;
import android.util.Base64;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.client.DelOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.android.utils.Logger;
import com.garletra.fido2.utils.UtilByte;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractTeeTransport extends AbstractLocalTransport {
  private static final String TAG = "AbstractTeeTransport";
  private static final int TARGET_AK_ERROR = -1;
  /**
   * Every lookup in this class is keyed by a MatcherType: either the caller's or the one
   * getMatcherType derives from targetAk.
   */
  private final Map<MatcherType, IMatcher> matcherMap = this.getMatcher();//存放验证类型的map key为验证类型 value为验证实例
  /**
   * Slot index set by initRequest; -1 means the options could not be mapped to a slot, and exec
   * rejects that. Before initRequest runs it holds the field default 0.
   */
  private byte targetAk;

  public AbstractTeeTransport(Context context) {
      super(context);
  }

  /**
   * Converts each string AAGUID to its 16 raw bytes (most significant long, then least significant
   * long, big-endian as ByteBuffer writes by default) and wraps them in a String using the
   * platform charset. It then asks the subclass for a matcher type, and the first non-null answer
   * wins. Non-string entries and strings that UUID.fromString rejects are skipped; a null, empty
   * or wholly unmatched array yields null.
   */
  private MatcherType aaguidToMatcher(Object[] aaguids) {
      Logger.e(TAG , "aaguidToStr: " + Arrays.toString(aaguids));
      if (aaguids != null && aaguids.length != 0) {
          for (Object item : aaguids) {
              if (!(item instanceof String)) {
                  Logger.w(TAG , "aaguidToStr: continue " + item);
              } else {
                  try {
                      ByteBuffer buffer = ByteBuffer.allocate(16);
                      UUID uuid = UUID.fromString((String)item);
                      buffer.putLong(uuid.getMostSignificantBits());
                      buffer.putLong(uuid.getLeastSignificantBits());
                      String aaguidStr = new String(buffer.array());
                      MatcherType type = this.aaguidMatcher(aaguidStr);
                      Logger.d(TAG , "aaguidStr=" + aaguidStr + ",matcherType=" + type);
                      if (type != null) {
                          return type;
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }
          }

          return null;
      } else {
          return null;
      }
  }

  // The first byte of the request selects the operation type.
  private short getOperation(byte[] data) {
      // Command byte 7 maps to OP_RESET, so the returned code is not the command byte. A null
      // array counts as normal, but an empty one fails on data[0].
      if (data != null) {
          if (data[0] == 1) {
              Logger.w(TAG , "operation type REG");
              return AuthenticatorConstants.OP_REG;
          }

          if (data[0] == 2) {
              Logger.w(TAG , "operation type AUTH");
              return AuthenticatorConstants.OP_AUTH;
          }

          if (data[0] == 7) {
              Logger.w(TAG , "operation type RESET");
              return AuthenticatorConstants.OP_RESET;
          }
      }

      Logger.w(TAG , "operation type NORMAL");
      return AuthenticatorConstants.OP_NORMAL;
  }

  /**
   * Throws AkException with code -1 when the map is null or empty or has no entry for the type
   * derived from targetAk. exec calls this only for slots other than device-ID, whose type would
   * be null.
   */
  private IMatcher getShowMatcher() throws AkException {
      if (this.matcherMap != null && !this.matcherMap.isEmpty()) {
          IMatcher matcher = this.matcherMap.get(this.getMatcherType());
          if (matcher == null) {
              throw new AkException((short)-1, "ShowMatcher failed, get matcher is null");
          } else {
              return matcher;
          }
      } else {
          throw new AkException((short)-1, "ShowMatcher failed, matcherMap is null");
      }
  }

  /**
   * Picks the slot in priority order. No extensions gives 0, and a device-ID key gives 1 whatever
   * else is present. A certificate key needs a Base64 CUVM string of at least 6 bytes: bytes 0-3
   * give the verification method and bytes 4-5 the key protection. Example: CUVM bytes 00 00 00 10
   * 00 08 mean face plus secure element, giving slot 7. A missing, undecodable or short CUVM
   * returns -1.
   */
  private byte getTargetAk(RequestOptions options) {
      Map<String, Object> extensions;
      if (options instanceof PublicKeyCredentialCreationOptions) {
          extensions = ((PublicKeyCredentialCreationOptions)options).getExtensions();
      } else if (options instanceof PublicKeyCredentialRequestOptions) {
          extensions = ((PublicKeyCredentialRequestOptions)options).getExtensions();
      } else {
          extensions = null;
      }

      if (null == extensions) {
          return AuthenticatorConstants.INDEX_DEFAULT;
      } else if (extensions.containsKey(AuthenticatorConstants.EXTENSION_DEVICE_ID)) {
          return AuthenticatorConstants.INDEX_DEVICE_ID;
      } else if (extensions.containsKey(AuthenticatorConstants.EXTENSION_CERTIFICATE)) {
          if (!extensions.containsKey(AuthenticatorConstants.EXTENSION_CERTIFICATE_UVM)) {
              Logger.e(TAG, "CUVM extension is null");
              return -1;
          } else {
              byte[] cuvm;
              try {
                  cuvm = Base64.decode((String)extensions.get(AuthenticatorConstants.EXTENSION_CERTIFICATE_UVM), Base64.DEFAULT);
              } catch (IllegalArgumentException e) {
                  Logger.e(TAG, "CUVM extension decode failed");
                  return -1;
              }
              // Only the first six bytes are read; any further bytes are ignored.
              if (cuvm == null || cuvm.length < 6) {
                  Logger.e(TAG, "CUVM extension length error");
                  return -1;
              }
              Logger.w(TAG, "cuvm hex val:" + UtilByte.byte2hex(cuvm));
              byte[] userVerifyMethod = new byte[4];
              System.arraycopy(cuvm, 0, userVerifyMethod, 0, 4);
              Logger.w(TAG, "[userVerifyMethod] HEX Value: " + UtilByte.byte2hex(userVerifyMethod));
              byte[] keyProtectionType = new byte[2];
              System.arraycopy(cuvm, 4, keyProtectionType, 0, 2);
              Logger.w(TAG, "[keyProtectionType] HEX Value: " + UtilByte.byte2hex(keyProtectionType));
              if (Arrays.equals(userVerifyMethod, AuthenticatorConstants.USER_VERIFY_FINGERPRINT)) {
                  if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_TEE)) {
                      return AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE;
                  }

                  if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_SECURE_ELEMENT)) {
                      return AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE;
                  }
              } else if (Arrays.equals(userVerifyMethod, AuthenticatorConstants.USER_VERIFY_PASSCODE)) {
                  if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_TEE)) {
                      return AuthenticatorConstants.INDEX_CERTIFICATE_PIN_TEE;
                  }

                  if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_SECURE_ELEMENT)) {
                      return AuthenticatorConstants.INDEX_CERTIFICATE_PIN_SE;
                  }
              } else if (Arrays.equals(userVerifyMethod, AuthenticatorConstants.USER_VERIFY_FACEPRINT)) {
                  if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_TEE)) {
                      return AuthenticatorConstants.INDEX_CERTIFICATE_FACE_TEE;
                  }

                  if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_SECURE_ELEMENT)) {
                      return AuthenticatorConstants.INDEX_CERTIFICATE_FACE_SE;
                  }
              }
          }
      }

      // Reached when there is no device-ID or certificate key, or when the CUVM bytes matched none
      // of the six method and protection pairs. An aaguid list then selects fingerprint slot 0 or
      // face slot 8; any other type, such as PIN or no match at all, gives -1.
      if (extensions.containsKey(AuthenticatorConstants.EXTENSION_AAGUID)) {
          MatcherType type = this.aaguidToMatcher((Object[])extensions.get(AuthenticatorConstants.EXTENSION_AAGUID));
          if (MatcherType.FINGER == type) {
              return AuthenticatorConstants.INDEX_DEFAULT;
          }

          if (MatcherType.FACE == type) {
              return AuthenticatorConstants.INDEX_DEFAULT_FACE;
          }

          return -1;
      }

      // Extensions that carry none of the recognised keys fall back to the default fingerprint
      // slot.
      return AuthenticatorConstants.INDEX_DEFAULT;
  }

  /**
   * Turns a matcher outcome into an exception, so exec stops before anything reaches the TEE.
   * ERRORAUTH and CANCEL share one code, TIMEOUT has its own, and any other non-success value,
   * including null, gets a third.
   */
  private void parseMatcherResult(IMatcher.RESULT result) throws AkException {
      if (result == IMatcher.RESULT.ERRORAUTH) {
          throw new AkException((short)39);
      } else if (result == IMatcher.RESULT.CANCEL) {
          throw new AkException((short)39);
      } else if (result == IMatcher.RESULT.TIMEOUT) {
          throw new AkException((short)47);
      } else if (result != IMatcher.RESULT.SUCCESS) {
          throw new AkException((short)127);
      }
  }

  /**
   * Splits off the leading command byte and decodes the rest as the matching CBOR request. It
   * stores the token under the uvt extension key, creating the extension map if absent and
   * replacing any earlier uvt entry, then re-encodes the body behind the same command byte.
   * Example: data [0x01, cbor...] with a 32-byte token becomes [0x01, cbor'...], where cbor' holds
   * uvt. A null or empty token returns data unchanged.
   */
  private byte[] putUserVerifyTokenIntoExtensions(short operation, byte[] data, byte[] token) throws CborException, AkException {
      if (token != null && token.length != 0) {
          byte[] body = new byte[data.length - 1];
          System.arraycopy(data, 1, body, 0, data.length - 1);
          byte[] encoded;
          String key;
          if (operation != AuthenticatorConstants.OP_REG) {
              if (operation == AuthenticatorConstants.OP_AUTH) {
                  AuthenticatorGetAssertionRequest request = new AuthenticatorGetAssertionRequest();
                  request.decode(body);
                  key = AuthenticatorConstants.EXTENSION_CERTIFICATE_UVT;
                  Map<String, Object> extensions;
                  if (request.extensions != null) {
                      extensions = request.extensions;
                  } else {
                      extensions = new HashMap<>();
                      request.extensions = extensions;
                  }

                  extensions.put(key, token);
                  encoded = request.encode();
                  byte[] result = UtilByte.concat(new byte[]{data[0]}, encoded);
                  if (result.length == 0) {
                      throw new AkException((short)-1, "authenticate request to TA bytes is null");
                  } else {
                      return result;
                  }
              } else {
                  byte[] result = UtilByte.concat(new byte[]{data[0]}, (byte[])null);
                  if (result.length == 0) {
                      throw new AkException((short)-1, "authenticate request to TA bytes is null");
                  } else {
                      return result;
                  }
              }
          } else {
              AuthenticatorMakeCredentialRequest request = new AuthenticatorMakeCredentialRequest();
              request.decode(body);
              key = AuthenticatorConstants.EXTENSION_CERTIFICATE_UVT;
              Map<String, Object> extensions;
              if (request.extensions != null) {
                  extensions = request.extensions;
              } else {
                  extensions = new HashMap<>();
                  request.extensions = extensions;
              }

              extensions.put(key, token);
              encoded = request.encode();
              byte[] result = UtilByte.concat(new byte[]{data[0]}, encoded);
              if (result.length == 0) {
                  throw new AkException((short)-1, "authenticate request to TA bytes is null");
              } else {
                  return result;
              }
          }
      } else {
          return data;
      }
  }

  /**
   * Prepends the slot index, so slot 2 with data [0x01, ...] goes out as [0x02, 0x01, ...]; the
   * reply from sendData is returned as it is.
   */
  private byte[] send(byte index, byte[] data) {
      byte[] request = UtilByte.concat(new byte[]{index}, data);
      Logger.i(TAG , "exec request length:" + request.length);
      return this.sendData(request);
  }

  /**
   * Receives the 16 AAGUID bytes carried in a String built with the platform charset. Returning
   * null lets aaguidToMatcher try the next AAGUID.
   */
  public abstract MatcherType aaguidMatcher(String aaguid);

  @Override
  public byte[] exec(String command, byte[] data) throws AkException {
      Logger.i(TAG , "exec");
      Logger.i(TAG , "byte[] data2hex: " + UtilByte.byte2hex(data));
      Logger.d(TAG , "select authenticator [index]: " + this.targetAk);
      // This is checked before the operation is known, so even a reset fails when initRequest
      // produced -1.
      if (this.targetAk < 0) {
          throw new AkException((short)-1, "select authenticator index error " + this.targetAk);
      } else {
          this.mNotSupportAk = null;
          short operation = this.getOperation(data);
          switch (operation) {
              case AuthenticatorConstants.OP_NORMAL:
                  Logger.d(TAG , "current is normal operating ...");
                  return this.send(this.targetAk, data);
              case AuthenticatorConstants.OP_REG:
                  Logger.d(TAG , "current is register operating ...");
                  if (this.targetAk == AuthenticatorConstants.INDEX_DEVICE_ID) {
                      this.mNotSupportAk = this.notSupportAk();
                      return this.send(this.targetAk, data);
                  } else {
                      IMatcher matcher = this.getShowMatcher();
                      // The register path needs initRequest to have been given
                      // PublicKeyCredentialCreationOptions, otherwise this cast throws;
                      // authenticate likewise needs PublicKeyCredentialRequestOptions.
                      IMatcher.RESULT result = matcher.register(this.mContext, (PublicKeyCredentialCreationOptions)this.requestOptions, data);
                      this.parseMatcherResult(result);

                      byte[] requestData;
                      try {
                          byte[] token = matcher.getUserVerifyToken();
                          Logger.w(TAG , "UVT length:" + (token == null ? 0 : token.length));
                          requestData = this.putUserVerifyTokenIntoExtensions(AuthenticatorConstants.OP_REG, data, token);
                      } catch (CborException e) {
                          e.printStackTrace();
                          throw new AkException((short)-1, e.getMessage());
                      }

                      return this.send(this.targetAk, requestData);
                  }
              case AuthenticatorConstants.OP_AUTH:
                  Logger.d(TAG , "current is authenticate operating ...");
                  if (this.targetAk == AuthenticatorConstants.INDEX_DEVICE_ID) {
                      this.mNotSupportAk = this.notSupportAk();
                      return this.send(this.targetAk, data);
                  } else {
                      IMatcher matcher = this.getShowMatcher();
                      IMatcher.RESULT result = matcher.authenticate(this.mContext, (PublicKeyCredentialRequestOptions)this.requestOptions, data);
                      this.parseMatcherResult(result);

                      byte[] requestData;
                      try {
                          byte[] token = matcher.getUserVerifyToken();
                          Logger.w(TAG , "UVT length:" + (token == null ? 0 : token.length));
                          requestData = this.putUserVerifyTokenIntoExtensions(AuthenticatorConstants.OP_AUTH, data, token);
                      } catch (CborException e) {
                          e.printStackTrace();
                          throw new AkException((short)-1, e.getMessage());
                      }

                      return this.send(this.targetAk, requestData);
                  }
              case AuthenticatorConstants.OP_RESET:
                  Logger.d(TAG , "current is reset operating ...");

                  // Reset is sent to authenticator indexes 0 to 8.
                  for(int index = 0; index < 9; ++index) {
                      this.send((byte)index, data);
                  }

                  // The replies from the reset loop are discarded; the caller gets a fixed
                  // one-byte 0.
                  return new byte[]{0};
              default:
                  Logger.e(TAG , "current operation not support ...");
                  throw new AkException((short)-1, "operation not support");
          }
      }
  }

  /**
   * Called from the field initializer of matcherMap, so it runs while this base class is being
   * constructed, before the subclass's own fields are initialised.
   */
  public abstract Map<MatcherType, IMatcher> getMatcher();

  /**
   * Slots 0, 2 and 3 map to fingerprint, 4 and 5 to PIN, and 6, 7 and 8 to face. The device-ID
   * slot 1, the error value -1 and any other value give null.
   */
  public MatcherType getMatcherType() {
      switch (this.targetAk) {
          case AuthenticatorConstants.INDEX_DEFAULT:
          case AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE:
          case AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE:
              return MatcherType.FINGER;
          case AuthenticatorConstants.INDEX_DEVICE_ID:
          default:
              return null;
          case AuthenticatorConstants.INDEX_CERTIFICATE_PIN_TEE:
          case AuthenticatorConstants.INDEX_CERTIFICATE_PIN_SE:
              return MatcherType.PIN;
          case AuthenticatorConstants.INDEX_CERTIFICATE_FACE_TEE:
          case AuthenticatorConstants.INDEX_CERTIFICATE_FACE_SE:
          case AuthenticatorConstants.INDEX_DEFAULT_FACE:
              return MatcherType.FACE;
      }
  }

 @Override
 public final boolean forceLocal() {
     Logger.d(TAG , "forceLocal");
     if (!(this.requestOptions instanceof ResetOptions) && !(this.requestOptions instanceof DelOptions)) {
         if (this.targetAk != AuthenticatorConstants.INDEX_DEVICE_ID &&
                 this.targetAk != AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE &&
                 this.targetAk != AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE &&
                 this.targetAk != AuthenticatorConstants.INDEX_CERTIFICATE_PIN_TEE &&
                 this.targetAk != AuthenticatorConstants.INDEX_CERTIFICATE_PIN_SE &&
                 this.targetAk != AuthenticatorConstants.INDEX_CERTIFICATE_FACE_TEE &&
                 this.targetAk != AuthenticatorConstants.INDEX_CERTIFICATE_FACE_SE) {
             return false;
         } else {
             Logger.d(TAG , "forceLocal certificate or deviceid");
             return true;
         }
     } else {
         Logger.d(TAG , "forceLocal reset or del options");
         return true;
     }
 }

 @Override
 public void initRequest(RequestOptions options) {
     super.initRequest(options);
     this.targetAk = this.getTargetAk(options);
     Logger.d(TAG , "targetAk=" + this.targetAk);
 }

 public abstract byte[] sendData(byte[] data);

 @Override
 public int support(MatcherType type) {
     Logger.d(TAG , "support: matcherType=" + type);
     if (this.targetAk == AuthenticatorConstants.INDEX_DEVICE_ID) {
         return 0;
     } else if (this.matcherMap != null && !this.matcherMap.isEmpty()) {
         IMatcher matcher;
         if (type != null) {
             matcher = this.matcherMap.get(type);
         } else {
             if (this.targetAk == -1) {
                 return 9;
             }

             matcher = this.matcherMap.get(this.getMatcherType());
         }

         if (matcher == null) {
             Logger.e(TAG , "support: get matcher is null");
             return 1;
         } else {
             boolean supported = matcher.isSupport(this.mContext);
             Logger.d(TAG , "support: matcher return " + supported);
             return supported ? 0 : 1;
         }
     } else {
         Logger.e(TAG , "support: matcherMap is null");
         return 1;
     }
 }

 @Override
 public void stop() {
 }
}
