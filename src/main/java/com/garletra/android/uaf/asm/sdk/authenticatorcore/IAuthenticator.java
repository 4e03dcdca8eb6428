package com.garletra.android.uaf.asm.sdk.authenticatorcore;

import com.garletra.android.uaf.asm.sdk.api.AuthenticateIn;
import com.garletra.android.uaf.asm.sdk.api.AuthenticatorInfo;
import com.garletra.android.uaf.asm.sdk.api.DeregisterIn;
import com.garletra.android.uaf.asm.sdk.api.Extension;
import com.garletra.android.uaf.asm.sdk.api.RegisterIn;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;

import java.util.List;

/**
 * The abstract Authenticator which defines all needed methods that need to be implemented in order to create a new UAF Authenticator
 * 
 *
 */
public interface IAuthenticator {

    /**
     * Gets the unique Authenticator reference ID.
     */
    public long getReferenceID();

    /**
     * Gets the Authenticator info object
     */
    public AuthenticatorInfo getInfo();

    /**
     * Allows the Authenticator to refresh its state (clear user data / refresh Authenticator state) in case authentication failed or user going back in
     * the UI
     */
    public void refresh();

    /**
     * Checks if the user is enrolled on a roaming Authenticator (e.g. Bluetooth device, USB key, etc)
     * 
     * @return true if the user is enrolled
     */
    public boolean isUserEnrolled();

    /**
     * Opens up the Authenticator settings
     *
     * @return response containing if there is any later action that should be taken (e.g. login screen)
     */
    public Response openSettings();

    /**
     * Display Username picker (if any) so that one can identify which user is trying to authenticate
     *
     * @param userNameList the usernames to pick from
     *
     * @return the picked username
     */
    public Username displayUsernamePicker(List<Username> userNameList);

    /**
     * Perform user verification and TC display
     *
     * @param reason for the user verification that may be displayed (to inform the user that the user verification will serve for an authentication or an
     * enrollment)
     * @param transactionText transaction text to be displayed and signed with when using transaction-based authentication
     * @param transactionHash hash of the transaction text
     * @param transactionMIME MIME type of the transaction text
     *
     * @return the result of the TC display
     * @throws ASMException
     */
    public TCDisplayResponse showTCDisplay(String reason, String transactionText, byte[] transactionHash, String transactionMIME) throws ASMException;

    /**
     * Perform user verification
     *
     * @param reason for the user verification that may be displayed (to inform the user that the user verification will serve for an authentication or an
     * enrollment)
     * @param username the opaque username
     * @param appID the AppID
     * @param aaid the authenticator AAID
     * @param skipVerification whether the verification may be skipped
     * @return whether the verification was successful or not
     * @throws ASMException
     */
    public UserVerifyResponse verifyUser(String reason, String username, String appID, byte[] aaid, boolean skipVerification)
            throws ASMException;

    /**
     * Get registration from authenticator
     *
     * @return List of registrations in form of Registration command (not decrypted)
     */
    public Response getRegistrations();

    /**
     * Perform authentication operation
     *
     * @param authenticateIn authentication command containing HASHED information
     *
     * @return signed output with response data substituted with assertion
     */
    public Response authenticate(AuthenticateIn authenticateIn);

    /**
     * Perform deregistration operation
     *
     * @param deregisterIn deregister command
     *
     * @return true / false if operation was successful
     */
    public Response deregister(DeregisterIn deregisterIn);

    /**
     * Perform enrollment operation
     *
     * @param registerIn registration command containing HASHED information
     *
     * @return signed output with response data substituted with assertion
     */
    public Response register(RegisterIn registerIn);

    /**
     * Generic result of an authenticator operation. What data holds depends on the operation, so
     * callers must know which type to cast to.
     */
    public class Response {
        public List<Extension> exts;
        public Object data;
        /**
         * An int here, while UserVerifyResponse uses a short for the same purpose.
         */
        public int statusCode;
    }

    /**
     * Result of transaction confirmation. tcToken carries the outcome on into the later
     * authenticator call.
     */
    public class TCDisplayResponse {
        public byte[] tcToken;
        public byte[] additionalAKArgument; // if there is any additional arguments for calling the ak after tcDisplay ok
        public int statusCode;
    }

    /**
     * One registered account offered to displayUsernamePicker. keyHandle ties the username to its
     * stored key.
     */
    public class Username {
        public String username;
        public String keyHandle;
        public long timeStamp;

        public Username(String username, String keyHandle, long timeStamp) {
            this.username = username;
            this.keyHandle = keyHandle;
            this.timeStamp = timeStamp;
        }
    }

    /**
     * Result of verifyUser. The token and any extra argument are handed on to the later
     * authenticator call.
     */
    public class UserVerifyResponse {
        public String userID;
        public byte[] userVerifyToken;
        public byte[] additionalAKArgument; // if there is any additional arguments for calling the ak after user verification Ok
        public short statusCode;
    }

}
