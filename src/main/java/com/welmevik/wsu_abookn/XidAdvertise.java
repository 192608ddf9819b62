package com.welmevik.wsu_abookn;

/**
 * Only the type of CustomFirebaseMessagingService's xidad field; nothing in this code uses it.
 */
public class XidAdvertise {
}
