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

public abstract class AuthenticatorCore implements IAuthenticator {

    private static final String logTag = "b";
    protected AuthenticatorCommands akCore;
    protected AsmStorage storage = null;
    protected byte[] asmToken;
    protected byte[] callerId;
    protected byte[] akConfig;
    protected AuthenticatorCommands.AKSettings settings = new AuthenticatorCommands.AKSettings();
    // The database handler
    protected ASMDatabase database;
    // The Transaction confirmation display response
    protected TCDisplayResponse tcDisplayResponse;
    protected IAKDigestMethod digestMethod;
    protected String errorMessage = null;




    public AuthenticatorCore(){
    }


    public void initialize2(byte [] id, String path, String passKey, Context context) throws ASMException {


        Logger.i(logTag, "initialize( aFilePath = " + path + " callerID:" +  Base64.encodeToString(id, Base64.DEFAULT)+ " )" );
        storage = new AsmStorage(path, context);

        database = new ASMDatabase(path, passKey, storage, context);
        database.loadDatabase();

        callerId = id;

        byte[] result;
        String resultValue = database.getValue("ASMToken");
        if (resultValue == null) {
            result = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(result);
            String str_result = Base64.encodeToString(result, Base64.NO_WRAP
                    | Base64.URL_SAFE | Base64.NO_PADDING);
            database.putKeyValue("ASMToken", str_result);
            asmToken = result;
        } else {
            asmToken =  Base64.decode(resultValue,
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        }

        loadAkConfig();
    }

    @Override
    public Response authenticate(AuthenticateIn pAuthenticateIn) {
        Logger.startTimer(logTag,"authenticate");
        Response response = new Response();
        errorMessage = null;
        AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();

        if (pAuthenticateIn.appID == null
                || pAuthenticateIn.appID.equals("")
                || pAuthenticateIn.finalChallenge == null
                || pAuthenticateIn.finalChallenge.equals("")) {
            Logger.e(logTag, "Invalid AuthenticateIn.");
            Logger.endTimer(logTag,"authenticate");

            response.statusCode = 1; // UAF error code
            return response;
        }

        if ((pAuthenticateIn.keyIDs == null || pAuthenticateIn.keyIDs.size() == 0)
                && settings.authenticator.isSecondFactorOnly) {
            Logger.e(logTag, "keyIDList not provided for 2nd factor authenticator");
            response.statusCode = 2;
            Logger.endTimer(logTag,"authenticate");
            return response;
        }

        try {
            // check user enrollment
            if (!isUserEnrolled()) {
                Logger.e(logTag, "user is not enrolled");
                errorMessage = "user is not enrolled";
                response.exts = buildExtensions();
                response.statusCode = 2;
                Logger.endTimer(logTag,"authenticate");
                return response;
            }

            // Process transaction confirmation display
            UserVerifyResponse uvResponse;

            byte []akChallenge = akCore.decodeChallenge(pAuthenticateIn.finalChallenge);
            byte[] transactionBytes = null;
            TCDisplayResponse tcdResponse = null;
            if (   pAuthenticateIn.transaction != null
                && pAuthenticateIn.transaction.size() != 0
                && pAuthenticateIn.transaction.get(0).content != null
                && !pAuthenticateIn.transaction.get(0).content.equals("")) {
                uvResponse = verifyUser(
                        pAuthenticateIn.transaction.get(0).contentType,
                        pAuthenticateIn.transaction.get(0).content,
                        pAuthenticateIn.appID,
                        akChallenge, false);
                if (uvResponse.statusCode == 3) {
                    Logger.e(logTag, "Transaction cancelled by user");
                    response.statusCode = 3;
                    errorMessage = "Transaction cancelled by user";
                    response.exts = buildExtensions();
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }

                tcdResponse = tcDisplayResponse;
                if (!pAuthenticateIn.transaction.get(0).contentType
                        .equals("text/plain")) {
                    Logger.e(logTag, "Don't support Transaction content type");
                    response.statusCode = 1;
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }
                transactionBytes = Base64.decode(
                        pAuthenticateIn.transaction.get(0).content.getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING
                );
                if (transactionBytes.length == 0) {
                    Logger.e(logTag, "Nothing to display");
                    response.statusCode = 1;
                    errorMessage = "Nothing to display";
                    response.exts = buildExtensions();
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }

                if (transactionBytes.length > 200) {
                    Logger.e(logTag, "Too large to display");
                    response.statusCode = 1;
                    errorMessage = "Too large to display";
                    response.exts = buildExtensions();
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }

                request.transaction = transactionBytes;
                request.tcToken = tcdResponse.tcToken;

            } else {
                uvResponse = verifyUser(null, null, null, akChallenge, false);
            }

            if (uvResponse.statusCode != 0) {
                Logger.e(logTag, "user not verified");
                errorMessage = "user not verified";
                response.exts = buildExtensions();
                response.statusCode = 2;
                Logger.endTimer(logTag,"authenticate");
                return response;
            }

            loadAkConfig();

            request.command = 0x3403;
            if (settings.options.includeAppId)
                request.appIdBytes = pAuthenticateIn.appID.getBytes();
            request.accessKey = computeAccessKey(pAuthenticateIn.appID,
                    callerId, asmToken, null);
            request.userVerifyToken = uvResponse.userVerifyToken;
            request.akConfig = akConfig;
            request.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
            request.challenge = akChallenge;
            request.keyHandles = new ArrayList<byte[]>();

            // check if it is roaming authenticator
            List<ASMDatabase.RegistrationRecord> registrations = new ArrayList<>();
            if (settings.authenticator.isRoamingAuthenticator) {
                if (pAuthenticateIn.keyIDs != null)
                    for (String keyID : pAuthenticateIn.keyIDs)
                        request.keyHandles.add(keyID.getBytes());
            } else {
                registrations = database.getRegistrations(
                        pAuthenticateIn.appID, pAuthenticateIn.keyIDs);
                if (registrations.size() == 0) {
                    Logger.e(logTag, "No registration found.");
                    response.statusCode = 2;
                    errorMessage = "No registration found";
                    response.exts = buildExtensions();
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }
                for (ASMDatabase.RegistrationRecord rec : registrations) {
                    request.keyHandles.add(Base64.decode(rec.keyHandle,
                            Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));

                    if(!TextUtils.isEmpty(rec.aaid))
                    {
                        Logger.i(logTag, "use RegistrationRecord aaid;" + rec.aaid);
                        request.aaid = rec.aaid.getBytes();
                    }

                }
            }

            AuthenticatorCommands.AKResponse akResponse = akCore.execute(request);
            saveAkConfig(akResponse.configBytes);

            if (akResponse.statusCode != 0) {
                Logger.e(logTag, "AK failed to sign");
                response.statusCode = akResponse.statusCode;
                response.exts = buildExtensions();
                Logger.endTimer(logTag,"authenticate");
                return response;
            }

            // handle case where multiple usernames are sent back
            Logger.d(logTag, "Check if assertion is null.");
            if (akResponse.assertion == null) {
                //handle case where user selection is needed
                Logger.d(logTag, "ASSERTION IS NULL");

                Username itemToDisplay = null;
                if (akResponse.usernames.size() == 0) {
                    Logger.e(logTag, "no keyhandle returned");
                    errorMessage = "no keyhandle returned";
                    response.exts = buildExtensions();
                    response.statusCode = 2;
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }

                if (settings.authenticator.isSecondFactorOnly) {
                    Logger.e(logTag,
                            "no assertion is returned for this second factor authenticator");
                    errorMessage = "no assertion is returned for this second factor authenticator";
                    response.exts = buildExtensions();
                    response.statusCode = 2;
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }

                HashMap<String, Username> itemToDisplay1 = new HashMap<String, Username>();
                if (settings.authenticator.isRoamingAuthenticator) {
                    for (Username item : akResponse.usernames)
                        itemToDisplay1.put(item.username, item);
                } else {
                    for (Username item : akResponse.usernames) {
                        Logger.d(logTag, "Item: " + item.username);
                        for (ASMDatabase.RegistrationRecord rec : registrations) {
                            if (rec.keyHandle.equals(item.keyHandle)) {
                                Username cachedItem = itemToDisplay1.get(item.username);
                                if (cachedItem == null || rec.timeStamp > cachedItem.timeStamp) {
                                    item.timeStamp = rec.timeStamp;
                                    itemToDisplay1.put(item.username, item);
                                }
                                break;
                            }
                        }
                    }
                }

                if (itemToDisplay1.size() > 1) {
                    Logger.d(logTag, "itemToDisplay1.size() > 1");
                    itemToDisplay = displayUsernamePicker(new ArrayList<Username>(itemToDisplay1.values()));
                    if (itemToDisplay == null) {
                        Logger.e(logTag, "user canceled selection");
                        response.statusCode = 3;
                        errorMessage = "user canceled selection";
                        response.exts = buildExtensions();
                        Logger.endTimer(logTag,"authenticate");
                        return response;
                    }
                } else {
                    itemToDisplay = itemToDisplay1.get(akResponse.usernames.get(0).username);
                }

                loadAkConfig();
                AuthenticatorCommands.AKRequest request1 = new AuthenticatorCommands.AKRequest();
                request1.keyHandles = new ArrayList<byte[]>();
                request1.command = 0x3403;
                if (settings.options.includeAppId)
                    request1.appIdBytes = pAuthenticateIn.appID.getBytes();
                request1.accessKey = computeAccessKey(pAuthenticateIn.appID,
                        callerId, asmToken, null);
                request1.challenge = akChallenge;
                request1.transaction = transactionBytes;

                request1.userVerifyToken = uvResponse.userVerifyToken;
                if(null != tcdResponse)
                    request1.tcToken = tcdResponse.tcToken;

                request1.akConfig = akConfig;
                request1.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
                request1.keyHandles.add(Base64.decode(itemToDisplay.keyHandle, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));


                for (ASMDatabase.RegistrationRecord rec : registrations) {
                    if (itemToDisplay.keyHandle.equals(rec.keyHandle)) {
                        if(!TextUtils.isEmpty(rec.aaid)) {
                            request1.aaid = rec.aaid.getBytes();
                            Logger.i(logTag, "use RegistrationRecord aaid;" + rec.aaid);
                        }
                        break;
                    }
                }

                akResponse = akCore.execute(request1);

                saveAkConfig(akResponse.configBytes);
                if (akResponse.statusCode != 0) {
                    Logger.e(logTag, "AK failed to sign");
                    response.exts = buildExtensions();
                    response.statusCode = akResponse.statusCode;
                    Logger.endTimer(logTag,"authenticate");
                    return response;
                }
            }

            AuthenticateOut pAuthenticateOut = new AuthenticateOut();
            pAuthenticateOut.assertion = akResponse.assertion;
            pAuthenticateOut.assertionScheme = settings.authenticator.assertionScheme;
            response.data = pAuthenticateOut;

            response.statusCode = 0;

        } catch (ASMException e) {
            if (e.error().equals(ASMError.Error.CANCELED))
                response.statusCode = 3;
            else
                response.statusCode = 1;

            Logger.e(logTag, e);
        }

        Logger.endTimer(logTag,"authenticate");
        return response;
    }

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
        Logger.startTimer(logTag, "deregister");

        Response response = new Response();

        if (pDeregisterIn.appID == null
                || pDeregisterIn.appID.equals("") || pDeregisterIn.keyID == null
                || pDeregisterIn.keyID.equals("")) {
            Logger.e(logTag, "Invalid DeregisterIn.");
            response.statusCode = 1; // UAF error code
            Logger.endTimer(logTag, "deregister");
            return response;
        }

        response = new Response();

        try {
            // delete registration from database if authenticator is not roaming
            // type
            if (!settings.authenticator.isRoamingAuthenticator) {

                ArrayList<String> param_keyIds = new ArrayList<String>();
                param_keyIds.add(pDeregisterIn.keyID);
                List<ASMDatabase.RegistrationRecord> registrations = database.getRegistrations(pDeregisterIn.appID, param_keyIds);
                {
                    String ownCallerId =Base64.encodeToString(callerId,
                                        Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
                    for (ASMDatabase.RegistrationRecord rec : registrations) {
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

            request.keyHandle = Base64.decode(pDeregisterIn.keyID, Base64.NO_WRAP
                    | Base64.URL_SAFE | Base64.NO_PADDING);

            request.accessKey = computeAccessKey(pDeregisterIn.appID, callerId,
                    asmToken, null);
            request.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
            request.command = 0x3404;

            AuthenticatorCommands.AKResponse akResponse = akCore.execute(request);
            if (akResponse.statusCode != 0) {
                Logger.e(logTag, "AK failed to deregister");
                response.statusCode = akResponse.statusCode;
                Logger.endTimer(logTag, "deregister");
                return response;
            }
            // if database has no items then clear the config
            if (database.getRegistrationCount() == 0)

                database.putKeyValue("NNL_AK_CONFIG", "");

            response.statusCode = 0;

        } catch (ASMException e) {
            Logger.e(logTag, e);
            response.statusCode = 1;
        }

        Logger.endTimer(logTag, "deregister");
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

        Logger.startTimer(logTag, "register");
        Response response = new Response();
        RegisterOut pRegisterOut = new RegisterOut();
        errorMessage = null;

        if (pRegisterIn.appID == null
                || pRegisterIn.appID.equals("")
                || pRegisterIn.username == null
                || pRegisterIn.username.equals("")
                || pRegisterIn.finalChallenge == null
                || pRegisterIn.finalChallenge.equals("")) {
            Logger.e(logTag, "Invalid RegisterIn.");
            Logger.endTimer(logTag, "register");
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
                Logger.e(logTag, "failed to enroll user");
                response.statusCode = 2;
                errorMessage = "failed to enroll user";
                response.exts = buildExtensions();
                Logger.endTimer(logTag, "register");
                return response;
            }

            loadAkConfig();
            AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();
            request.authenticatorIndex = (byte) settings.authenticator.authenticatorIndex;
            if (settings.options.includeAppId)
                request.appIdBytes = pRegisterIn.appID.getBytes();
            request.challenge = akChallenge;
            request.usernameBytes = pRegisterIn.username.getBytes();
            request.attestationType = pRegisterIn.attestationType;
            request.accessKey = computeAccessKey(pRegisterIn.appID, callerId, asmToken, null);
            request.userVerifyToken = uvResponse.userVerifyToken;
            request.akConfig = akConfig;
            request.command = 0x3402;

            AuthenticatorCommands.AKResponse akResponse = akCore.execute(request);
            request.akConfig = akResponse.configBytes;

            saveAkConfig(request.akConfig);

            if (akResponse.statusCode != 0) {
                Logger.e(logTag, "AK failed to register");
                response.exts = buildExtensions();
                response.statusCode = akResponse.statusCode;
                Logger.endTimer(logTag, "register");
                return response;
            }


            ASMDatabase.RegistrationRecord record = akResponse.record;
            String partialHash = null;
            {
                byte[] partialHashBytes;
                try {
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
            record.timeStamp = System.currentTimeMillis();

            if (uvResponse.userID != null && !uvResponse.userID.equals("")) {
                Logger.d(logTag, "UserID is not null");
                try {
                    byte[] idbytes = Base64.decode(uvResponse.userID, 0);
                    record.userID = uvResponse.userID;
                } catch (IllegalArgumentException e) {
                    Logger.e(logTag, "UserID not valid base64 encoding", e);
                    Logger.endTimer(logTag, "register");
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

            Logger.e(logTag, e);
        }
        Logger.endTimer(logTag, "register");
        return response;
    }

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
            ASMException ex = new ASMException(ASMError.Error.FAILURE,"cannot get access key: no such algorithm");
            throw ex;
        }
        return result;
    }

    protected void loadAkConfig() throws ASMException {
        String confStr = database.getValue("NNL_AK_CONFIG");
        if (confStr != null) {
            akConfig = Base64.decode(confStr,
                    Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        } else {
            akConfig= new byte[0];
        }
    }

    protected void saveAkConfig(byte[] configBytes) throws ASMException {

        if (configBytes != null) {
            database.putKeyValue(
                    "NNL_AK_CONFIG",
                    Base64.encodeToString(configBytes,
                            Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));

        }
    }
}
