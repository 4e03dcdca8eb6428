/*
 * Connects register, authenticate, deregister and registration-listing requests to an
 * authenticator command layer, keeping per-caller state in a local database. initializeDatabase
 * must run first: it opens storage and the database, records the caller id and loads or creates a
 * persistent random token, and all three later feed the access key hashed into every command. Each
 * operation checks its input, calls verifyUser, builds an AKRequest for akCore.execute and stores
 * the opaque config blob the authenticator returns, so the next command sends it back. Results
 * come back as a Response whose statusCode is 0 on success, with an optional error-text extension
 * built from the shared errorMessage field.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garletra.android.uaf.asm.implementation.asmcore.ASMDatabase;
import com.garletra.android.uaf.asm.implementation.asmcore.AsmStorage;
import com.garletra.android.uaf.asm.sdk.api.AuthenticateIn;
import com.garletra.android.uaf.asm.sdk.api.AuthenticateOut;
import com.garletra.android.uaf.asm.sdk.api.DeregisterIn;
import com.garletra.android.uaf.asm.sdk.api.Extension;
import com.garletra.android.uaf.asm.sdk.api.ExtensionErr;
import com.garletra.android.uaf.asm.sdk.api.RegisterIn;
import com.garletra.android.uaf.asm.sdk.api.RegisterOut;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticator;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Concrete subclasses supply akCore, digestMethod and the verification and picker hooks; every
 * operation also reads settings, and errorMessage is per-instance state that register and
 * authenticate overwrite at their start.
 */
public abstract class AuthenticatorCore implements IAuthenticator {

    private static final String TAG = "AuthenticatorCore";
    /**
     * Never assigned in this class; it must be set before register, authenticate or deregister
     * run, since each of them calls it.
     */
    protected AuthenticatorCommands akCore;
    protected AsmStorage storage = null;
    /**
     * 32 random bytes, created once per database and kept base64url-encoded under "ASMToken"; they
     * are mixed into every access key.
     */
    protected byte[] asmToken;
    /**
     * Set by initializeDatabase; its base64url form is stamped on each new record as callerID and
     * filters both getRegistrations and deregister.
     */
    protected byte[] callerId;
    /**
     * Mirrors the database key "NNL_AK_CONFIG"; it is reloaded before each request that sends it
     * and replaced from each response that returns one, and it is an empty array when the key is
     * absent.
     */
    protected byte[] akConfig;
    /**
     * Default-constructed; the authenticator flags (second-factor-only, roaming, index, assertion
     * scheme) and options.includeAppId choose the branches taken in every operation.
     */
    protected AuthenticatorCommands.AKSettings settings = new AuthenticatorCommands.AKSettings();
    // The database handler
    protected ASMDatabase database;
    // The Transaction confirmation display response
    protected TCDisplayResponse tcDisplayResponse;
    /**
     * Never assigned here; computeAccessKey feeds it appID bytes, token and caller id in that
     * order and then takes digest().
     */
    protected IAKDigestMethod digestMethod;
    /**
     * Text for the error extension; it is null when the current call has nothing to report.
     */
    protected String errorMessage = null;




    public AuthenticatorCore(){
    }


