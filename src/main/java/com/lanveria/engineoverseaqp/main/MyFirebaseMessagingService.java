/*
 * Subclasses FirebaseMessagingService with no overrides, keeping the default message handling.
 */
package com.lanveria.engineoverseaqp.main;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

}
