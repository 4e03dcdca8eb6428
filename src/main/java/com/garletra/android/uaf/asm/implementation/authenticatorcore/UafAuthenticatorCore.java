/*
 * Ties one authenticator descriptor to a matcher UI and to the authenticator kernel commands, and
 * exposes the result as an IAuthenticator. initialize must run first: it identifies the caller by
 * its signing certificate, opens the registration database, sets up the attempt counter,
 * optionally adds the authenticator to the kernel, loads and overrides its settings, loads the
 * matcher and prunes registrations whose user ID the matcher rejects. verifyUser may first show
 * transaction content and build a tc token, then passes itself as result handler to the matcher.
 * onFinalize fills the shared userVerifyResponse during that matcher call, which verifyUser then
 * returns.
 */
package com.garletra.android.uaf.asm.implementation.authenticatorcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garletra.android.uaf.asm.implementation.asmcore.ASMDatabase;
import com.garletra.android.uaf.asm.implementation.asmcore.AntiHammer;
import com.garletra.android.uaf.asm.implementation.authenticatorcore.ui.SelectFromDialogActivity;
import com.garletra.android.uaf.asm.implementation.authenticatorcore.ui.TransactionActivity;
import com.garletra.android.uaf.asm.sdk.api.AuthenticatorInfo;
import com.garletra.android.uaf.asm.sdk.api.GetUIOut;
import com.garletra.android.uaf.asm.sdk.authenticatorcore.IAuthenticator;
import com.garletra.android.uaf.asm.sdk.authenticatordescriptor.DescriptorLoader;
import com.garletra.android.uaf.asm.sdk.authenticatordescriptor.IAuthenticatorDescriptor;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.uaf.asm.sdk.exception.AuthenticatorException;
import com.garletra.android.uaf.asm.sdk.exception.MatcherAssertionException;
import com.garletra.android.uaf.asm.sdk.exception.TooManyAttemptsException;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.garletra.android.uaf.asm.sdk.matcher.IMatcherResultHandler;
import com.garletra.android.uaf.asm.sdk.matcher.JsonUIIn;
import com.garletra.android.uaf.asm.sdk.matcher.JsonUIOut;
import com.garletra.android.utils.Logger;
import com.garletra.android.utils.TimeoutTimer;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class UafAuthenticatorCore extends AuthenticatorCore implements IMatcherResultHandler {

    private static final String TAG = "UafAuthenticatorCore";

    private IAuthenticatorDescriptor authenticatorDescriptor = null;
    private IAuthenticatorDescriptor.IUAFDescriptor uafDescriptor = null;
    /**
     * Counts failed verification attempts through the database set up in initialize; onFinalize
     * records each outcome and buildUiParams reports the failure count to the matcher.
     */
    private AntiHammer attemptCounter = new AntiHammer();
    /**
     * Created fresh by each verifyUser call with status 2 and completed by onFinalize while the
     * matcher runs, so onFinalize depends on verifyUser having created it.
     */
    private IAuthenticator.UserVerifyResponse userVerifyResponse;
    /**
     * Set only in initialize, after the Activity check; every UI launch and resource lookup below
     * uses it.
     */
    private Context context;
    private IMatcher matcher;

    /**
     * A missing UAF-specific descriptor is only logged, so construction always succeeds and
     * uafDescriptor may stay null.
     */
    public UafAuthenticatorCore(IAuthenticatorDescriptor authenticatorDescriptor) {
        this.authenticatorDescriptor = authenticatorDescriptor;
        uafDescriptor = authenticatorDescriptor.getUAFDescriptor();
        if (uafDescriptor == null) {
            Logger.e(TAG, "UAF specific auth desciptor is not provided.");
        }
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. The masks keep negative bytes
     * from sign-extending, so byte -1 gives "FF" and 0x3A gives "3A". An empty array gives an
     * empty string.
     */
    static String toHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a) {
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4))
                    .append("0123456789ABCDEF".charAt((b & 0x0F)));
        }
        return sb.toString();
    }


    /**
     * Steps are ordered by dependency: database before attempt counter, akCore before the add
     * command and getSettings, settings before the info overrides, and matcher before the
     * registration cleanup.
     */
    public void initialize(Context context, String callerName) throws ASMException {
        Logger.i(TAG, "initialize");
        // The check runs before anything is stored, so a rejected call leaves the previous context
        // in place.
        if (context instanceof Activity) {
            throw new MatcherAssertionException("Context to be used for IMatcher must not be an Activity Context.");
        }
        this.context = context;
        byte[] ID = null;

        Logger.i("CallerName", callerName);

        try {
            PackageInfo pkgInfo;

            // The caller is identified by the SHA-256 of its first signing certificate. Any
            // failure, such as an unknown package, is only logged, and ID then stays null when
            // handed to initializeDatabase.
            pkgInfo = context.getPackageManager().getPackageInfo(callerName, PackageManager.GET_SIGNATURES);

            Signature[] signatures = pkgInfo.signatures;
            if(signatures !=null && signatures.length != 0) {
                MessageDigest md = MessageDigest.getInstance("SHA256");
                md.update(signatures[0].toByteArray());
                ID = md.digest();
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        initializeDatabase(ID, authenticatorDescriptor.getAAIDInfo().aaid, authenticatorDescriptor.getAAIDInfo().oldAaid, context);
        // Must follow initializeDatabase, because the counter keeps its state in that database.
        attemptCounter.setDatabase(database, null);
        attemptCounter.resetOnLimit();
        digestMethod = authenticatorDescriptor.getAuthenticatorKernel().getDigestMethod();

        IAuthenticatorDescriptor.AAIDInfo AAIDInfo = authenticatorDescriptor.getAAIDInfo();
        akCore = new AuthenticatorCommands(this, authenticatorDescriptor.getAuthenticatorKernel());
        if (AAIDInfo.autoConfigure) {
            AuthenticatorCommands.AKRequest request = new AuthenticatorCommands.AKRequest();
            request.command = AuthenticatorCommands.TAG_ADD_AUTHENTICATOR_CMD;
            request.aaid = AAIDInfo.aaid.getBytes();
            // A null certificate chain counts as zero certificates; the add command is still sent,
            // with an empty list.
            int certificatesCount = (AAIDInfo.certificateChain == null) ? 0 : AAIDInfo.certificateChain.size();
            request.certificates = new ArrayList<>(certificatesCount);
            for (int i = 0; i < certificatesCount; i++) {
                request.certificates.add(AAIDInfo.certificateChain.get(i));
            }
            AuthenticatorCommands.AKResponse response = akCore.execute(request);
            // 0: success, 4: authenticator already configured
            if (response.statusCode != 0 && response.statusCode != 4) {
                Logger.e(TAG, "AddAuthenticator command failed with status code: " + response.statusCode);
                throw new ASMException(ASMError.Error.FAILURE, "Configuring AK with new Authenticator failed");
            }
        }
        try {
            // Any kernel failure here is replaced by a generic FAILURE, so initialize stops with
            // no settings.
            settings = akCore.getSettings(authenticatorDescriptor.getAAIDInfo().aaid, authenticatorDescriptor.getAAIDInfo().oldAaid);
        } catch (ASMException e) {
            Logger.e(TAG, e);
            throw new ASMException(ASMError.Error.FAILURE, "Configuring AK with get info failed");
        }

        // Values from the UAF descriptor replace whatever the kernel reported for these fields.
        settings.info.userVerification = (int) uafDescriptor.getUserVerification();
        settings.info.isSecondFactorOnly = uafDescriptor.isSecondFactorOnly();
        settings.info.isRoamingAuthenticator = uafDescriptor.isRoamingAuthenticator();
        settings.info.tcDisplay = uafDescriptor.getTcDisplay();
        settings.info.tcDisplayContentType = uafDescriptor.getTcDisplayContentType();
        settings.info.attachmentHint = (int) uafDescriptor.getAttachmentHint();
        settings.info.hasSettings = authenticatorDescriptor.hasSettings();
        // This is a snapshot taken at initialization; isUserEnrolled() queries the database on
        // every call instead.
        settings.info.isUserEnrolled = database.getRegistrationCount() > 0;
        settings.info.oldAaid = authenticatorDescriptor.getAAIDInfo().oldAaid;
        try {
            // A failure while building the UI text or icon is only logged, leaving icon,
            // description and title as the kernel settings had them.
            GetUIOut buildUiOutput = buildUiOutput();
            settings.info.icon = buildUiOutput.Icon;
            settings.info.description = buildUiOutput.Text;
            settings.info.title = buildUiOutput.Title;
        } catch (ASMException e) {
            Logger.e(TAG, e);
        }

        Logger.d(TAG, "ASM info:\n" + settings.info);

        // The matcher is needed here for the cleanup loop and later by openSettings, refresh and
        // verifyUser.
        matcher = DescriptorLoader.loadAuthenticatorUIFromClassName(authenticatorDescriptor.getMatcherClass(), context);

        List<ASMDatabase.RegistrationRecord> records = database.getRegistrations(null, null);

        for (ASMDatabase.RegistrationRecord record : records) {
            // records without a userID are skipped
            if (record.userID != null && !record.userID.equals("")) {
                try {
                    Logger.d(TAG, "userID: " + toHex(Base64.decode(record.userID, Base64.DEFAULT)));
                    // The stored user ID is Base64 text, and the matcher checks the decoded bytes.
                    // A rejected ID removes every registration with that appID and keyID. A
                    // matcher exception affects only the current record, and the loop continues
                    // with the next.
                    if (!matcher.isIDValid(Base64.decode(record.userID, Base64.DEFAULT))) {
                        Logger.d(TAG, "UserID not valid. Removing the record.");
                        database.removeRegistrations(record.appID, record.keyID);
                    }
                } catch (AuthenticatorException e) {
                    Logger.e(TAG, "Failed to execute Matcher.isIDValid. Do not run cleanup.");
                }
            }
        }

    }

    /**
     * Produces the icon as a PNG data URI, for example "data:image/png;base64,iVBOR...", and reads
     * title and description from the descriptor's string resources.
     */
    public GetUIOut buildUiOutput() throws ASMException {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), authenticatorDescriptor.getIcon());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        byte[] byteArray = buffer.toByteArray();
        GetUIOut output = new GetUIOut();
        output.Text = context.getString(authenticatorDescriptor.getDescription());
        output.Title = context.getString(authenticatorDescriptor.getTitle());
        output.Icon = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP);

        return output;
    }

    @Override
    public IAuthenticator.Username displayUsernamePicker(List<IAuthenticator.Username> usernameList) {
        Logger.d(TAG, "Display item picker.");
        IAuthenticator.Username result = null;

        ArrayList<String> usernames = new ArrayList<String>();
        for (IAuthenticator.Username giveUsername : usernameList) {
            usernames.add(giveUsername.username);
        }

        // NEW_TASK is added because the stored context is not an Activity.
        Intent resultIntent = new Intent(context, SelectFromDialogActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String selectString;
        resultIntent.putStringArrayListExtra("DIALOGLIST", usernames);

        // The title resource is looked up by name at runtime in the context's package rather than
        // through a generated id.
        int selectDialogTitleResourceId = context.getResources().getIdentifier("select_user_title", "string", context.getPackageName());
        resultIntent.putExtra("DIALOGTITLEID", context.getString(selectDialogTitleResourceId));
        Logger.d(TAG, "StartActivityForResult: SelectFromDialogActivity");
        selectString = (String) (TimeoutTimer.startActivityForResult(context, resultIntent, null, 0));

        Logger.d(TAG, "Selected item: " + selectString);

        if (selectString != null) {
            boolean found = false;
            for (IAuthenticator.Username user : usernameList) {
                if (user.username.equals(selectString)) {
                    result = user;
                    found = true;
                    break;
                }
            }
            if (!found) {
                result = null;
            }
        }

        return result;

    }

    @Override
    public AuthenticatorInfo getInfo() {
        // This needs initialize to have filled settings and at least one attestation type, because
        // the log line reads the first entry.
        Logger.d(TAG, "GEtInfo AttestationType"+settings.info.attestationTypes.get(0).toString());
        return settings.info;
    }

    @Override
    public boolean isUserEnrolled() {
        return database.getRegistrationCount() > 0;
    }

    @Override
    public boolean onFinalize(String result) throws TooManyAttemptsException {
        Logger.i(TAG, "onFinalize");

        JsonUIOut retRes = JsonUIOut.deserialize(result);
        if (retRes == null) {
            return false;
        }
        boolean state = retRes.getState();
        if (attemptCounter.recordAttempt(state)) {
            throw new TooManyAttemptsException("retREsout");
        }

        String uvt = retRes.getUVT();
        // Only a non-empty user verification token marks the response successful. It is decoded as
        // URL-safe Base64 without padding, and status changes from verifyUser's 2 to 0.
        if (uvt != null && !uvt.equals("")) {
            userVerifyResponse.userVerifyToken = Base64.decode(uvt, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            userVerifyResponse.statusCode = 0;
            userVerifyResponse.userID = retRes.getUserID();
        }

        return state;
    }

    @Override
    public IAuthenticator.Response openSettings() {
        IAuthenticator.Response response = new IAuthenticator.Response();
        // Settings get no transaction content or challenge; the parameters carry only the failure
        // count.
        String UIParams = buildUiParams(null, null, null);

        IMatcher.RESULT result;
        result = matcher.manage(UIParams, this);

        try {
            // Matcher errors are logged and swallowed, so openSettings reports status 0 whatever
            // the matcher returned.
            checkMatcherResult(result);
        } catch (ASMException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        response.statusCode = 0;
        return response;
    }

    @Override
    public void refresh() {
        // Same cleanup as at the end of initialize, run against the current matcher.
        List<ASMDatabase.RegistrationRecord> records = database.getRegistrations(null, null);

        for (ASMDatabase.RegistrationRecord record : records) {
            // records without a userID are skipped
            if (record.userID != null && !record.userID.equals("")) {
                try {
                    Logger.d(TAG, "userID: " + toHex(Base64.decode(record.userID, Base64.DEFAULT)));
                    if (!matcher.isIDValid(Base64.decode(record.userID, Base64.DEFAULT))) {
                        Logger.d(TAG, "UserID not valid. Removing the record.");
                        database.removeRegistrations(record.appID, record.keyID);
                    }
                } catch (AuthenticatorException e) {
                    Logger.e(TAG, "Failed to execute Matcher.isIDValid. Do not run cleanup.");
                }
            }
        }
    }

    @Override
    public IAuthenticator.TCDisplayResponse showTCDisplay(String TCDisplayType,
                                                          String content, byte[] finalChallenge, String challengeType)
            throws ASMException {

        IAuthenticator.TCDisplayResponse response = new IAuthenticator.TCDisplayResponse();
        // Status stays 1 when the activity returns no result or the decoded content is empty. It
        // becomes 0 with a token on success and 3 for any other result code.
        response.statusCode = 1;
        Intent resultIntent = new Intent(context, TransactionActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        resultIntent.putExtra("TRANSACTION", content);
        resultIntent.putExtra("TRANSACTION_TYPE", TCDisplayType);

        Integer result = (Integer) (TimeoutTimer.startActivityForResult(context, resultIntent, null, 0));
        if (result != null) {
            if (result == ASMError.Error.SUCCESS.code()) {
                response.statusCode = 0;
                // The content is taken as URL-safe Base64 text; the token hashes the decoded
                // bytes, not the string.
                byte[] tc = Base64.decode(content, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                if (tc.length == 0) {
                    Logger.e(TAG, "Nothing to display");
                    response.statusCode = 1;
                    return response;
                } else {
                    response.tcToken = buildTcToken(tc, finalChallenge);
                }
            } else {
                response.statusCode = 3;
            }
        }


        return response;
    }


    @Override
    public IAuthenticator.UserVerifyResponse verifyUser(String tcDisplayType,
                                                        String content, String challengeType, byte[] finalChallenge, boolean isRegistration)
            throws ASMException {
        Logger.d(TAG, "verifyUser");
        userVerifyResponse = new IAuthenticator.UserVerifyResponse();
        // Status 2 is the answer unless onFinalize later sets 0 or the transaction screen yields
        // 3.
        userVerifyResponse.statusCode = 2;

        com.garletra.android.utils.ContextUtils.prepare(context);

        // When the authenticator UI will not show the transaction itself, it is shown here first,
        // and the matcher runs only if the user accepts.
        if (!authenticatorDescriptor.isTransactionShownByAuthUI() && content != null) {
            IAuthenticator.TCDisplayResponse response = new IAuthenticator.TCDisplayResponse();
            response.statusCode = 1;
            Intent resultIntent = new Intent(context, TransactionActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            resultIntent.putExtra("TRANSACTION", content);
            resultIntent.putExtra("TRANSACTION_TYPE", tcDisplayType);

            Integer result = (Integer) (TimeoutTimer.startActivityForResult(context, resultIntent, null, 0));
            if (result != null) {
                if (result == ASMError.Error.SUCCESS.code()) {
                    response.statusCode = 0;
                    byte[] tc = Base64.decode(content, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    if (tc.length == 0) { //tc is empty
                        Logger.e(TAG, "Nothing to display");
                        response.statusCode = 1;
                    } else {
                        response.tcToken = buildTcToken(tc, finalChallenge);
                    }
                } else {
                    response.statusCode = 3;
                }
            }
            // Held in the inherited tcDisplayResponse. Status 0 goes on to the matcher; 3 falls
            // through into default and returns with status 3; 1 returns with the initial status 2.
            tcDisplayResponse = response;
            switch (tcDisplayResponse.statusCode) {
                case 0: //Success
                    break;

                case 3:
                    userVerifyResponse.statusCode = 3;
                default:
                    return userVerifyResponse;
            }
        } else if (content != null) {
            // Here the authenticator UI shows the content, so only the token is built. Empty
            // content still stops before the matcher, returning status 2.
            tcDisplayResponse = new IAuthenticator.TCDisplayResponse();
            tcDisplayResponse.statusCode = 0;
            byte[] tc = Base64.decode(content, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (tc.length == 0) { //tc is empty
                Logger.e(TAG, "Nothing to display");
                tcDisplayResponse.statusCode = 1;
                return userVerifyResponse;
            } else {
                tcDisplayResponse.tcToken = buildTcToken(tc, finalChallenge);
            }
        }

        // The same content and challenge go to the matcher, so a UI that shows the transaction
        // sees what was hashed.
        String UIParams = buildUiParams(tcDisplayType, content, finalChallenge);

        IMatcher.RESULT result;

        if (isRegistration) {
            result = matcher.register(UIParams, this);
        } else {
            result = matcher.authenticate(UIParams, this);
        }

        // Non-success results throw before returning, so a returned response reflects whatever
        // onFinalize set during the matcher call.
        checkMatcherResult(result);

        Logger.d(TAG, "verifyUser result:" + new Gson().toJson(userVerifyResponse));

        return userVerifyResponse;
    }

    /**
     * A null challenge leaves that field unset in the JSON. A non-null one is sent as URL-safe
     * Base64 without padding, matching how onFinalize decodes tokens.
     */
    private String buildUiParams(String TCDisplayType, String content, byte[] finalChallenge) {
        JsonUIIn UIParams = new JsonUIIn();
        UIParams.setFailedAttemptCount(attemptCounter.getFailedAttempts());
        UIParams.setTransContent(content);
        UIParams.setTCDisplay_type(TCDisplayType);
        if (finalChallenge != null) {
            Logger.d(TAG, "setUIParams byteFinalChallenge before Base64 encoding : " + toHex(finalChallenge) + "length = " + finalChallenge.length);
            UIParams.setFinalChallenge(Base64.encodeToString(finalChallenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }

        Gson gson = new Gson();
        return gson.toJson(UIParams);

    }

    /**
     * Each failure result becomes an exception with JSON details. TIMEOUT is reported as CANCELED,
     * while TOOMANYATTEMPTS and ERRORAUTH share FAILURE. Any result not listed returns normally.
     */
    private void checkMatcherResult(IMatcher.RESULT result) throws ASMException {
        if (result == null) {
            throw new ASMException(ASMError.Error.NULL_MATCHER_RESULT).setDetails("{\"errorDetails\" : \"Matcher Result is null.\"}");
        }
        if (result == IMatcher.RESULT.CANCEL) {
            throw new ASMException(ASMError.Error.CANCELED);
        } else if (result == IMatcher.RESULT.TOOMANYATTEMPTS) {
            throw new ASMException(ASMError.Error.FAILURE).setDetails("{\"errorDetails\" : \"Too many failed attempts.\"}");
        } else if (result == IMatcher.RESULT.ERRORAUTH) {
            throw new ASMException(ASMError.Error.FAILURE).setDetails("{\"errorDetails\" : \"unspecified failure.\"}");
        } else if (result == IMatcher.RESULT.MISMATCH) {
            throw new ASMException(ASMError.Error.NO_MATCH).setDetails("{\"errorDetails\" : \"Mismatch.\"}");
        } else if(result == IMatcher.RESULT.TIMEOUT) {
            throw new ASMException(ASMError.Error.CANCELED).setDetails("{\"errorDetails\" : \"Timeout.\"}");
        }
    }


    /**
     * finalChallenge must be non-null, because its length sizes the buffer. With a 32-byte hash
     * and a 32-byte challenge, the buffer holds 9 header bytes plus 64, so 73 in total, and the
     * second length field is 64.
     */
    private byte[] buildTcToken(byte[] tc, byte[] finalChallenge) throws ASMException {
        byte[] hash;

        try {
            // Any hashing failure is rethrown as a FAILURE ASMException, which verifyUser and
            // showTCDisplay pass to their callers.
            hash = digestMethod.digest(tc);  //digest method of the authenticator kernel
        } catch (Exception e) {
            throw new ASMException(ASMError.Error.FAILURE, "cannot hash transaction content.");
        }
        // little-endian tag/length entries: 0x28F5 with one zero byte, then 0x28F6 with hash and final challenge
        ByteBuffer bb = ByteBuffer.allocate((short) (2 + 2 + 1 + 2 + 2 + hash.length + finalChallenge.length));
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.putShort((short) 0x28F5);
        bb.putShort((short) 1);
        bb.put((byte) 0);
        bb.putShort((short) 0x28F6);
        bb.putShort((short) (hash.length + finalChallenge.length));
        bb.put(hash);
        bb.put(finalChallenge);

        // allocate creates an array-backed buffer filled exactly to its capacity, so the whole
        // array is the token.
        return bb.array();
    }

}