    /**
     * Must run before any other operation. Because the token is looked up before one is generated,
     * repeated runs reuse the stored token, so the access key for a given appID and caller stays
     * the same across restarts.
     */
    public void initializeDatabase(byte [] id, String path, String oldPath, Context context) throws ASMException {


        Logger.i(TAG, "initialize( aFilePath = " + path + " callerID:" +  Base64.encodeToString(id, Base64.DEFAULT)+ " )" );
        // Storage is created first because the database constructor takes it.
        storage = new AsmStorage(path, context);

        database = new ASMDatabase(path, oldPath, storage, context);
        // Loading has to finish before getValue, or the token lookup below would miss a stored
        // token.
        database.loadDatabase();

        callerId = id;

        byte[] result;
        String resultValue = database.getValue("ASMToken");
        if (resultValue == null) {
            result = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(result);
            // The same three flags are used for decoding below; if they differed, the stored text
            // would decode to different bytes.
            String encodedToken = Base64.encodeToString(result, Base64.NO_WRAP
                    | Base64.URL_SAFE | Base64.NO_PADDING);
            database.putKeyValue("ASMToken", encodedToken);
            asmToken = result;
        } else {
            asmToken =  Base64.decode(resultValue,
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        }

        // Populates akConfig even before the first command runs.
        loadAkConfig();
    }

    @Override
    public Response authenticate(AuthenticateIn pAuthenticateIn) {
        Logger.startTimer(TAG,"authenticate");
        Response response = new Response();
        // Cleared so buildExtensions does not attach a message left over from an earlier call.
        errorMessage = null;
        AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();

        if (pAuthenticateIn.appID == null
                || pAuthenticateIn.appID.equals("")
                || pAuthenticateIn.finalChallenge == null
                || pAuthenticateIn.finalChallenge.equals("")) {
            Logger.e(TAG, "Invalid AuthenticateIn.");
            Logger.endTimer(TAG,"authenticate");

            response.statusCode = 1; // UAF error code
            return response;
        }

        // A second-factor-only authenticator with no keyIDs is rejected with status 2 before the
        // user is prompted.
        if ((pAuthenticateIn.keyIDs == null || pAuthenticateIn.keyIDs.size() == 0)
                && settings.authenticator.isSecondFactorOnly) {
            Logger.e(TAG, "keyIDList not provided for 2nd factor authenticator");
            response.statusCode = 2;
            Logger.endTimer(TAG,"authenticate");
            return response;
        }

        try {
            // check user enrollment
            if (!isUserEnrolled()) {
                Logger.e(TAG, "user is not enrolled");
                errorMessage = "user is not enrolled";
                response.exts = buildExtensions();
                response.statusCode = 2;
                Logger.endTimer(TAG,"authenticate");
                return response;
            }

            // Process transaction confirmation display
            UserVerifyResponse uvResponse;

            // Decoded once and reused for user verification and for both possible sign requests.
            byte []akChallenge = akCore.decodeChallenge(pAuthenticateIn.finalChallenge);
            byte[] transactionBytes = null;
            TCDisplayResponse tcdResponse = null;
            // Only the first transaction entry is used, and only when its content is non-empty;
            // later entries are ignored.
            if (   pAuthenticateIn.transaction != null
                && pAuthenticateIn.transaction.size() != 0
                && pAuthenticateIn.transaction.get(0).content != null
                && !pAuthenticateIn.transaction.get(0).content.equals("")) {
                uvResponse = verifyUser(
                        pAuthenticateIn.transaction.get(0).contentType,
                        pAuthenticateIn.transaction.get(0).content,
                        pAuthenticateIn.appID,
                        akChallenge, false);
                // Cancellation is handled first; any other non-zero verification status passes
                // through the content checks below and is then rejected as status 2.
                if (uvResponse.statusCode == 3) {
                    Logger.e(TAG, "Transaction cancelled by user");
                    response.statusCode = 3;
                    errorMessage = "Transaction cancelled by user";
                    response.exts = buildExtensions();
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }

                // Takes whatever tcDisplayResponse holds once verifyUser returns; its tcToken goes
                // into both sign requests.
                tcdResponse = tcDisplayResponse;
                // The type is checked only after verifyUser has run; any type other than
                // "text/plain" gives status 1.
                if (!pAuthenticateIn.transaction.get(0).contentType
                        .equals("text/plain")) {
                    Logger.e(TAG, "Don't support Transaction content type");
                    response.statusCode = 1;
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }
                // The authenticator receives the decoded bytes, not the base64url string.
                transactionBytes = Base64.decode(
                        pAuthenticateIn.transaction.get(0).content.getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING
                );
                if (transactionBytes.length == 0) {
                    Logger.e(TAG, "Nothing to display");
                    response.statusCode = 1;
                    errorMessage = "Nothing to display";
                    response.exts = buildExtensions();
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }

                // The limit applies to decoded bytes: a 268-character unpadded base64url string
                // decodes to 201 bytes and is rejected, while 267 characters give 200 bytes and
                // pass.
                if (transactionBytes.length > 200) {
                    Logger.e(TAG, "Too large to display");
                    response.statusCode = 1;
                    errorMessage = "Too large to display";
                    response.exts = buildExtensions();
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }

                request.transaction = transactionBytes;
                request.tcToken = tcdResponse.tcToken;

            } else {
                uvResponse = verifyUser(null, null, null, akChallenge, false);
            }

            // Applies to both branches, so a failed verification with or without a transaction
            // ends here with status 2.
            if (uvResponse.statusCode != 0) {
                Logger.e(TAG, "user not verified");
                errorMessage = "user not verified";
                response.exts = buildExtensions();
                response.statusCode = 2;
                Logger.endTimer(TAG,"authenticate");
                return response;
            }

            // Reloads the stored blob right before the request is built, so the request carries
            // the latest persisted value.
            loadAkConfig();

            request.command = AuthenticatorCommands.TAG_UAFV1_SIGN_CMD;
            if (settings.options.includeAppId)
                request.appIdBytes = pAuthenticateIn.appID.getBytes();
            request.accessKey = computeAccessKey(pAuthenticateIn.appID,
                    callerId, asmToken, null);
            request.userVerifyToken = uvResponse.userVerifyToken;
            request.akConfig = akConfig;
            // Narrowed to a byte, so an index of 200 is sent as -56.
            request.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
            request.challenge = akChallenge;
            request.keyHandles = new ArrayList<byte[]>();

            // check if it is roaming authenticator
            List<ASMDatabase.RegistrationRecord> registrations = new ArrayList<>();
            // On a roaming authenticator the keyID strings are sent as raw bytes and the database
            // is not consulted; locally, the stored key handles are base64url-decoded instead.
            if (settings.authenticator.isRoamingAuthenticator) {
                if (pAuthenticateIn.keyIDs != null)
                    for (String keyID : pAuthenticateIn.keyIDs)
                        request.keyHandles.add(keyID.getBytes());
            } else {
                // Filters stored records by appID and the given keyIDs; an empty result ends with
                // status 2 before the authenticator is called.
                registrations = database.getRegistrations(
                        pAuthenticateIn.appID, pAuthenticateIn.keyIDs);
                if (registrations.size() == 0) {
                    Logger.e(TAG, "No registration found.");
                    response.statusCode = 2;
                    errorMessage = "No registration found";
                    response.exts = buildExtensions();
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }
                for (ASMDatabase.RegistrationRecord rec : registrations) {
                    request.keyHandles.add(Base64.decode(rec.keyHandle,
                            Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));

                    // Each record with a non-empty aaid overwrites the previous one, so the last
                    // such record decides.
                    if(!TextUtils.isEmpty(rec.aaid))
                    {
                        Logger.i(TAG, "use RegistrationRecord aaid;" + rec.aaid);
                        request.aaid = rec.aaid.getBytes();
                    }

                }
            }

            AuthenticatorCommands.AKResponse akResponse = akCore.execute(request);
            // Saved before the status check, so a failing command still persists its returned
            // blob; a null blob leaves the stored value unchanged.
            saveAkConfig(akResponse.configBytes);

            if (akResponse.statusCode != 0) {
                Logger.e(TAG, "AK failed to sign");
                response.statusCode = akResponse.statusCode;
                response.exts = buildExtensions();
                Logger.endTimer(TAG,"authenticate");
                return response;
            }

            // handle case where multiple usernames are sent back
            Logger.d(TAG, "Check if assertion is null.");
            // A null assertion means the authenticator returned candidate usernames instead of a
            // signature.
            if (akResponse.assertion == null) {
                //handle case where user selection is needed
                Logger.d(TAG, "ASSERTION IS NULL");

                Username itemToDisplay = null;
                if (akResponse.usernames.size() == 0) {
                    Logger.e(TAG, "no keyhandle returned");
                    errorMessage = "no keyhandle returned";
                    response.exts = buildExtensions();
                    response.statusCode = 2;
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }

                if (settings.authenticator.isSecondFactorOnly) {
                    Logger.e(TAG,
                            "no assertion is returned for this second factor authenticator");
                    errorMessage = "no assertion is returned for this second factor authenticator";
                    response.exts = buildExtensions();
                    response.statusCode = 2;
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }

                // Keyed by username so repeated names collapse. On a roaming authenticator the
                // last entry per name wins. Locally each name is matched to the record with the
                // same keyHandle string and the newest timeStamp is kept, and names with no
                // matching record are dropped: alice with handle A (record time 100) and alice
                // with handle B (time 200) leaves B.
                HashMap<String, Username> usersToDisplay = new HashMap<String, Username>();
                if (settings.authenticator.isRoamingAuthenticator) {
                    for (Username item : akResponse.usernames)
                        usersToDisplay.put(item.username, item);
                } else {
                    for (Username item : akResponse.usernames) {
                        Logger.d(TAG, "Item: " + item.username);
                        for (ASMDatabase.RegistrationRecord rec : registrations) {
                            if (rec.keyHandle.equals(item.keyHandle)) {
                                Username cachedItem = usersToDisplay.get(item.username);
                                if (cachedItem == null || rec.timeStamp > cachedItem.timeStamp) {
                                    item.timeStamp = rec.timeStamp;
                                    usersToDisplay.put(item.username, item);
                                }
                                break;
                            }
                        }
                    }
                }

                // The picker is shown only for more than one distinct username; a null choice
                // counts as a cancel and gives status 3.
                if (usersToDisplay.size() > 1) {
                    Logger.d(TAG, "usersToDisplay.size() > 1");
                    itemToDisplay = displayUsernamePicker(new ArrayList<Username>(usersToDisplay.values()));
                    if (itemToDisplay == null) {
                        Logger.e(TAG, "user canceled selection");
                        response.statusCode = 3;
                        errorMessage = "user canceled selection";
                        response.exts = buildExtensions();
                        Logger.endTimer(TAG,"authenticate");
                        return response;
                    }
                } else {
                    // With one name or none left, the map is looked up by the first username the
                    // authenticator returned.
                    itemToDisplay = usersToDisplay.get(akResponse.usernames.get(0).username);
                }

                // Must reload because the save after the first execute updated the database while
                // akConfig still holds the older blob.
                loadAkConfig();
                // Built fresh with the same fields as the first request, but it carries only the
                // chosen key handle; transactionBytes stays null when no transaction was shown.
                AuthenticatorCommands.AKRequest selectedRequest = new AuthenticatorCommands.AKRequest();
                selectedRequest.keyHandles = new ArrayList<byte[]>();
                selectedRequest.command = AuthenticatorCommands.TAG_UAFV1_SIGN_CMD;
                if (settings.options.includeAppId)
                    selectedRequest.appIdBytes = pAuthenticateIn.appID.getBytes();
                selectedRequest.accessKey = computeAccessKey(pAuthenticateIn.appID,
                        callerId, asmToken, null);
                selectedRequest.challenge = akChallenge;
                selectedRequest.transaction = transactionBytes;

                selectedRequest.userVerifyToken = uvResponse.userVerifyToken;
                if(null != tcdResponse)
                    selectedRequest.tcToken = tcdResponse.tcToken;

                selectedRequest.akConfig = akConfig;
                selectedRequest.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
                // The chosen keyHandle string is base64url-decoded here on both local and roaming
                // paths.
                selectedRequest.keyHandles.add(Base64.decode(itemToDisplay.keyHandle, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));


                // In the roaming case registrations is empty, so aaid stays unset.
                for (ASMDatabase.RegistrationRecord rec : registrations) {
                    if (itemToDisplay.keyHandle.equals(rec.keyHandle)) {
                        if(!TextUtils.isEmpty(rec.aaid)) {
                            selectedRequest.aaid = rec.aaid.getBytes();
                            Logger.i(TAG, "use RegistrationRecord aaid;" + rec.aaid);
                        }
                        break;
                    }
                }

                akResponse = akCore.execute(selectedRequest);

                // Stores the second response's blob, again before its status is checked.
                saveAkConfig(akResponse.configBytes);
                if (akResponse.statusCode != 0) {
                    Logger.e(TAG, "AK failed to sign");
                    response.exts = buildExtensions();
                    response.statusCode = akResponse.statusCode;
                    Logger.endTimer(TAG,"authenticate");
                    return response;
                }
            }

            // Reached either with the first assertion or with the one from the second request.
            AuthenticateOut pAuthenticateOut = new AuthenticateOut();
            pAuthenticateOut.assertion = akResponse.assertion;
            pAuthenticateOut.assertionScheme = settings.authenticator.assertionScheme;
            response.data = pAuthenticateOut;

            response.statusCode = 0;

        } catch (ASMException e) {
            // A CANCELED error maps to 3 and every other ASMException to 1; other exception types
            // are not caught here.
            if (e.error().equals(ASMError.Error.CANCELED))
                response.statusCode = 3;
            else
                response.statusCode = 1;

            Logger.e(TAG, e);
        }

        Logger.endTimer(TAG,"authenticate");
        return response;
    }

    /**
     * Returns null rather than an empty list when there is no message, so callers assign null to
     * exts.
     */
    protected List<Extension> buildExtensions() {
        ArrayList<Extension> extensions = new ArrayList<Extension>();
        ExtensionErr ext = null;
        if (!TextUtils.isEmpty(errorMessage)) {
            ext= new ExtensionErr(errorMessage);
        }
        if(ext!=null) {
            extensions.add(ext);
        }
        if (extensions.isEmpty())
            return null;
        return extensions;
    }

    @Override
    public Response deregister(DeregisterIn pDeregisterIn) {
        Logger.startTimer(TAG, "deregister");

        Response response = new Response();

        // An empty or null appID or keyID gives status 1 without touching the database or
        // authenticator.
        if (pDeregisterIn.appID == null
                || pDeregisterIn.appID.equals("") || pDeregisterIn.keyID == null
                || pDeregisterIn.keyID.equals("")) {
            Logger.e(TAG, "Invalid DeregisterIn.");
            response.statusCode = 1; // UAF error code
            Logger.endTimer(TAG, "deregister");
            return response;
        }

        response = new Response();

        try {
            // delete registration from database if authenticator is not roaming
            // type
            if (!settings.authenticator.isRoamingAuthenticator) {

                ArrayList<String> keyIds = new ArrayList<String>();
                keyIds.add(pDeregisterIn.keyID);
                // Looks up records for this appID and the single keyID being removed.
                List<ASMDatabase.RegistrationRecord> registrations = database.getRegistrations(pDeregisterIn.appID, keyIds);
                {
                    String ownCallerId =Base64.encodeToString(callerId,
                                        Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
                    for (ASMDatabase.RegistrationRecord rec : registrations) {
                        // A record is removed only when its stored callerID equals this caller's
                        // encoded id, so one caller cannot remove another caller's entry.
                        if (ownCallerId.equals(rec.callerID)) {
                            // delete from database
                            database.removeRegistrations(pDeregisterIn.appID,
                                    pDeregisterIn.keyID);
                        }

                    }
                }
            }

            AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();

            if (settings.options.includeAppId)
                request.appIdBytes = pDeregisterIn.appID.getBytes();

            // Here keyID is base64url-decoded, while the roaming authenticate path sends keyID
            // strings as raw bytes.
            request.keyHandle = Base64.decode(pDeregisterIn.keyID, Base64.NO_WRAP
                    | Base64.URL_SAFE | Base64.NO_PADDING);

            // Uses the same inputs as register and authenticate, so the same appID, caller and
            // token yield the same key.
            request.accessKey = computeAccessKey(pDeregisterIn.appID, callerId,
                    asmToken, null);
            request.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
            request.command = AuthenticatorCommands.TAG_UAFV1_DEREGISTER_CMD;

            // No config is sent with this command and none from the response is saved.
            AuthenticatorCommands.AKResponse akResponse = akCore.execute(request);
            if (akResponse.statusCode != 0) {
                Logger.e(TAG, "AK failed to deregister");
                response.statusCode = akResponse.statusCode;
                Logger.endTimer(TAG, "deregister");
                return response;
            }
            // if database has no items then clear the config
            if (database.getRegistrationCount() == 0)

                database.putKeyValue("NNL_AK_CONFIG", "");

            response.statusCode = 0;

        } catch (ASMException e) {
            Logger.e(TAG, e);
            response.statusCode = 1;
        }

        Logger.endTimer(TAG, "deregister");
        return response;
    }

    @Override
    public long getReferenceID() {
        return settings.authenticator.authenticatorIndex;
    }

    @Override
    public Response getRegistrations() {

        Response response = new Response();

        String callerID = Base64.encodeToString(callerId,
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);

        response.data = database.getAppRegistrations(callerID);
        response.statusCode = 0;
        return response;
    }

    @Override
    public Response register(RegisterIn pRegisterIn) {

        Logger.startTimer(TAG, "register");
        Response response = new Response();
        RegisterOut pRegisterOut = new RegisterOut();
        errorMessage = null;

        if (pRegisterIn.appID == null
                || pRegisterIn.appID.equals("")
                || pRegisterIn.username == null
                || pRegisterIn.username.equals("")
                || pRegisterIn.finalChallenge == null
                || pRegisterIn.finalChallenge.equals("")) {
            Logger.e(TAG, "Invalid RegisterIn.");
            Logger.endTimer(TAG, "register");
            response.statusCode = 1; // UAF error code
            return response;
        }

        try
        {
            byte[] akChallenge = akCore.decodeChallenge(pRegisterIn.finalChallenge);
            // check if user is enrolled
            UserVerifyResponse uvResponse = verifyUser(null,
                    null,
                    null,
                    akChallenge,
                    true);

            if (uvResponse.statusCode != 0) {
                Logger.e(TAG, "failed to enroll user");
                response.statusCode = 2;
                errorMessage = "failed to enroll user";
                response.exts = buildExtensions();
                Logger.endTimer(TAG, "register");
                return response;
            }

            loadAkConfig();
            AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();
            request.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
            if (settings.options.includeAppId)
                request.appIdBytes = pRegisterIn.appID.getBytes();
            request.challenge = akChallenge;
            // The username goes to the authenticator as raw string bytes; only its hash is stored
            // locally.
            request.usernameBytes = pRegisterIn.username.getBytes();
            request.attestationType = pRegisterIn.attestationType;
            request.accessKey = computeAccessKey(pRegisterIn.appID, callerId, asmToken, null);
            request.userVerifyToken = uvResponse.userVerifyToken;
            request.akConfig = akConfig;
            request.command = AuthenticatorCommands.TAG_UAFV1_REGISTER_CMD;

            AuthenticatorCommands.AKResponse akResponse = akCore.execute(request);
            // The returned blob goes through request.akConfig only to be saved, and it is saved
            // before the status check.
            request.akConfig = akResponse.configBytes;

            saveAkConfig(request.akConfig);

            if (akResponse.statusCode != 0) {
                Logger.e(TAG, "AK failed to register");
                response.exts = buildExtensions();
                response.statusCode = akResponse.statusCode;
                Logger.endTimer(TAG, "register");
                return response;
            }


            // The record comes from the authenticator and is filled in below before being stored.
            ASMDatabase.RegistrationRecord record = akResponse.record;
            String partialHash = null;
            {
                byte[] partialHashBytes;
                try {
                    // SHA-256 of the username bytes, base64url-encoded without padding: the
                    // 32-byte digest becomes a 43-character string.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    partialHashBytes = pRegisterIn.username.getBytes();
                    md.update(partialHashBytes);
                    byte[] hash = md.digest();
                    partialHash = Base64.encodeToString(hash,
                            Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);

                } catch (NoSuchAlgorithmException e) { }
            }
            record.userIdentify = partialHash;
            record.callerID = Base64.encodeToString(callerId,
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);

            record.appID = pRegisterIn.appID;
            // authenticate uses this time to prefer the newest record when several key handles
            // share a username.
            record.timeStamp = System.currentTimeMillis();

            // The userID is only checked to decode as standard base64 and is stored in its
            // original string form; if decoding fails, INVALID_MESSAGE is thrown and the catch
            // below turns it into status 1.
            if (uvResponse.userID != null && !uvResponse.userID.equals("")) {
                Logger.d(TAG, "UserID is not null");
                try {
                    Base64.decode(uvResponse.userID, Base64.DEFAULT);
                    record.userID = uvResponse.userID;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "UserID not valid base64 encoding", e);
                    Logger.endTimer(TAG, "register");
                    throw new ASMException(ASMError.Error.INVALID_MESSAGE);
                }
            }

            // save registration to database if registered authenticator is not
            // roaming authenticator
            if (!settings.authenticator.isRoamingAuthenticator) {
                database.addRegistration(record);
            }

            pRegisterOut.assertion = akResponse.assertion;
            pRegisterOut.assertionScheme = settings.authenticator.assertionScheme;

            response.data = pRegisterOut;
            response.statusCode = 0;

        } catch (ASMException e) {
            if(e.error().equals(ASMError.Error.CANCELED))
                response.statusCode = 3;
            else
                response.statusCode = 1;

            Logger.e(TAG, e);
        }
        Logger.endTimer(TAG, "register");
        return response;
    }

    /**
     * Hashes appID bytes, then the token, then the caller id, skipping null inputs; any exception
     * becomes a FAILURE ASMException, which the calling operations turn into status 1.
     */
    private byte[] computeAccessKey(String appid, byte[] id, byte[] asmT,
                                    byte[] extras) throws ASMException {
        byte[] result;
        try {
            if (appid != null)
                digestMethod.update(appid.getBytes());
            if (asmT != null)
                digestMethod.update(asmT);
            if (id != null)
                digestMethod.update(id);
            result = digestMethod.digest();

        } catch (Exception e) {
            throw new ASMException(ASMError.Error.FAILURE,"cannot get access key: no such algorithm");
        }
        return result;
    }

    /**
     * A missing key gives an empty array, so requests always carry a non-null akConfig.
     */
    protected void loadAkConfig() throws ASMException {
        String confStr = database.getValue("NNL_AK_CONFIG");
        if (confStr != null) {
            akConfig = Base64.decode(confStr,
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        } else {
            akConfig= new byte[0];
        }
    }

    /**
     * A null blob leaves the stored value untouched; otherwise it is stored base64url-encoded with
     * the same flags loadAkConfig decodes with.
     */
    protected void saveAkConfig(byte[] configBytes) throws ASMException {

        if (configBytes != null) {
            database.putKeyValue(
                    "NNL_AK_CONFIG",
                    Base64.encodeToString(configBytes,
                            Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));

        }
    }
}
