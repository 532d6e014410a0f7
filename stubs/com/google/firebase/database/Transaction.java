// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the
// handler and result of DatabaseReference.runTransaction.
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * No abort() here, unlike Firebase's Transaction.
     */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }
}
