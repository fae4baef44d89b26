/*
 * Registers the Firebase instance ID service without adding any behaviour.
 */
package com.raltanor.flash.easyflashlight;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
