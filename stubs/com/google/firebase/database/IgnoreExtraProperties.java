// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): marks a
// class whose stored keys without a matching field are skipped on read (the stand-in's mapping skips
// them for every class).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
