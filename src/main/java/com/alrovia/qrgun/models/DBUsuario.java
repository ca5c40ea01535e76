package com.alrovia.qrgun.models;

/**
 * A user as the native store takes it; nothing in the app reads its fields.
 */
public class DBUsuario {
}
