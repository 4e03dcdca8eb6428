package com.hihonor.hnasm;

import com.garletra.android.uaf.asm.sdk.matcher.IMatcher;
import com.hihonor.hnasm.faceidauthenticator.HnFaceIdMatchActivity;

import java.util.concurrent.Semaphore;

/**
 * Shared state between the matcher and its match activities
 */
public class ActivityCommunication {

    /**
     * Semaphore to inform the activity closing
     */

    public final static Semaphore semaphore = new Semaphore(0, true);

    /**
     * The semaphore starts with zero permits, so every acquire blocks until someone releases, and
     * fairness serves waiters in arrival order. matchLock guards the two activity references;
     * resultLock guards the result, the IDs and the enrollment flags.
     */
    private static HnMatchActivity matchActivity = null;

    private static HnFaceIdMatchActivity faceIdMatchActivity = null;

    /**
     * These values are static and outlive a single request; each keeps the last value set until it
     * is set again.
     */
    private static IMatcher.RESULT result = null;
    private static byte[] userId = null;
    private static byte[] uvt = null;
    private static boolean fingerprintEnrolled = false;
    private static boolean faceEnrolled = false;

    private final static Object matchLock = new Object();
    private final static Object  resultLock = new Object();

    /**
     * To check whether the MatchActivity is existed
     * @return true if the match activity is existed, otherwise return false
     */
    public static boolean cancelMatchActivity() {
        // closeDialog runs while matchLock is held, so a setMatchActivity from another thread
        // waits until it returns.
        synchronized (matchLock) {
            if (matchActivity != null) {
                matchActivity.closeDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * To check whether the FaceIdMatchActivity is existed
     * @return true if the face id match activity is existed, otherwise return false
     */
    public static boolean cancelFaceIdActivity() {
        // Same as cancelMatchActivity, with dismissAndFinish running under matchLock.
        synchronized (matchLock) {
            if (faceIdMatchActivity != null) {
                faceIdMatchActivity.dismissAndFinish();
                return true;
            }
        }
        return false;
    }

    /**
     * To get the MatchActivity instance
     * @return the match activity if it exists, else return null
     */
    public static HnMatchActivity getMatchActivity() {
        synchronized (matchLock) {
            return matchActivity;
        }
    }

    /**
     * To get the FaceIdMatchActivity instance
     * @return the face id match activity if it exists, else return null
     */
    public static HnFaceIdMatchActivity getFaceIdMatchActivity() {
        synchronized (matchLock) {
            return  faceIdMatchActivity;
        }
    }

    /**
     * To get the Authentication result
     * @return  the authentication result
     */
    public static IMatcher.RESULT getResult() {
        synchronized (resultLock) {
            return result;
        }
    }

    /**
     * To get User Id
     * @return user id
     */
    public static byte[] getUserId() {
        synchronized (resultLock) {
            return userId;
        }
    }

    /**
     * To get UVT
     * @return UVT
     */
    public static byte[] getUvt() {
        synchronized (resultLock) {
            return uvt;
        }
    }

    /**
     * To check whether this device is enrolled
     * @return  true if this device is enrolled, otherwise return false
     */
    public static boolean isFingerprintEnrolled() {
        synchronized (resultLock) {
            return fingerprintEnrolled;
        }
    }

    /**
     * To check whether face is enrolled
     * @return  true if face is enrolled, otherwise return false
     */
    public static boolean isFaceEnrolled() {
        synchronized (resultLock) {
            return faceEnrolled;
        }
    }

    /**
     * To set the value of MatchActivity
     * @param activity  the value of the activity to be set
     */
    public static void setMatchActivity(HnMatchActivity activity) {
        // Passing null means no match activity is registered, and cancelMatchActivity then returns
        // false.
        synchronized (matchLock) {
            matchActivity = activity;
        }
    }

    /**
     * To set the value of fingerprintEnrolled
     * @param set   the value of the fingerprintEnrolled to be set
     */
    public static void setFingerprintEnrolled(boolean set) {
        synchronized (resultLock) {
            fingerprintEnrolled = set;
        }
    }

    /**
     * To set the value of FaceIdMatchActivity
     * @param activity  the value of the FaceIdMatchActivity to be set
     */
    public static void setFaceIdMatchActivity(HnFaceIdMatchActivity activity) {
        synchronized (matchLock) {
            faceIdMatchActivity = activity;
        }
    }

    /**
     * To set the value of isFaceEnrollment
     * @param boo whether the face is enrolled
     */
    public static void setFaceEnrolled(boolean boo) {
        synchronized (resultLock) {
            faceEnrolled = boo;
        }
    }

    /**
     * To set the result to be set
     * @param set the result of the result to be set
     */
    public static void setResult(IMatcher.RESULT set) {
        // Result, user ID and UVT are read by separate calls, so a reader can see values from
        // different runs if a setter runs in between.
        synchronized (resultLock) {
            result = set;
        }
    }

    /**
     * To set the value of UVT
     * @param set   the value of the UVT to be set
     */
    public static void setUvt(byte[] set) {
        synchronized (resultLock) {
            uvt = set;
        }
    }

    /**
     * To set the value of userId
     * @param set   the value of the userId to be set
     */
    public static void setUserId(byte[] set) {
        synchronized (resultLock) {
            userId = set;
        }
    }
}
