package com.norvodor.app.model

/**
 * Every property has a default, so a Message can be built with no arguments, and all of them are
 * mutable. Because this is a data class, equals, hashCode and copy cover every field, including
 * the UI-side isSelected and the read and deleted flags. Changing any of them changes equality and
 * the hash, so an instance stored in a HashSet or used as a HashMap key can no longer be found
 * after it is mutated. Nothing here keeps the flags consistent: userMale and userFemale, or normal
 * and random, may both be true or both false. The date fields stay as strings and are never parsed
 * or checked here.
 */
data class Message(
    var id: Long = 0,                   // Identifiant du message
    var sendUserId: String? = null,     // Identifiant de l'expéditeur
    var recvUserId: String? = null,     // Identifiant du destinataire
    var type: Int = 0,                  // Type de message
    //----------------------------------------
    // Propriété commune pour tous les messages
    //----------------------------------------
    var normal: Boolean = false,               // Message normal
    var freeItemUsed: Boolean = false,         // Un item gratuit a été utilisé (Oui/Non)
    var random: Boolean = false,               // Message aléatoire (Oui/Non)
    var systemSend: Boolean = false,           // Message envoyé par system (Oui/Non)
    var adminSend: Boolean = false,            // Message envoyé par un admin (Oui/Non)
    var usedFreeMemoItem: Boolean = false,     // Un item de mémo gratuit a été utilisé (Oui/Non)
    var replyPointPrepaid: Boolean = false,    // Oui, alors les points pour la réponse sont déjà payés
    var replyPoint: Int = 0,                   // Le nombre de points liés à la réponse
    var hasGiftPoint: Boolean = false,         // Ce message possède des points offerts (Oui/Non)
    var recvPoint: Boolean = false,            // Points reçus (Oui/Non)
    var sendGiftPoint: Int = 0,                // Le nombre de points offerts par l'expéditeur
    var recvGiftPoint: Int = 0,                // Le nombre de points reçus par le destinataire
    var title: String? = null,                 // Titre du message
    var content: String? = null,               // Corps du message
    var attachmentUrl: String? = null,
    var read: Boolean = false,                 // Lu (Oui/Non)
    var saved: Boolean = false,                // Sauvegardé (Oui/Non)
    var sendDeleted: Boolean = false,          // Supprimé dans la boite d'envoi (Oui/Non)
    var recvDeleted: Boolean = false,          // Supprimé dans la boite de réception (Oui/Non)
    //----------------------------------------
    // Propriétés de l'utilisateur
    //----------------------------------------
    var userNick: String? = null,              // Nickname de l'utilisateur
    var userChatLevel: Int = 0,                // Niveau de chat de l'utilisateur
    var userGrade: Int = 0,                    // Grade de l'utilisateur
    var userGradeDescription: String? = null,  // Description du grade de l'utilisateur
    var userAdmin: Boolean = false,            // L'utilisateur est un administrateur (Oui/Non)
    var userSuperAdmin: Boolean = false,       // L'utilisateur est un super administrateur
    var userMale: Boolean = false,             // L'utilisateur est un homme
    var userFemale: Boolean = false,           // L'utilisateur est une femme
    var userPrisoner: Boolean = false,         // L'utilisateur est en prison
    var sendIpAddress: String? = null,
    var recvIpAddress: String? = null,
    // Date en format string
    var sendDateTime: String? = null,
    var recvDateTime: String? = null,
    var giftType: String? = null,
    var userCanceled: Boolean = false,
    var isSelected: Boolean = false
)
