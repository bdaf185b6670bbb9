package com.elvator.phoneapp;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the host app's API (the real host supplies it at run time): told when an
 * utterance ends; cmd 0 means it was spoken to the end.
 */
public interface ISpeakCallback extends IInterface {

    void onFinished(int id, int cmd) throws RemoteException;
}
