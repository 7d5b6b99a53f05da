// Stand-in for Firebase Cloud Messaging's RemoteMessage (vendor SDK not served here): only the type
// is used, as the parameter of FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

public class RemoteMessage {
}
