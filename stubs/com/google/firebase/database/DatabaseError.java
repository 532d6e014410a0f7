// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the type of
// a failed read; the in-process tree never fails a read, so none is ever made.
package com.google.firebase.database;

/**
 * No getCode, getMessage or toException here, unlike Firebase's DatabaseError.
 */
public final class DatabaseError {
    private DatabaseError() {
    }
}
